// Stand-in for Mojang's BufferBuilder: collects transformed vertices with their colours.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * Ignores the mode and format, unlike Minecraft's, which lays out vertex bytes by the format and
 * groups them by the mode.
 */
public class BufferBuilder implements VertexConsumer {
    private List<float[]> vertices = new ArrayList<>();

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {}

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        if (vertices == null) throw new IllegalStateException("Not building!");
        Vector3f p = pose.transformPosition(new Vector3f(x, y, z));
        vertices.add(new float[]{p.x, p.y, p.z, 1f, 1f, 1f, 1f});
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        float[] v = vertices.get(vertices.size() - 1);
        v[3] = red;
        v[4] = green;
        v[5] = blue;
        v[6] = alpha;
        return this;
    }

    /** Null when no vertex was added, as in Minecraft. */
    public MeshData build() {
        if (vertices == null) throw new IllegalStateException("Not building!");
        List<float[]> built = vertices;
        vertices = null;
        return built.isEmpty() ? null : new MeshData(built);
    }
}
