// Stand-in for Minecraft 1.21.1's Font: text width at 6 pixels a character (the default font's usual advance).
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }
}
