package com.rennelia.client;

import com.rennelia.RenneLia;
import com.rennelia.nation.Nation;
import com.rennelia.net.Payloads;
import com.rennelia.platform.Platform;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Handles right-clicking on Xaero's World Map to claim chunks.
 * Uses reflection to find Xaero's GuiMap internal fields by their values
 * rather than by their names.
 */
@OnlyIn(Dist.CLIENT)
public class XaeroMapHook {

    private static boolean worldMapLoaded = false;

    // Cached reflection field names (discovered on first use)
    private static String fieldNameX     = null;
    private static String fieldNameZ     = null;
    private static String fieldNameScale = null;

    /**
     * Once set, field discovery is never retried, and every later click claims the player's own
     * chunk.
     */
    private static boolean reflectionFailed = false;

    public static void init() {
        worldMapLoaded = Platform.get().isModLoaded("xaerosworldmap");
        RenneLia.LOGGER.info("[RenneLia] Xaero's World Map: {}",
                worldMapLoaded ? "detected" : "not found");
    }

    /**
     * Handles a right-click on a GuiMap screen.
     * Returns true if we handled it (claiming/unclaiming a chunk).
     */
    public static boolean onMapRightClick(Screen screen, double mouseX, double mouseY) {
        if (!worldMapLoaded || screen == null) return false;

        // Make sure this is actually Xaero's GuiMap
        if (!screen.getClass().getName().equals("xaero.map.gui.GuiMap")) return false;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;

        // Get chunk coords using reflection, or fall back to player's current chunk
        int[] coords = getChunkAtMouse(screen, mouseX, mouseY);
        boolean fallback = coords == null;
        if (fallback) {
            coords = new int[]{ mc.player.chunkPosition().x, mc.player.chunkPosition().z };
            mc.player.sendSystemMessage(Component.literal(
                    "[RenneLia] Map coordinate detection failed - claiming your current chunk instead."));
        }
        int cx = coords[0], cz = coords[1];

        String dimId = mc.player.level().dimension().location().toString();
        long chunkKey = Nation.encodeChunk(cx, cz);

        UUID myNationId = ClientNationCache.currentData != null
                ? ClientNationCache.currentData.nationId() : null;

        boolean isOurs    = false;
        boolean isTheirs  = false;
        String theirName  = "another nation";
        // The loop stops at the first entry holding the chunk, so only one owner is ever reported.
        for (Payloads.ClaimEntry ce : ClientNationCache.claimsData) {
            Set<Long> set = ce.claims().getOrDefault(dimId, Collections.emptySet());
            if (!set.contains(chunkKey)) continue;
            if (myNationId != null && ce.nationId().equals(myNationId)) {
                isOurs = true;
            } else {
                isTheirs = true;
                theirName = ce.nationName();
            }
            break;
        }

        if (isTheirs) {
            mc.player.sendSystemMessage(Component.literal("This chunk belongs to " + theirName + "!"));
        } else {
            // The flag is true for an unowned chunk and false for one our nation holds, so one
            // click toggles the claim. The fallback to the player's own chunk always claims, as
            // its message says.
            Platform.get().sendToServer(new Payloads.ClaimChunk(cx, cz, fallback || !isOurs));
        }
        // The click is consumed even when only the ownership message was shown.
        return true;
    }

    // ── Reflection-based chunk lookup ────────────────────────────────────────

    private static int[] getChunkAtMouse(Screen screen, double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        if (fieldNameX != null && fieldNameZ != null && fieldNameScale != null) {
            return readChunkFromKnownFields(screen, mouseX, mouseY);
        }

        if (reflectionFailed) return null;

        // First-time discovery: walk all fields in the class hierarchy
        discoverFields(screen, mc);
        if (fieldNameX != null && fieldNameZ != null && fieldNameScale != null) {
            return readChunkFromKnownFields(screen, mouseX, mouseY);
        }

        reflectionFailed = true;
        return null;
    }

    /**
     * Compare int/double fields against the player's block coordinates to identify
     * which fields hold seeingX, seeingZ, and scale in GuiMap.
     */
    private static void discoverFields(Screen screen, Minecraft mc) {
        int px = mc.player.blockPosition().getX();
        int pz = mc.player.blockPosition().getZ();

        Class<?> clazz = screen.getClass();
        while (clazz != null && clazz != Object.class) {
            for (Field f : clazz.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object val = f.get(screen);
                    // The first Integer named ...X within 500 blocks of the player's X becomes X,
                    // and a different field named ...Z near Z becomes Z. The name keeps a small
                    // counter or the screen size from passing for the centre near the origin.
                    // getDeclaredFields has no guaranteed order, so the match can vary with field
                    // layout.
                    if (fieldNameX == null && val instanceof Integer ix && f.getName().endsWith("X")
                            && Math.abs(ix - px) < 500) {
                        fieldNameX = f.getName();
                    } else if (fieldNameZ == null && val instanceof Integer iz && f.getName().endsWith("Z")
                            && !f.getName().equals(fieldNameX) && Math.abs(iz - pz) < 500) {
                        fieldNameZ = f.getName();
                    }
                    // The first Double strictly between 0.05 and 64 is taken as the scale.
                    if (fieldNameScale == null && val instanceof Double sc) {
                        // Accept only a plausible map zoom value
                        if (sc > 0.05 && sc < 64.0) fieldNameScale = f.getName();
                    }
                } catch (Exception ignored) {}
            }
            clazz = clazz.getSuperclass();
        }

        if (fieldNameX == null || fieldNameZ == null || fieldNameScale == null) {
            RenneLia.LOGGER.warn("[RenneLia] Could not identify Xaero GuiMap fields.");
        }
    }

    private static int[] readChunkFromKnownFields(Screen screen, double mouseX, double mouseY) {
        try {
            Class<?> clazz = screen.getClass();
            Field fX     = findField(clazz, fieldNameX);
            Field fZ     = findField(clazz, fieldNameZ);
            Field fScale = findField(clazz, fieldNameScale);
            if (fX == null || fZ == null || fScale == null) return null;

            // A field of another type throws ClassCastException here, which the catch turns into a
            // permanent failure.
            double seeingX = (int)    fX.get(screen);
            double seeingZ = (int)    fZ.get(screen);
            double scale   = (double) fScale.get(screen);

            // World coordinate under the mouse
            double worldX = seeingX + (mouseX - screen.width  / 2.0) / scale;
            double worldZ = seeingZ + (mouseY - screen.height / 2.0) / scale;

            // floor keeps negative coordinates in the right chunk: worldX=-1 gives chunk -1, where
            // truncation would give 0.
            return new int[]{ (int) Math.floor(worldX / 16), (int) Math.floor(worldZ / 16) };
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] Field read error: {}", e.getMessage());
            // Any read error clears the cached names and disables lookup for the rest of the
            // session.
            fieldNameX = fieldNameZ = fieldNameScale = null;
            reflectionFailed = true;
            return null;
        }
    }

    /**
     * The search walks superclasses as discovery did and returns the most-derived field with that
     * name.
     */
    private static Field findField(Class<?> clazz, String name) {
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) {}
            c = c.getSuperclass();
        }
        return null;
    }
}
