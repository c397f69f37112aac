/*
 * Maps display colour names to ChatFormatting values and converts names or formats to RGB
 * integers. Nation stores its colour as one of these name strings and starts from DEFAULT_COLOR.
 */
package com.rennelia.common.nation;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;

public class NationColorUtil {

    /**
     * A LinkedHashMap keeps iteration in the order the entries are put in the static block.
     */
    public static final Map<String, ChatFormatting> COLORS = new LinkedHashMap<>();
    public static final String DEFAULT_COLOR = "White";

    static {
        COLORS.put("Red",         ChatFormatting.RED);
        COLORS.put("Dark Red",    ChatFormatting.DARK_RED);
        COLORS.put("Gold",        ChatFormatting.GOLD);
        COLORS.put("Yellow",      ChatFormatting.YELLOW);
        COLORS.put("Green",       ChatFormatting.GREEN);
        COLORS.put("Dark Green",  ChatFormatting.DARK_GREEN);
        COLORS.put("Aqua",        ChatFormatting.AQUA);
        COLORS.put("Dark Aqua",   ChatFormatting.DARK_AQUA);
        COLORS.put("Blue",        ChatFormatting.BLUE);
        COLORS.put("Dark Blue",   ChatFormatting.DARK_BLUE);
        COLORS.put("Purple",      ChatFormatting.LIGHT_PURPLE);
        COLORS.put("Dark Purple", ChatFormatting.DARK_PURPLE);
        COLORS.put("White",       ChatFormatting.WHITE);
        COLORS.put("Gray",        ChatFormatting.GRAY);
        COLORS.put("Dark Gray",   ChatFormatting.DARK_GRAY);
    }

    public static ChatFormatting get(String name) {
        // Names not in the map fall back to WHITE, the same colour DEFAULT_COLOR names.
        return COLORS.getOrDefault(name, ChatFormatting.WHITE);
    }

    /** Returns the RGB hex for a ChatFormatting color (0xRRGGBB). */
    public static int toHex(ChatFormatting fmt) {
        Integer color = fmt.m_126665_();
        // A null from m_126665_ falls back to white, so callers always get a usable RGB value.
        return color != null ? color : 0xFFFFFF;
    }

    public static int toHex(String colorName) {
        return toHex(get(colorName));
    }
}
