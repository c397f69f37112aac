/*
 * Maps the colour names a nation can choose to chat formatting codes, falling back to white for
 * unknown names, and turns them into RGB integers.
 */
package com.rennelia.nation;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;

public class NationColorUtil {
    /**
     * Insertion order is kept, so iterating lists the colours in the order they are added below.
     */
    public static final Map<String, ChatFormatting> COLORS = new LinkedHashMap<>();
    /**
     * Matches the White entry, so the default name resolves to WHITE through the map.
     */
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
        return COLORS.getOrDefault(name, ChatFormatting.WHITE);
    }

    public static int toHex(ChatFormatting fmt) {
        Integer color = fmt.getColor();
        // Non-colour formats such as BOLD have no colour value and come out as white, 0xFFFFFF.
        return color != null ? color : 0xFFFFFF;
    }

    public static int toHex(String colorName) {
        return toHex(get(colorName));
    }
}
