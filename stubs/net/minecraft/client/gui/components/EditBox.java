// Stand-in for Minecraft 1.21.1's EditBox: a text field that takes typed characters while focused, up to its
// maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public String getValue() { return value; }

    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    /** Section signs and control characters are not allowed in chat text, so a field refuses them. */
    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (c == '\u00a7' || c < ' ' || c == 127) return false;
        if (value.length() < maxLength) value += c;
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (!value.isEmpty()) g.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0);
        else if (hint != null && !isFocused()) g.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070);
    }
}
