/*
 * Static helpers that reach the shared NationsSavedData from a player or a server and release
 * chunk force-loads. Both getData overloads read from the level for Level.f_46428_, so every
 * caller sees one store whatever dimension the player is in.
 */
package com.rennelia.common.nation;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class NationManager {

    public static NationsSavedData getData(ServerPlayer player) {
        return NationsSavedData.getOrCreate(player.m_20194_().m_129880_(Level.f_46428_));
    }

    public static NationsSavedData getData(MinecraftServer server) {
        return NationsSavedData.getOrCreate(server.m_129880_(Level.f_46428_));
    }

    public static Nation getPlayerNation(ServerPlayer player) {
        return getData(player).getPlayerNation(player.m_20148_());
    }

    /** Releases the force-load on a single chunk, if its dimension exists. */
    public static void releaseForcedChunk(MinecraftServer server, String dim, int cx, int cz) {
        // The dimension string becomes a level key; if no level exists for it, the call does
        // nothing.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim)));
        if (level != null) level.m_8602_(cx, cz, false);
    }

    /** Release all forceloaded chunks belonging to a nation. */
    public static void releaseAllForcedChunks(MinecraftServer server, Nation nation) {
        for (Map.Entry<String, Set<Long>> e : nation.getForcedChunks().entrySet()) {
            for (long enc : e.getValue()) {
                // Each stored long is split back into chunk x and z with Nation's decode helpers;
                // the nation's own forced set is left unchanged.
                releaseForcedChunk(server, e.getKey(), Nation.decodeChunkX(enc), Nation.decodeChunkZ(enc));
            }
        }
    }
}
