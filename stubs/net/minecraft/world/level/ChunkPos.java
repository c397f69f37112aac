// Stand-in for Minecraft 1.21.1's ChunkPos: a chunk's coordinates.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
