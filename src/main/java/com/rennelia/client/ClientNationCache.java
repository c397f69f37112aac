package com.rennelia.client;

import com.rennelia.network.packet.NationNotificationS2CPacket;
import com.rennelia.network.packet.SyncClaimsS2CPacket;
import com.rennelia.network.packet.SyncNationDataS2CPacket;
import com.rennelia.network.packet.SyncNationsListS2CPacket;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cache client des données nation + claims + notifications en cours d'affichage.
 */
@OnlyIn(Dist.CLIENT)
public class ClientNationCache {

    /**
     * Written only by the packet handler methods below. These stay null until the first sync
     * packet arrives.
     */
    public static SyncNationDataS2CPacket currentData = null;
    public static SyncNationsListS2CPacket nationsList = null;
    public static List<SyncClaimsS2CPacket.NationClaimEntry> claimsData = Collections.emptyList();

    /** Notification HUD active (war / alliance / peace). */
    public static NationNotificationS2CPacket.Type notifType = null;
    /**
     * Replaced by each new notification, so only the latest one is shown.
     */
    public static String notifNationName = "";
    public static long notifExpireMs = 0L;

    public static void showNotification(NationNotificationS2CPacket.Type type, String nationName) {
        notifType       = type;
        notifNationName = nationName;
        // The 5000 ms lifetime matches the fade total in ClientEvents.onRenderGui.
        notifExpireMs   = System.currentTimeMillis() + 5000L;
    }

    public static boolean hasNotification() {
        // Both checks are needed, because notifType is never reset after the notification expires.
        return notifType != null && System.currentTimeMillis() < notifExpireMs;
    }

    public static void update(SyncNationDataS2CPacket data) {
        currentData = data;
    }

    public static void updateNationsList(SyncNationsListS2CPacket list) {
        nationsList = list;
    }

    public static void updateClaims(SyncClaimsS2CPacket pkt) {
        claimsData = pkt.entries;
    }

    /**
     * Resets the synced data only. Any active notification runs out on its own timer.
     */
    public static void clear() {
        currentData = null;
        nationsList = null;
        claimsData  = Collections.emptyList();
    }
}
