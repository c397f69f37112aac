package com.rennelia.nation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class WarConflict {

    public final UUID id;

    /** Nations on the aggressor side. */
    public final Set<UUID> aggressorSide;
    /** Nations on the defender side. */
    public final Set<UUID> defenderSide;

    /** Scheduled war start time (epoch ms). */
    public final long scheduledStartMs;
    /** True once the war has been activated (combat started). */
    public boolean active;
    public int backoffAttempts;
    /** Retry time or marker (epoch ms); 0 when unset. */
    public long nextRetryMs;
    /** When the conflict started actively (epoch ms). 0 if not yet started. */
    public long startedAtMs;
    /** Last time activity was recorded (epoch ms). */
    public long lastActivityMs;

    // ---- Constructor for a new pending proposal ----

    public WarConflict(UUID id, UUID aggressorNation, UUID defenderNation, long scheduledStartMs) {
        this.id = id;
        // LinkedHashSet keeps insertion order, which originalAggressor and originalDefender rely
        // on.
        this.aggressorSide = new LinkedHashSet<>();
        this.defenderSide = new LinkedHashSet<>();
        aggressorSide.add(aggressorNation);
        defenderSide.add(defenderNation);
        this.scheduledStartMs = scheduledStartMs;
        active = false;
        backoffAttempts = 0;
        this.nextRetryMs = 0L;
        startedAtMs = 0L;
        lastActivityMs = 0L;
    }

    // ---- Private constructor for deserialization ----

    private WarConflict(UUID id, Set<UUID> aggressors, Set<UUID> defenders,
                        long startMs, boolean active, int backoff, long retry, long startedAtMs, long lastActivityMs) {
        this.id = id;
        // The given sets are used directly; load passes LinkedHashSets in saved order so the
        // original nations stay first after a round trip.
        this.aggressorSide = aggressors;
        this.defenderSide = defenders;
        this.scheduledStartMs = startMs;
        this.active = active;
        this.backoffAttempts = backoff;
        this.nextRetryMs = retry;
        this.startedAtMs = startedAtMs;
        this.lastActivityMs = lastActivityMs;
    }

    // ---- Queries ----

    /** The first nation on each side. */
    public UUID originalAggressor() { return aggressorSide.iterator().next(); }
    public UUID originalDefender() { return defenderSide.iterator().next(); }

    public boolean isInvolved(UUID nationId) {
        return aggressorSide.contains(nationId) || defenderSide.contains(nationId);
    }

    public boolean areEnemies(UUID a, UUID b) {
        // True only for opposite sides, in either argument order; two nations on the same side are
        // not enemies.
        return (aggressorSide.contains(a) && defenderSide.contains(b))
                || (aggressorSide.contains(b) && defenderSide.contains(a));
    }

    /** Bump the activity timer to the current time. */
    public void bumpActivity() {
        this.lastActivityMs = System.currentTimeMillis();
    }

    /** Mark this conflict as now-active and record the start time. */
    public void markActivated() {
        // Uses the wall clock, not scheduledStartMs, so a late activation records the actual
        // start.
        long now = System.currentTimeMillis();
        this.active = true;
        this.startedAtMs = now;
        this.lastActivityMs = now; // activity timer starts counting from start
    }

    /** Exponential backoff: 30s, 1m, 2m, 4m, 8m, 10m, 10m, ... */
    public long nextBackoffMs() {
        // With 4 attempts, 30 000 × 16 = 480 000 ms (8 min); with 5, 960 000 is capped to 600 000
        // ms (10 min).
        return Math.min(30_000L * (1L << Math.min(backoffAttempts, 5)), 10L * 60_000L);
    }

    // ---- Serialization ----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putLong("startMs", scheduledStartMs);
        tag.putBoolean("active", active);
        tag.putInt("backoff", backoffAttempts);
        tag.putLong("retry", nextRetryMs);
        tag.putLong("startedAt", startedAtMs);
        tag.putLong("lastActivity", lastActivityMs);
        tag.put("aggressor", uuidListTag(aggressorSide));
        tag.put("defender", uuidListTag(defenderSide));
        return tag;
    }

    public static WarConflict load(CompoundTag tag) {
        // Missing numeric keys read as 0 and a missing "active" as false.
        return new WarConflict(
                UUID.fromString(tag.getString("id")),
                loadUUIDs(tag.getList("aggressor", Tag.TAG_STRING)),
                loadUUIDs(tag.getList("defender", Tag.TAG_STRING)),
                tag.getLong("startMs"),
                tag.getBoolean("active"),
                tag.getInt("backoff"),
                tag.getLong("retry"),
                tag.getLong("startedAt"),
                tag.getLong("lastActivity")
        );
    }

    // ---- Helpers ----

    private static ListTag uuidListTag(Collection<UUID> uuids) {
        ListTag lt = new ListTag();
        uuids.forEach(u -> lt.add(StringTag.valueOf(u.toString())));
        return lt;
    }

    private static Set<UUID> loadUUIDs(ListTag list) {
        Set<UUID> set = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) set.add(UUID.fromString(list.getString(i)));
        return set;
    }
}
