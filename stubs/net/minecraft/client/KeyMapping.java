// Stand-in for Minecraft 1.21.1's KeyMapping: counts the presses of its key once it is registered.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<Integer, KeyMapping> MAP = new HashMap<>();
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.key = keyCode;
    }

    /** Makes the mapping take presses of its key (what registering it with the options does). */
    public static void bind(KeyMapping mapping) { MAP.put(mapping.key, mapping); }

    /** A press of the key: counted by the mapping bound to it, if any. */
    public static void click(int keyCode) {
        KeyMapping m = MAP.get(keyCode);
        if (m != null) m.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
