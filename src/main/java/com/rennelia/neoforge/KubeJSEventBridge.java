/*
 * Defines one event class per NationEvents hook, each holding that hook's arguments unchanged and
 * handing them back through getters. install() adds a lambda to each hook that builds the matching
 * event and posts it on the NeoForge game bus. Data moves from whatever fires a hook, through that
 * lambda, to bus subscribers. install() has no guard of its own against being called more than
 * once.
 */
package com.rennelia.neoforge;

import com.rennelia.api.NationEvents;
import com.rennelia.nation.Nation;
import com.rennelia.nation.WarConflict;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Bridges {@link NationEvents} to the NeoForge event bus so script handlers
 * can subscribe to them. Without subscribers the posted events do nothing.
 * {@link #install()} registers the dispatchers onto the core NationEvents hooks.
 */
public final class KubeJSEventBridge {

    /**
     * Never instantiated; the class only groups the nested event types and install().
     */
    private KubeJSEventBridge() {}

    /**
     * None of these events implement ICancellableEvent, so subscribers cannot cancel them and the
     * hook caller gets nothing back from the post.
     */
    public static class NationCreated extends Event {
        private final Nation nation;
        public NationCreated(Nation n) { this.nation = n; }
        public Nation getNation() { return nation; }
    }

    public static class NationDisbanded extends Event {
        private final Nation nation;
        public NationDisbanded(Nation n) { this.nation = n; }
        public Nation getNation() { return nation; }
    }

    public static class WarDeclared extends Event {
        private final WarConflict war;
        public WarDeclared(WarConflict w) { this.war = w; }
        public WarConflict getWar() { return war; }
    }

    public static class WarStarted extends Event {
        private final WarConflict war;
        public WarStarted(WarConflict w) { this.war = w; }
        public WarConflict getWar() { return war; }
    }

    /**
     * Holds both WAR_ENDED arguments so a subscriber can tell the reason apart from the war
     * itself.
     */
    public static class WarEnded extends Event {
        private final WarConflict war;
        private final NationEvents.WarEndReason reason;
        public WarEnded(WarConflict w, NationEvents.WarEndReason r) {
            this.war = w;
            this.reason = r;
        }
        public WarConflict getWar() { return war; }
        public NationEvents.WarEndReason getReason() { return reason; }
    }

    /**
     * The dimension string and the two coordinates are stored exactly as the CLAIMED hook passes
     * them, with no conversion or range check.
     */
    public static class ChunkClaimed extends Event {
        private final Nation nation;
        private final String dimension;
        private final int chunkX;
        private final int chunkZ;

        public ChunkClaimed(Nation nation, String dimension, int chunkX, int chunkZ) {
            this.nation = nation;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        public Nation getNation() { return nation; }
        public String getDimension() { return dimension; }
        public int getChunkX() { return chunkX; }
        public int getChunkZ() { return chunkZ; }
    }

    /**
     * Same fields as ChunkClaimed, filled from the UNCLAIMED hook.
     */
    public static class ChunkUnclaimed extends Event {
        private final Nation nation;
        private final String dimension;
        private final int chunkX;
        private final int chunkZ;

        public ChunkUnclaimed(Nation nation, String dimension, int chunkX, int chunkZ) {
            this.nation = nation;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        public Nation getNation() { return nation; }
        public String getDimension() { return dimension; }
        public int getChunkX() { return chunkX; }
        public int getChunkZ() { return chunkZ; }
    }

    /**
     * Wire NationEvents to the NeoForge event bus. Called from the mod
     * constructor.
     */
    public static void install() {
        // EVENT_BUS.post runs every subscriber synchronously on the thread that fired the hook,
        // before that hook's caller continues.
        NationEvents.NATION_CREATED.add(n -> NeoForge.EVENT_BUS.post(new NationCreated(n)));
        NationEvents.NATION_DISBANDED.add(n -> NeoForge.EVENT_BUS.post(new NationDisbanded(n)));
        NationEvents.WAR_DECLARED.add(w -> NeoForge.EVENT_BUS.post(new WarDeclared(w)));
        NationEvents.WAR_STARTED.add(w -> NeoForge.EVENT_BUS.post(new WarStarted(w)));
        // WAR_ENDED passes two values and the claim hooks pass four, so these lambdas take more
        // parameters than the single-value hooks above.
        NationEvents.WAR_ENDED.add((w, r) ->
                NeoForge.EVENT_BUS.post(new WarEnded(w, r)));
        NationEvents.CLAIMED.add((n, d, x, z) ->
                NeoForge.EVENT_BUS.post(new ChunkClaimed(n, d, x, z)));
        NationEvents.UNCLAIMED.add((n, d, x, z) ->
                NeoForge.EVENT_BUS.post(new ChunkUnclaimed(n, d, x, z)));
    }
}
