// Stand-in for Minecraft 1.21.1's Style: an immutable text style (colour, bold, italic).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;

    private Style(TextColor color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }

    public Style withColor(int rgb) { return new Style(TextColor.fromRgb(rgb), bold, italic); }
    public Style withBold(Boolean b) { return new Style(color, b, italic); }

    public Style applyFormat(ChatFormatting f) {
        if (f.isColor()) return withColor(f.getColor());
        if (f == ChatFormatting.BOLD) return withBold(true);
        if (f == ChatFormatting.ITALIC) return new Style(color, bold, true);
        if (f == ChatFormatting.RESET) return EMPTY;
        return this;
    }
}
