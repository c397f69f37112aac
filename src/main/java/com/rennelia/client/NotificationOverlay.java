/*
 * Draws a centred banner for the notification held in ClientNationCache, for war, alliance or
 * peace. The banner is shown only while the cache reports a notification and its computed alpha is
 * above zero. Alpha comes from the time left until notifExpireMs: it fades in over the first 0.3 s
 * and out over the last second. The banner's type picks its title, subtitle and accent colour, and
 * the other nation's name fills in the text.
 */
package com.rennelia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.rennelia.net.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a fade-in / fade-out notification in the center of the screen
 * when a new war, alliance, or peace relationship is formed.
 */
@OnlyIn(Dist.CLIENT)
public class NotificationOverlay {

    /**
     * computeAlpha treats LIFETIME_MS minus the time left as the time already shown. This assumes
     * the expiry was set 5000 ms after the notification began.
     */
    static final long LIFETIME_MS = 5000L;

    public static void render(GuiGraphics g) {
        if (!ClientNationCache.hasNotification()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // After expiry this is negative, so computeAlpha returns a negative alpha and nothing is
        // drawn.
        long remaining = ClientNationCache.notifExpireMs - System.currentTimeMillis();
        float alpha = computeAlpha(remaining);
        if (alpha <= 0f) return;

        Payloads.Notification.NotificationType type = ClientNationCache.notifType;
        String otherName = ClientNationCache.notifNationName;

        String title;
        String subtitle;
        int titleColor;
        switch (type) {
            case WAR -> {
                title = "⚔ WAR DECLARED ⚔";
                subtitle = "You are now at war with " + otherName + "!";
                titleColor = 0xFF4444;
            }
            case ALLY -> {
                title = "✦ ALLIANCE FORMED ✦";
                subtitle = "You are now allies with " + otherName + "!";
                titleColor = 0x55FF55;
            }
            case PEACE -> {
                title = "☮ PEACE DECLARED ☮";
                subtitle = "Peace made with " + otherName + ".";
                titleColor = 0x55FFFF;
            }
            // Any other type shows only the nation name, in white, with an empty subtitle.
            default -> {
                title = otherName;
                subtitle = "";
                titleColor = 0xFFFFFF;
            }
        }

        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        // Alpha in 0..255 goes into the top byte of each ARGB colour.
        int a = (int)(alpha * 255);
        int cx = sw / 2;
        int cy = sh / 2 - 30;

        // Background box
        int boxW = Math.max(font.width(title) * 2 + 24, font.width(subtitle) + 24);
        int boxH = 48;
        int bx = cx - boxW / 2;
        int by = cy - 6;
        // The background is black at 55% of the current alpha. At full alpha that is 140, or
        // 0x8C000000.
        g.fill(bx, by, bx + boxW, by + boxH, (Math.min(255, (int)(a * 0.55f)) << 24));
        // Side bars (3px colored)
        int borderColor = (a << 24) | (titleColor & 0xFFFFFF);
        g.fill(bx,             by,              bx + 3,        by + boxH,     borderColor);
        g.fill(bx + boxW - 3,  by,              bx + boxW,     by + boxH,     borderColor);

        // Title (large)
        PoseStack pose = g.pose();
        pose.pushPose();
        // Translate happens before scale, so drawing at (0,0) centres the title on cx at double
        // size. Popping keeps the scale off the subtitle.
        pose.translate(cx, cy + 4, 0);
        pose.scale(2f, 2f, 1f);
        g.drawCenteredString(font, Component.literal(title), 0, 0, (a << 24) | (titleColor & 0xFFFFFF));
        pose.popPose();

        // Subtitle
        g.drawCenteredString(font, Component.literal(subtitle), cx, cy + 30, (a << 24) | 0xFFFFFF);
    }

    /**
     * Elapsed time comes from the time left. For 4850 ms left, elapsed is 0.15 s, giving 0.5 while
     * fading in. For 500 ms left, alpha is 0.5 while fading out. Anything in between gives 1.
     */
    private static float computeAlpha(long remainingMs) {
        float elapsed = (LIFETIME_MS - remainingMs) / 1000f;
        if (elapsed < 0.3f) return (elapsed / 0.3f); // fade in
        if (remainingMs < 1000) return remainingMs / 1000f; // fade out
        return 1.0f;
    }
}
