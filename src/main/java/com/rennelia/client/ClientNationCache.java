/*
 * Static client-side store for the latest nation data, nations list and claim entries, plus the
 * HUD notification currently showing. The `update` methods replace each field wholesale with the
 * packet's contents. A notification counts as active only while the clock is before
 * `notifExpireMs`, which `showNotification` sets.
 */
package com.rennelia.client;

import com.rennelia.net.Payloads;

import java.util.Collections;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Cache client des données nation + claims + notifications en cours d'affichage.
 */
@OnlyIn(Dist.CLIENT)
public class ClientNationCache {

    public static Payloads.SyncNationData currentData = null;
    public static Payloads.SyncNationsList nationsList = null;
    /**
     * Starts as an empty list rather than null, so readers can iterate without checking.
     */
    public static List<Payloads.ClaimEntry> claimsData = Collections.emptyList();

    /** Notification HUD active (war / alliance / peace). */
    public static Payloads.Notification.NotificationType notifType = null;
    public static String notifNationName = "";
    public static long notifExpireMs = 0L;

    public static void showNotification(Payloads.Notification.NotificationType type, String nationName) {
        notifType       = type;
        notifNationName = nationName;
        // A new notification overwrites any active one and restarts its full lifetime.
        notifExpireMs   = System.currentTimeMillis() + NotificationOverlay.LIFETIME_MS;
    }

    public static boolean hasNotification() {
        // A null type or a passed deadline both mean nothing to show.
        return notifType != null && System.currentTimeMillis() < notifExpireMs;
    }

    public static void update(Payloads.SyncNationData data) {
        currentData = data;
    }

    public static void updateNationsList(Payloads.SyncNationsList list) {
        nationsList = list;
    }

    public static void updateClaims(Payloads.SyncClaims pkt) {
        claimsData = pkt.entries();
    }

    /**
     * The notification fields are left untouched, so a banner already showing runs until it
     * expires.
     */
    public static void clear() {
        currentData = null;
        nationsList = null;
        claimsData  = Collections.emptyList();
    }
}
