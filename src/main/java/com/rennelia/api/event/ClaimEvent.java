/*
 * Events posted when a nation gains or loses a chunk. They carry the nation, a dimension
 * identifier and the chunk coordinates. `Claimed` and `Unclaimed` add nothing of their own and
 * pass all four values to the shared constructor, so listeners read the same getters for both.
 */
package com.rennelia.api.event;

import com.rennelia.common.nation.Nation;

import net.minecraftforge.eventbus.api.Event;

/**
 * Événements de claim d'une nation.
 */
public abstract class ClaimEvent extends Event {

    private final Nation nation;
    /**
     * The dimension is kept as a plain string, not a level object, so the event holds no reference
     * to a loaded world.
     */
    private final String dimension;
    /**
     * These are chunk coordinates, not block coordinates.
     */
    private final int chunkX;
    private final int chunkZ;

    protected ClaimEvent(Nation nation, String dimension, int chunkX, int chunkZ) {
        this.nation = nation;
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public Nation getNation()    { return nation; }
    public String getDimension() { return dimension; }
    public int getChunkX()       { return chunkX; }
    public int getChunkZ()       { return chunkZ; }

    /** Chunk claim par une nation. */
    public static class Claimed extends ClaimEvent {
        public Claimed(Nation nation, String dim, int cx, int cz) {
            super(nation, dim, cx, cz);
        }
    }

    /** Chunk déclaim par une nation. */
    public static class Unclaimed extends ClaimEvent {
        public Unclaimed(Nation nation, String dim, int cx, int cz) {
            super(nation, dim, cx, cz);
        }
    }
}
