// Stand-in for Mojang's InputConstants: key codes (GLFW's) and input types.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_N = 78;

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
