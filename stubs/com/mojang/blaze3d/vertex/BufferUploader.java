// Stand-in for Mojang's BufferUploader: counts the vertices drawn, and keeps the last mesh.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static int verticesDrawn;
    private static MeshData lastMesh;

    public static void drawWithShader(MeshData mesh) {
        verticesDrawn += mesh.vertices().size();
        lastMesh = mesh;
        mesh.close();
    }

    /** The vertices drawn since the last call, and starts counting again. */
    public static int takeVerticesDrawn() {
        int n = verticesDrawn;
        verticesDrawn = 0;
        return n;
    }

    public static MeshData lastMesh() { return lastMesh; }
}
