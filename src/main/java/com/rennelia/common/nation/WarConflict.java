package com.rennelia.common.nation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** Mutable backing object for a single inter-nation conflict (pending or active). */
public class WarConflict {
    public final UUID id;
    /** Ordered set — first entry is the original aggressor. */
    public final Set<UUID> aggressorSide;
    /** Ordered set — first entry is the original defender. */
    public final Set<UUID> defenderSide;

    /**
     * Migrated conflicts carry 0 here.
     */
    public final long scheduledStartMs;

    // ---- Scheduling state ----

    /** True once the war is active. */
    public boolean active;
    /** Attempt count used for exponential backoff. */
    public int backoffAttempts;
    /** Real-time ms of the next retry. */
    public long nextRetryMs;
    /** Real-time ms when the conflict was activated. 0 while pending. */
    public long startedAtMs;
    /** Real-time ms of the last activity in this conflict. */
    public long lastActivityMs;

    /**
     * A new conflict is pending with one nation per side, and its retry, start and activity times
     * are all 0.
     */
    public WarConflict(UUID id, UUID aggressorNation, UUID defenderNation, long scheduledStartMs) {
        this.id = id;
        this.aggressorSide = new LinkedHashSet<>();
        this.defenderSide = new LinkedHashSet<>();
        this.aggressorSide.add(aggressorNation);
        this.defenderSide.add(defenderNation);
        this.scheduledStartMs = scheduledStartMs;
        this.active = false;
        this.backoffAttempts = 0;
        this.nextRetryMs = 0L;
        this.startedAtMs = 0L;
        this.lastActivityMs = 0L;
    }

    /** Full constructor used by load(). */
    private WarConflict(UUID id, Set<UUID> aggressors, Set<UUID> defenders,
                        long startMs, boolean active, int backoff, long retry,
                        long startedAtMs, long lastActivityMs) {
        // The given sets are kept as they are, so load's LinkedHashSets keep the saved order and
        // originalAggressor/originalDefender stay stable across reloads.
        this.id = id;
        this.aggressorSide = aggressors;
        this.defenderSide = defenders;
        this.scheduledStartMs = startMs;
        this.active = active;
        this.backoffAttempts = backoff;
        this.nextRetryMs = retry;
        this.startedAtMs = startedAtMs;
        this.lastActivityMs = lastActivityMs;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public UUID originalAggressor() {
        // Throws NoSuchElementException once the side is empty, as it is while surrender or
        // disbandNation empties it.
        return aggressorSide.iterator().next();
    }

    public UUID originalDefender() {
        return defenderSide.iterator().next();
    }

    public boolean isInvolved(UUID nationId) {
        return aggressorSide.contains(nationId) || defenderSide.contains(nationId);
    }

    public boolean areEnemies(UUID a, UUID b) {
        // Sides are checked both ways so argument order does not matter.
        return (aggressorSide.contains(a) && defenderSide.contains(b))
            || (aggressorSide.contains(b) && defenderSide.contains(a));
    }

    /** Reset the inactivity clock. */
    public void bumpActivity() {
        this.lastActivityMs = System.currentTimeMillis();
    }

    /**
     * Transition from pending → active. Sets the active flag, startedAtMs
     * and lastActivityMs in one place.
     */
    public void markActivated() {
        // One timestamp for both fields, so startedAtMs equals lastActivityMs right after
        // activation.
        long now = System.currentTimeMillis();
        this.active = true;
        this.startedAtMs = now;
        this.lastActivityMs = now;
    }

    /** Retry wait: exponential backoff from 30 s, capped at 10 min. */
    public long nextBackoffMs() {
        // 30 s times 2^attempts: attempt 0 gives 30 000 ms, attempt 4 gives 480 000 ms, and from
        // attempt 5 (960 000) the result is capped at 600 000 ms.
        return Math.min(30_000L * (1L << backoffAttempts), 600_000L);
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id.toString());
        tag.m_128356_("startMs", scheduledStartMs);
        tag.m_128379_("active", active);
        tag.m_128405_("backoff", backoffAttempts);
        tag.m_128356_("retry", nextRetryMs);
        tag.m_128356_("startedAt", startedAtMs);
        tag.m_128356_("lastActivity", lastActivityMs);
        // Written in iteration order so load rebuilds each side with its original nation first.
        tag.m_128365_("aggressor", uuidListTag(aggressorSide));
        tag.m_128365_("defender", uuidListTag(defenderSide));
        return tag;
    }

    public static WarConflict load(CompoundTag tag) {
        return new WarConflict(
            UUID.fromString(tag.m_128461_("id")),
            loadUUIDs(tag.m_128437_("aggressor", 8)),
            loadUUIDs(tag.m_128437_("defender", 8)),
            tag.m_128454_("startMs"),
            tag.m_128471_("active"),
            tag.m_128451_("backoff"),
            tag.m_128454_("retry"),
            tag.m_128454_("startedAt"),
            tag.m_128454_("lastActivity")
        );
    }

    private static ListTag uuidListTag(Collection<UUID> uuids) {
        ListTag lt = new ListTag();
        uuids.forEach(u -> lt.add(StringTag.m_129297_(u.toString())));
        return lt;
    }

    private static Set<UUID> loadUUIDs(ListTag list) {
        // A LinkedHashSet keeps list order; a UUID listed twice is kept once at its first
        // position.
        Set<UUID> set = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            set.add(UUID.fromString(list.m_128778_(i)));
        }
        return set;
    }
}
