/*
 * Entry points for server-to-client payloads. Each one first stores the payload in
 * `ClientNationCache`. Nation data and nations-list payloads are also pushed into `NationsScreen`
 * when it is the open screen, so an open menu refreshes live. Notifications additionally play a
 * sound matching their type.
 */
package com.rennelia.client;

import com.rennelia.client.gui.NationsScreen;
import com.rennelia.net.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {

    public static void handleNationSync(Payloads.SyncNationData packet) {
        ClientNationCache.update(packet);
        Minecraft mc = Minecraft.getInstance();
        // The cache is written first, whatever screen is open. The pattern match forwards the data
        // only when `NationsScreen` is showing.
        if (mc.screen instanceof NationsScreen screen) {
            screen.updateData(packet);
        }
    }

    public static void handleNationsListSync(Payloads.SyncNationsList packet) {
        ClientNationCache.updateNationsList(packet);
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof NationsScreen screen) {
            screen.updateNationsList(packet);
        }
    }

    public static void handleClaimsSync(Payloads.SyncClaims packet) {
        // Claims are only cached; no screen is refreshed here.
        ClientNationCache.updateClaims(packet);
    }

    public static void handleNotification(Payloads.Notification packet) {
        // The notification is stored before the player check, so it is recorded even when there is
        // no player to play a sound.
        ClientNationCache.showNotification(packet.notificationType(), packet.name());
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Son selon le type
        switch (packet.notificationType()) {
            case WAR  -> mc.player.playSound(
                SoundEvents.RAID_HORN.value(), 1.0f, 1.0f);
            case ALLY -> mc.player.playSound(
                SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f, 1.5f);
            case PEACE -> mc.player.playSound(
                SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 0.9f);
        }
    }
}
