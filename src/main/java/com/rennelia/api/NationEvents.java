/*
 * Static listener registries for nation, war and claim events. Each public list holds callbacks
 * that other code appends to directly, and each fire method runs every callback in its list in the
 * order it was added, on the caller's thread. The lists are static, so registrations last for the
 * life of the class and are shared by all callers. A callback that throws stops the rest of that
 * list from running, and the exception reaches the fire method's caller.
 */
package com.rennelia.api;

import com.rennelia.nation.Nation;
import com.rennelia.nation.WarConflict;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Other mods can register listeners here to react to RenneLia events.
 */
public class NationEvents {

    // ── State events ─────────────────────────────────────────────────────────

    public static final List<Consumer<Nation>> NATION_CREATED = new ArrayList<>();
    public static final List<Consumer<Nation>> NATION_DISBANDED = new ArrayList<>();

    // ── War events ───────────────────────────────────────────────────────────

    /** Fired when a war conflict is declared. */
    public static final List<Consumer<WarConflict>> WAR_DECLARED = new ArrayList<>();
    /** Fired when a war becomes active. */
    public static final List<Consumer<WarConflict>> WAR_STARTED = new ArrayList<>();
    /** Fired when a war ends. */
    public static final List<BiConsumer<WarConflict, WarEndReason>> WAR_ENDED = new ArrayList<>();

    /**
     * Passed as the second argument to WAR_ENDED listeners. Which reason applies is chosen by the
     * caller of fireWarEnded, not here.
     */
    public enum WarEndReason {
        SURRENDER,
        PEACE_TREATY,
        ALLIANCE,
        MAX_DURATION,
        INACTIVITY,
        NATION_DISBANDED
    }

    // ── Claim events ─────────────────────────────────────────────────────────

    public static final List<ClaimListener> CLAIMED = new ArrayList<>();
    public static final List<ClaimListener> UNCLAIMED = new ArrayList<>();

    /**
     * CLAIMED and UNCLAIMED share this one interface, so a listener knows which event fired only
     * by the list it was added to.
     */
    public interface ClaimListener {
        void onClaim(Nation nation, String dimensionId, int chunkX, int chunkZ);
    }

    // ── Firers ────────────────────────────────────────────────────────────────

    public static void fireNationCreated(Nation n) {
        NATION_CREATED.forEach(c -> c.accept(n));
    }

    public static void fireNationDisbanded(Nation n) {
        NATION_DISBANDED.forEach(c -> c.accept(n));
    }

    public static void fireWarDeclared(WarConflict w) {
        WAR_DECLARED.forEach(c -> c.accept(w));
    }

    public static void fireWarStarted(WarConflict w) {
        WAR_STARTED.forEach(c -> c.accept(w));
    }

    /**
     * The war and its end reason go unchanged to every listener.
     */
    public static void fireWarEnded(WarConflict w, WarEndReason r) {
        WAR_ENDED.forEach(c -> c.accept(w, r));
    }

    public static void fireClaimed(Nation n, String dim, int cx, int cz) {
        CLAIMED.forEach(c -> c.onClaim(n, dim, cx, cz));
    }

    /**
     * Unclaims also reach listeners through onClaim, with chunk coordinates rather than block
     * coordinates.
     */
    public static void fireUnclaimed(Nation n, String dim, int cx, int cz) {
        UNCLAIMED.forEach(c -> c.onClaim(n, dim, cx, cz));
    }
}
