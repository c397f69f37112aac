package com.rennelia.nation;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Utilities for accessing nation data and releasing forced chunks.
 */
public class NationManager {

    public static NationsSavedData getData(ServerPlayer player) {
        // Saved data is always read from the overworld, so all dimensions share one data set.
        return NationsSavedData.getOrCreate(player.getServer().getLevel(Level.OVERWORLD));
    }

    public static NationsSavedData getData(MinecraftServer server) {
        return NationsSavedData.getOrCreate(server.getLevel(Level.OVERWORLD));
    }

    public static Nation getPlayerNation(ServerPlayer player) {
        return getData(player).getPlayerNation(player.getUUID());
    }

    /**
     * Releases a forced-load flag on one chunk if its dimension is currently loaded.
     * Does nothing if the dimension id is invalid or the dimension is not loaded.
     */
    public static void releaseForcedChunk(MinecraftServer server, String dim, int cx, int cz) {
        // tryParse returns null for a malformed id instead of throwing.
        ResourceLocation loc = ResourceLocation.tryParse(dim);
        if (loc == null) return;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
        // getLevel returns null for an unknown or unloaded dimension. Only the world's flag is
        // cleared; the Nation's record is left unchanged.
        if (level != null) level.setChunkForced(cx, cz, false);
    }

    /**
     * Releases all forced-load flags for a nation across all currently loaded dimensions.
     */
    public static void releaseAllForcedChunks(MinecraftServer server, Nation nation) {
        // The Nation's forcedChunks map is not cleared here.
        for (Map.Entry<String, Set<Long>> e : nation.getForcedChunks().entrySet()) {
            for (long enc : e.getValue()) {
                releaseForcedChunk(server, e.getKey(),
                        Nation.decodeChunkX(enc), Nation.decodeChunkZ(enc));
            }
        }
    }
}
