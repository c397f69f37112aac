// Stand-in for Mojang's MeshData: the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    private final List<float[]> vertices;

    MeshData(List<float[]> vertices) { this.vertices = vertices; }

    /** Each vertex as x, y, z, red, green, blue, alpha. */
    public List<float[]> vertices() { return vertices; }

    @Override
    public void close() {}
}
