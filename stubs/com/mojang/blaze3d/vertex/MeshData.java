// Stand-in for Mojang's MeshData: the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices;

    MeshData(VertexFormat.Mode mode, List<float[]> vertices) {
        this.mode = mode;
        this.vertices = vertices;
    }

    public VertexFormat.Mode mode() { return mode; }

    /** Each vertex as x, y, z, red, green, blue, alpha. */
    public List<float[]> vertices() { return vertices; }

    @Override
    public void close() {}
}
