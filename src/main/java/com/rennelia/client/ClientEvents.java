/*
 * Client-side Forge handlers for two jobs. One polls the open-nations key each tick to toggle
 * `NationsScreen`, and asks the server for fresh nation data whenever the screen opens. The other
 * draws a centred banner for the war, alliance or peace notification held in `ClientNationCache`.
 * The banner fades in and out based on the time left until its stored expiry.
 */
package com.rennelia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.rennelia.client.gui.NationsScreen;
import com.rennelia.network.ModMessages;
import com.rennelia.network.packet.NationNotificationS2CPacket;
import com.rennelia.network.packet.RequestNationDataC2SPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Événements client : touche d'ouverture du menu et rendu des notifications d'alliance/guerre.
 */
@Mod.EventBusSubscriber(modid = "rennelia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientEvents {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, so the key is polled once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // If any other screen is open, key presses are ignored; `NationsScreen` itself passes, so
        // the same key can close it.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof NationsScreen)) return;

        // Loops for as long as `m_90859_()` returns true, and every pass flips between opening and
        // closing the screen.
        while (KeyBindings.OPEN_NATIONS_KEY.m_90859_()) {
            if (mc.f_91080_ instanceof NationsScreen) {
                mc.m_91152_(null);
            } else {
                // The request goes out before the screen exists; when the reply arrives, the sync
                // handler pushes it into whichever `NationsScreen` is open.
                ModMessages.sendToServer(new RequestNationDataC2SPacket());
                mc.m_91152_(new NationsScreen());
            }
        }
    }

    // ── HUD overlay pour les notifications war/alliance ───────────────────────

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!ClientNationCache.hasNotification()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // `hasNotification` already ensured expiry is in the future, so `remaining` is positive
        // here. The fade is computed against a fixed 5000 ms total.
        long remaining = ClientNationCache.notifExpireMs - System.currentTimeMillis();
        float alpha = computeAlpha(remaining, 5000L);
        if (alpha <= 0f) return;

        NationNotificationS2CPacket.Type type = ClientNationCache.notifType;
        String nation = ClientNationCache.notifNationName;

        String title = switch (type) {
            case WAR  -> "⚔ WAR DECLARED ⚔";
            case ALLY -> "✦ ALLIANCE FORMED ✦";
            case PEACE -> "☮ PEACE DECLARED ☮";
        };
        String sub = switch (type) {
            case WAR  -> "You are now at war with " + nation + "!";
            case ALLY -> "You are now allies with " + nation + "!";
            case PEACE -> "Peace made with " + nation + ".";
        };

        int titleColor = switch (type) {
            case WAR  -> 0xFF4444;
            case ALLY -> 0x55FF55;
            case PEACE -> 0x55FFFF;
        };

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // Converts alpha into a 0–255 byte that is shifted into the top 8 bits of each ARGB colour
        // below.
        int a2 = (int)(alpha * 255);
        int cx = sw / 2;
        int cy = sh / 2 - 30;

        // The title is drawn at scale 2, so its width is doubled before the 24 px padding is
        // added. Example: title width 100 and subtitle width 150 give max(224, 174) = 224.
        int bw = Math.max(font.m_92895_(title) * 2 + 24, font.m_92895_(sub) + 24);
        int bh = 48;
        int bx = cx - bw / 2;
        int by = cy - 6;

        // Black backing at 55% of the current alpha, plus 3 px side bars in the title colour.
        fillRect(g, bx, by, bx + bw, by + bh, a2, 0x000000, 0.55f);
        g.m_280509_(bx, by, bx + 3, by + bh, (a2 << 24) | (titleColor & 0xFFFFFF));
        g.m_280509_(bx + bw - 3, by, bx + bw, by + bh, (a2 << 24) | (titleColor & 0xFFFFFF));

        // Titre scalé x2
        PoseStack ps = g.m_280168_();
        // The pose is pushed, translated to (cx, cy+4) and scaled, then the title is drawn at 0,0.
        // Popping afterwards keeps the subtitle at normal scale.
        ps.m_85836_();
        ps.m_252880_(cx, cy + 4, 0.0F);
        ps.m_85841_(2f, 2f, 1f);
        int titleArgb = (a2 << 24) | (titleColor & 0xFFFFFF);
        g.m_280653_(font, Component.m_237113_(title), 0, 0, titleArgb);
        ps.m_85849_();

        int subArgb = (a2 << 24) | 0xFFFFFF;
        g.m_280653_(font, Component.m_237113_(sub), cx, cy + 30, subArgb);
    }

    /**
     * Fades in over the first 0.3 s and fades out over the last 1 s. Example with totalMs 5000:
     * remaining 4900 gives elapsed 0.1 and alpha 0.33; remaining 500 gives alpha 0.5; remaining
     * 5000 gives 0, so nothing is drawn.
     */
    private static float computeAlpha(long remainingMs, long totalMs) {
        float elapsed = (totalMs - remainingMs) / 1000f;
        if (elapsed < 0.3f) return elapsed / 0.3f;
        if (remainingMs < 1000L) return remainingMs / 1000f;
        return 1.0f;
    }

    private static void fillRect(GuiGraphics g, int x1, int y1, int x2, int y2,
                                  int alpha, int rgb, float opacity) {
        // Example: alpha 255 × opacity 0.55 gives 140. `min` keeps the value within one byte.
        int a = (int)(alpha * opacity);
        g.m_280509_(x1, y1, x2, y2, (Math.min(255, a) << 24) | (rgb & 0xFFFFFF));
    }
}
