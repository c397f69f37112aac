// Stand-in for Minecraft 1.21.1's ServerLevel: a server dimension with its saved data and forced chunks.
package net.minecraft.server.level;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    private ForcedChunks forced() {
        return dataStorage.computeIfAbsent(new SavedData.Factory<>(ForcedChunks::new, (tag, r) -> ForcedChunks.load(tag), null), "chunks");
    }

    /** Returns whether the chunk's forced state changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        // Only records the key; Minecraft also adds or removes the chunk's ticket.
        ForcedChunks f = forced();
        long key = (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
        boolean changed = add ? f.chunks.add(key) : f.chunks.remove(key);
        if (changed) f.setDirty();
        return changed;
    }

    /** The forced chunks, as ChunkPos longs (x in the low, z in the high 32 bits). */
    public Set<Long> getForcedChunks() { return Collections.unmodifiableSet(forced().chunks); }

    public static ChunkPos chunkPos(long key) { return new ChunkPos((int) key, (int) (key >>> 32)); }

    /** Minecraft keeps forced chunks in the level's "chunks" saved data. */
    static class ForcedChunks extends SavedData {
        final Set<Long> chunks = new HashSet<>();

        static ForcedChunks load(CompoundTag tag) {
            ForcedChunks f = new ForcedChunks();
            for (long v : tag.get("Forced") instanceof net.minecraft.nbt.ListTag l
                    ? l.stream().mapToLong(t -> ((net.minecraft.nbt.NumericTag) t).getAsLong()).toArray() : new long[0])
                f.chunks.add(v);
            return f;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Saves a list of long tags; Minecraft saves "Forced" as one long array.
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            for (long v : chunks) {
                CompoundTag c = new CompoundTag();
                c.putLong("v", v);
                l.add(c.get("v"));
            }
            tag.put("Forced", l);
            return tag;
        }
    }
}
