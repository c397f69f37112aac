// Stand-in for Minecraft 1.21.1's SavedData: world data that is written when dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** Writes {"data": …, "DataVersion": …} to the file when dirty, as Minecraft does. */
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", 3955);
        try {
            NbtIo.writeCompressed(root, file.toPath());
        } catch (IOException e) {
            // Minecraft logs the failure and goes on; this stub throws, so the data stays dirty.
            throw new UncheckedIOException(e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                                BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                                DataFixTypes type) {}
}
