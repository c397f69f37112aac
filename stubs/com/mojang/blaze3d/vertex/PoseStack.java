// Stand-in for Mojang's PoseStack: a stack of transformation matrices (JOML).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pose keeps no normal matrix here, unlike Minecraft's, which scaling also updates.
 */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose()))); }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack is empty");
        stack.pop();
    }

    public Pose last() { return stack.peek(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    public void scale(float x, float y, float z) { last().pose().scale(x, y, z); }

    public record Pose(Matrix4f pose) {}
}
