// Stand-in for Minecraft 1.21.1's ShaderInstance: a shader by name.
package net.minecraft.client.renderer;

public class ShaderInstance {
    public ShaderInstance(String name) {}
}
