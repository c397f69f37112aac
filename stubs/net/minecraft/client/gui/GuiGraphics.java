// Stand-in for Minecraft 1.21.1's GuiGraphics: records every string drawn, as plain text with its position, in
// order; fills, scissors and matrices need no pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<Text> drawn = new ArrayList<>();

    public PoseStack pose() { return pose; }

    /** The strings drawn so far, in order. */
    public List<String> drawnText() { return drawn.stream().map(Text::text).toList(); }

    /** The strings drawn so far with where they start. */
    public List<Text> drawn() { return drawn; }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add(new Text(text, x, y));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public record Text(String text, int x, int y) {}
}
