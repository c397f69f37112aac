// Stand-in for Minecraft 1.21.1's DimensionDataStorage: saved data by name, read from and written to a data folder.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data != null) return data;
        Path file = dataFolder.resolve(name + ".dat");
        try {
            data = Files.exists(file)
                    ? factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), REGISTRIES)
                    : factory.constructor().get();
        } catch (IOException e) {
            // A read failure throws here, while the real storage logs the error and falls back to
            // the factory's constructor.
            throw new UncheckedIOException("Could not read " + file, e);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry to "name.dat" in the data folder. */
    public void save() {
        try {
            Files.createDirectories(dataFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cache.forEach((name, data) -> data.save(dataFolder.resolve(name + ".dat").toFile(), REGISTRIES));
    }
}
