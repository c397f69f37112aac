package com.rennelia.client;

import com.rennelia.client.gui.NationsScreen;
import com.rennelia.network.packet.NationNotificationS2CPacket;
import com.rennelia.network.packet.SyncClaimsS2CPacket;
import com.rennelia.network.packet.SyncNationDataS2CPacket;
import com.rennelia.network.packet.SyncNationsListS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {

    /**
     * The cache is updated first, so a screen opened later still reads the latest data. A screen
     * that is already open is refreshed in place.
     */
    public static void handleNationSync(SyncNationDataS2CPacket packet) {
        ClientNationCache.update(packet);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof NationsScreen screen) {
            screen.updateData(packet);
        }
    }

    public static void handleNationsListSync(SyncNationsListS2CPacket packet) {
        ClientNationCache.updateNationsList(packet);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof NationsScreen screen) {
            screen.updateNationsList(packet);
        }
    }

    /**
     * Only the cache is updated here. No open screen is refreshed from this packet.
     */
    public static void handleClaimsSync(SyncClaimsS2CPacket packet) {
        ClientNationCache.updateClaims(packet);
    }

    public static void handleNotification(NationNotificationS2CPacket packet) {
        // The notification is stored even when the next check returns early, so the HUD can still
        // show it.
        ClientNationCache.showNotification(packet.type, packet.nationName);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Son selon le type
        switch (packet.type) {
            // Each type gets its own volume and pitch. Alliance and peace share one sound and
            // differ only in those two values.
            case WAR  -> mc.f_91074_.m_5496_(
                SoundEvents.f_12355_.get(), 1.0f, 1.0f);
            case ALLY -> mc.f_91074_.m_5496_(
                SoundEvents.f_12216_.get(), 0.8f, 1.5f);
            case PEACE -> mc.f_91074_.m_5496_(
                SoundEvents.f_12216_.get(), 0.6f, 0.9f);
        }
    }
}
