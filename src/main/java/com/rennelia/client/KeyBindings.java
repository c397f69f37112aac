/*
 * Declares two key mappings in the rennelia category, defaulting to N and C. Both use the
 * `IN_GAME` conflict context, so each only clashes with other in-game bindings.
 */
package com.rennelia.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public class KeyBindings {

    /**
     * `ClientEvents.onClientTick` polls this key to toggle the nations screen.
     */
    public static final KeyMapping OPEN_NATIONS_KEY = new KeyMapping(
            "key.rennelia.open_nations",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            "key.categories.rennelia"
    );

    public static final KeyMapping CLAIM_CHUNK_KEY = new KeyMapping(
            "key.rennelia.claim_chunk",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.rennelia"
    );
}
