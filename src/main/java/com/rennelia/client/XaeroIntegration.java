/*
 * Client-only Forge handlers that draw nation claim borders around the player and turn
 * right-clicks on Xaero's world map screen into claim or unclaim requests. onRenderLevel reads
 * ClientNationCache.claimsData each frame and outlines every nearby claimed chunk in the player's
 * dimension. onMapMouseClick finds the clicked chunk through getChunkAtMouse, checks who holds it,
 * then sends a packet to the server or a chat message. getChunkAtMouse finds GuiMap's centre and
 * scale fields by reflection once, keeps their names in static fields and reads those names on
 * later clicks. tryInit has to run before map clicks are handled, because worldMapLoaded stays
 * false until it does.
 */
package com.rennelia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.rennelia.RenneLia;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationColorUtil;
import com.rennelia.network.ModMessages;
import com.rennelia.network.packet.NationClaimC2SPacket;
import com.rennelia.network.packet.SyncClaimsS2CPacket;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "rennelia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public class XaeroIntegration {

    /**
     * Set only by tryInit. While false, onMapMouseClick ignores every click.
     */
    private static boolean worldMapLoaded = false;
    /**
     * Measured in chunks on each axis separately, so the drawn area is a square of up to 21 by 21
     * chunks centred on the player's chunk.
     */
    private static final int RENDER_DIST = 10;

    // Cached reflection field names for Xaero's GuiMap
    private static String fieldNameX     = null; // seeingX equivalent
    private static String fieldNameZ     = null; // seeingZ equivalent
    private static String fieldNameScale = null; // blockScale equivalent
    /**
     * Once true, getChunkAtMouse returns null without scanning again, so every later map click
     * falls back to the player's own chunk.
     */
    private static boolean reflectionFailed = false;

    public static void tryInit() {
        // Looks up the mod by its id; the rest of the file does not depend on Xaero's classes
        // being present.
        worldMapLoaded = ModList.get().isLoaded("xaerosworldmap");
        RenneLia.LOGGER.info("[RenneLia] Xaero's World Map: {}",
                worldMapLoaded ? "detected" : "not found");
    }

    // ── Fullscreen border rendering ───────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage; handling only AFTER_LEVEL draws the borders once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a player or any synced claims there is nothing to draw.
        if (mc.f_91074_ == null || ClientNationCache.claimsData.isEmpty()) return;

        Vec3 cam = event.getCamera().m_90583_();
        String dim     = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
        int    playerCX = mc.f_91074_.m_146902_().f_45578_;
        int    playerCZ = mc.f_91074_.m_146902_().f_45579_;

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // With depth testing off the borders show through terrain. The block after the loop turns
        // it back on.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.lineWidth(2.0f);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // In DEBUG_LINES mode each pair of vertices forms one segment, which matches the two
        // vertices that line() appends.
        buf.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // The three ring heights follow the player, not the terrain: just above the feet, just
        // above the eyes, and three blocks above that.
        float yFeet = (float)(mc.f_91074_.m_20186_() + 0.05);
        float yEye  = (float)(mc.f_91074_.m_20188_() + 0.1);
        float yTop  = yEye + 3f;

        float[] yLevels = { yFeet, yEye, yTop };

        for (SyncClaimsS2CPacket.NationClaimEntry entry : ClientNationCache.claimsData) {
            Set<Long> chunks = entry.claims.getOrDefault(dim, Collections.emptySet());
            if (chunks.isEmpty()) continue;

            int hex = NationColorUtil.toHex(entry.color);
            // Unpacks 0xRRGGBB into 0 to 1 floats. For example, 0x3366CC gives r=0.2, g=0.4 and
            // b=0.8.
            float r = ((hex >> 16) & 0xFF) / 255f;
            float g = ((hex >>  8) & 0xFF) / 255f;
            float b = ( hex        & 0xFF) / 255f;

            Set<Long> forced = entry.forcedChunks.getOrDefault(dim, Collections.emptySet());

            for (long encoded : chunks) {
                int cx = Nation.decodeChunkX(encoded);
                int cz = Nation.decodeChunkZ(encoded);

                if (Math.abs(cx - playerCX) > RENDER_DIST || Math.abs(cz - playerCZ) > RENDER_DIST) continue;

                // Forced chunks are drawn opaque white. Other chunks use the nation colour at 0.8
                // alpha.
                boolean isForced = forced.contains(encoded);
                float br = isForced ? 1f : r;
                float bg = isForced ? 1f : g;
                float bb = isForced ? 1f : b;
                float a  = isForced ? 1f : 0.8f;

                // Chunk to block coordinates. For example, cx=-2 spans x1=-32 to x2=-16.
                float x1 = cx * 16f, z1 = cz * 16f;
                float x2 = x1 + 16f, z2 = z1 + 16f;

                // Four edges per height, so three rings of the chunk square.
                for (float y : yLevels) {
                    line(buf, matrix, x1,y,z1, x2,y,z1, br,bg,bb,a);
                    line(buf, matrix, x2,y,z1, x2,y,z2, br,bg,bb,a);
                    line(buf, matrix, x2,y,z2, x1,y,z2, br,bg,bb,a);
                    line(buf, matrix, x1,y,z2, x1,y,z1, br,bg,bb,a);
                }

                // Vertical posts at the four corners are fainter: alpha 0.48 for normal chunks and
                // 0.6 for forced ones.
                line(buf, matrix, x1,yFeet,z1, x1,yTop,z1, br,bg,bb,a*0.6f);
                line(buf, matrix, x2,yFeet,z1, x2,yTop,z1, br,bg,bb,a*0.6f);
                line(buf, matrix, x2,yFeet,z2, x2,yTop,z2, br,bg,bb,a*0.6f);
                line(buf, matrix, x1,yFeet,z2, x1,yTop,z2, br,bg,bb,a*0.6f);
            }
        }

        tess.m_85914_();
        pose.m_85849_();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.lineWidth(1f);
    }

    /**
     * Appends one segment as two vertices with the same colour, each transformed by m.
     */
    private static void line(BufferBuilder buf, Matrix4f m,
                              float x1, float y1, float z1,
                              float x2, float y2, float z2,
                              float r, float g, float b, float a) {
        buf.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
    }

    // ── GuiMap right-click detection ──────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMapMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!worldMapLoaded) return;
        // Button 1 is the right mouse button. Other buttons pass through to the screen.
        if (event.getButton() != 1) return;

        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return;

        String screenClass = screen.getClass().getName();
        // Matching the class name as a string avoids a compile-time reference to Xaero's GuiMap.
        if (!screenClass.equals("xaero.map.gui.GuiMap")) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        RenneLia.LOGGER.info("[RenneLia] GuiMap right-click intercepted at ({}, {})",
                event.getMouseX(), event.getMouseY());

        // A null result means the map position could not be read by reflection.
        int[] chunk = getChunkAtMouse(screen, event.getMouseX(), event.getMouseY());
        boolean fallback = chunk == null;

        if (fallback) {
            // Fallback: claim the player's current chunk
            chunk = new int[]{
                mc.f_91074_.m_146902_().f_45578_,
                mc.f_91074_.m_146902_().f_45579_
            };
            mc.f_91074_.m_213846_(Component.m_237113_(
                "[RenneLia] Map coordinate detection failed - claiming your current chunk instead."));
        }

        int cx = chunk[0], cz = chunk[1];
        String dim = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
        long encoded = Nation.encodeChunk(cx, cz);

        // With no current nation data, any claimed chunk counts as held by another nation.
        UUID myNationId = ClientNationCache.currentData != null
                ? ClientNationCache.currentData.nationId : null;

        boolean claimedByMe    = false;
        boolean claimedByOther = false;
        String  otherNationName = "another nation";

        // The first entry that holds the chunk decides the outcome, and the loop stops there.
        for (SyncClaimsS2CPacket.NationClaimEntry entry : ClientNationCache.claimsData) {
            if (entry.claims.getOrDefault(dim, Collections.emptySet()).contains(encoded)) {
                if (myNationId != null && entry.nationId.equals(myNationId)) {
                    claimedByMe = true;
                } else {
                    claimedByOther  = true;
                    otherNationName = entry.nationName;
                }
                break;
            }
        }

        Screen.m_96638_();

        if (claimedByOther) {
            mc.f_91074_.m_213846_(Component.m_237113_(
                "This chunk belongs to " + otherNationName + "!"));
        } else if (claimedByMe && !fallback) {
            // The flag is false for a chunk already held by the player's own nation and true for
            // an unclaimed one or the fallback to the player's own chunk, which always claims.
            ModMessages.sendToServer(new NationClaimC2SPacket(cx, cz, false));
        } else {
            ModMessages.sendToServer(new NationClaimC2SPacket(cx, cz, true));
        }

        // The handler runs at HIGHEST priority, and cancelling stops GuiMap from also acting on
        // this right-click.
        event.setCanceled(true);
    }

    // ── Chunk extraction from GuiMap via reflection ───────────────────────────────

    /**
     * Attempts to read the chunk at the given mouse position by reflecting on
     * Xaero's GuiMap fields.
     *
     * On first call: scans all fields looking for plausible candidates, logs them,
     * and caches the winners.
     * On subsequent calls: reads directly from the cached field names.
     *
     * Returns null if detection ultimately fails.
     */
    private static int[] getChunkAtMouse(Screen screen, double mouseX, double mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;

        // Use cached field names if we have them
        if (fieldNameX != null && fieldNameZ != null && fieldNameScale != null) {
            return readChunkFromKnownFields(screen, mouseX, mouseY);
        }

        // A previous discovery or read failure blocks repeated scans on every click.
        if (reflectionFailed) return null;

        // First-time discovery: scan all fields and log candidates
        discoverFields(screen, mc);

        if (fieldNameX != null && fieldNameZ != null && fieldNameScale != null) {
            return readChunkFromKnownFields(screen, mouseX, mouseY);
        }

        // Reached when discovery left at least one of the three names unset.
        reflectionFailed = true;
        return null;
    }

    /**
     * Discovery pass: log every field in the class along with its value,
     * flag fields whose values look like they could be map center/scale,
     * and try to map them to x, z, scale slots.
     */
    private static void discoverFields(Screen screen, Minecraft mc) {
        // The player's block position is the anchor used to judge whether a field value could be
        // the map centre.
        int playerX = mc.f_91074_.m_20183_().m_123341_();
        int playerZ = mc.f_91074_.m_20183_().m_123343_();

        StringBuilder log = new StringBuilder("[RenneLia] Scanning GuiMap fields:\n");

        // Walk the full class hierarchy
        Class<?> cls = screen.getClass();
        // Walks up the superclasses so inherited fields are scanned too, stopping before Object.
        while (cls != null && cls != Object.class) {
            for (Field f : cls.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    // Every readable field is logged with its value, whether or not it becomes a
                    // candidate.
                    Object val = f.get(screen);
                    log.append("  ").append(f.getType().getSimpleName())
                       .append(" ").append(f.getName())
                       .append(" = ").append(val).append("\n");

                    // The first Integer field named ...X within 500 blocks of the player's block X
                    // is taken as the map centre X; the name keeps a small counter or the screen
                    // width from passing for it near the origin. Any later match is ignored.
                    if (fieldNameX == null && val instanceof Integer iv && f.getName().endsWith("X")
                            && Math.abs(iv - playerX) < 500) {
                        fieldNameX = f.getName();
                        log.append("    ^ CANDIDATE for seeingX\n");
                    }
                    if (fieldNameZ == null && val instanceof Integer iv && f.getName().endsWith("Z")
                            && !f.getName().equals(fieldNameX)
                            && Math.abs(iv - playerZ) < 500) {
                        fieldNameZ = f.getName();
                        log.append("    ^ CANDIDATE for seeingZ\n");
                    }
                    // Any Double strictly between 0.05 and 64 qualifies whatever its name, so the
                    // first one met in scan order becomes the scale.
                    if (fieldNameScale == null && val instanceof Double dv
                            && dv > 0.05 && dv < 64) {
                        fieldNameScale = f.getName();
                        log.append("    ^ CANDIDATE for blockScale\n");
                    }
                } catch (Exception e) {
                    // A field that cannot be made accessible or read is logged and skipped; the
                    // scan goes on.
                    log.append("  [inaccessible] ").append(f.getName()).append("\n");
                }
            }
            cls = cls.getSuperclass();
        }

        // Log the whole dump
        RenneLia.LOGGER.info(log.toString());

        // All three names are needed; getChunkAtMouse treats a partial match as failure.
        if (fieldNameX != null && fieldNameZ != null && fieldNameScale != null) {
            RenneLia.LOGGER.info("[RenneLia] Found: x={} z={} scale={}", fieldNameX, fieldNameZ, fieldNameScale);
        } else {
            RenneLia.LOGGER.warn("[RenneLia] Could not identify Xaero GuiMap fields. Check log above.");
        }
    }

    /**
     * Uses cached field names to read map center and scale, then converts mouse coords to chunk.
     */
    private static int[] readChunkFromKnownFields(Screen screen, double mouseX, double mouseY) {
        try {
            Class<?> cls = screen.getClass();
            Field fx = findField(cls, fieldNameX);
            Field fz = findField(cls, fieldNameZ);
            Field fs = findField(cls, fieldNameScale);
            // A cached name missing from this screen's class returns null without setting
            // reflectionFailed, so the read is tried again on the next click.
            if (fx == null || fz == null || fs == null) return null;

            // These casts throw if a field's type differs from the one seen at discovery, which
            // sends control to the catch below.
            int    seeingX = (int)    fx.get(screen);
            int    seeingZ = (int)    fz.get(screen);
            double scale   = (double) fs.get(screen);

            // The screen centre maps to the map centre, and pixels are divided by scale to get
            // blocks. For example, width 400, mouseX 260, seeingX 100 and scale 2 give 100 + 60/2
            // = 130, which is chunk 8. Mouse Y maps to world Z.
            double worldX = seeingX + (mouseX - screen.f_96543_ / 2.0) / scale;
            double worldZ = seeingZ + (mouseY - screen.f_96544_ / 2.0) / scale;

            // floor keeps negative coordinates in the right chunk. For example, worldX -5 gives
            // -0.3125, which floors to -1, while an int cast would give 0.
            return new int[]{
                (int) Math.floor(worldX / 16.0),
                (int) Math.floor(worldZ / 16.0)
            };
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] Field read error: {}", e.getMessage());
            // Clear the cached names and stop further detection attempts
            fieldNameX = fieldNameZ = fieldNameScale = null;
            reflectionFailed = true;
            return null;
        }
    }

    /**
     * Searches the class, then each superclass, returning the first field declared with this name
     * and made accessible, or null if none exists below Object.
     */
    private static Field findField(Class<?> start, String name) {
        Class<?> cls = start;
        while (cls != null && cls != Object.class) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
            cls = cls.getSuperclass();
        }
        return null;
    }
}
