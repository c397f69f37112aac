// Stand-in for Mojang's RenderSystem: keeps the render state that is set; nothing is drawn.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;

import java.util.function.Supplier;

public final class RenderSystem {
    private static ShaderInstance shader;
    private static boolean depthTest = true, blend;
    private static float lineWidth = 1f;

    private RenderSystem() {}

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}
    public static void lineWidth(float width) { lineWidth = width; }
}
