// Stand-in for Minecraft 1.21.1's Style: an immutable text style (colour, bold).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final Boolean bold;

    private Style(TextColor color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public TextColor getColor() { return color; }

    public Style withColor(int rgb) { return new Style(TextColor.fromRgb(rgb), bold); }
    public Style withBold(Boolean b) { return new Style(color, b); }

    /**
     * Italic, underline and other formats that are not colours leave the style unchanged here;
     * Minecraft applies them.
     */
    public Style applyFormat(ChatFormatting f) {
        if (f.isColor()) return withColor(f.getColor());
        if (f == ChatFormatting.BOLD) return withBold(true);
        if (f == ChatFormatting.RESET) return EMPTY;
        return this;
    }
}
