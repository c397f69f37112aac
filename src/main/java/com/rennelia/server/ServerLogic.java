package com.rennelia.server;

import com.rennelia.RenneLia;
import com.rennelia.api.NationEvents;
import com.rennelia.compat.OPACBridge;
import com.rennelia.config.NationsConfig;
import com.rennelia.nation.Nation;
import com.rennelia.nation.NationManager;
import com.rennelia.nation.NationsSavedData;
import com.rennelia.nation.TeamManager;
import com.rennelia.nation.WarConflict;
import com.rennelia.net.Payloads;
import com.rennelia.net.ServerPacketHandler;
import com.rennelia.platform.Platform;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * All server-side game logic.
 *
 * Called by loader-specific entry points (RenneLiaNeoForge / RenneLiaFabric)
 * which handle the actual event subscription.
 */
public final class ServerLogic {

    /**
     * Uses the server's default time zone, so players see start times in server-local time. The
     * pattern shows hours and minutes only, with no date.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * The counter is static, so every server in the same process advances the same count.
     */
    private static int tickCount = 0;

    private ServerLogic() {}

    /** Joins the player to their nation's team and syncs nation and claim state to them. */
    public static void onPlayerJoin(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation != null) {
            TeamManager.addToTeam(player.getServer(), nation, player);
        }
        ServerPacketHandler.syncPlayer(player);
        // Send the server's chunk claim list.
        Platform.get().sendToPlayer(player, ServerPacketHandler.buildClaims(player));

        // Remind the player of any pending (not yet started) wars
        if (nation != null) {
            sendWarReminders(player, data, nation);
        }
    }

    /** On join, tell the player about any wars they're part of that haven't started yet. */
    private static void sendWarReminders(ServerPlayer player, NationsSavedData data,
                                          Nation nation) {
        for (WarConflict c : data.getConflictsInvolving(nation.getId())) {
            // Active wars are skipped; only wars that have not started are announced.
            if (c.active) continue; // already started — don't nag about it
            Nation agg = data.getNation(c.originalAggressor());
            Nation def = data.getNation(c.originalDefender());
            // No reminder is sent if either original nation no longer exists.
            if (agg == null || def == null) continue;

            String timeStr = FMT.format(Instant.ofEpochMilli(c.scheduledStartMs));
            String msg;
            // Any nation on the aggressor side, not just the original aggressor, gets the "war
            // against" wording naming the original defender.
            if (c.aggressorSide.contains(nation.getId())) {
                msg = "§e[War] §cWar against §e" + def.getName() + " §cis scheduled to begin at §f" + timeStr + "§c.";
            } else {
                msg = "§e[War] §c" + agg.getName() + " §chas declared war on you! War begins at §f" + timeStr + "§c.";
            }
            player.sendSystemMessage(Component.literal(msg));
        }
    }

    // ── war tick — auto-activate scheduled wars, handle retry back-off ───────

    /**
     * Called every server tick. Every 20 ticks (1 second):
     * - Activates scheduled wars whose time has come (armies online).
     * - auto-ends wars that exceed the max duration or idle timeout.
     */
    public static void onServerTick(MinecraftServer server) {
        // Pre-increment means the first check runs on the 20th call. At 20 ticks per second that
        // is about once per second.
        if (++tickCount % 20 != 0) return; // check once per second

        NationsSavedData data = NationManager.getData(server);
        long now = System.currentTimeMillis();

        // ── scheduled activation + retry ──────────────────────────────────────
        List<WarConflict> pending = new ArrayList<>();
        // Pending wars are collected first. A war activated below is therefore active when the
        // auto-end pass re-reads the conflicts in the same tick.
        for (WarConflict c : data.getAllConflicts()) {
            if (!c.active) pending.add(c);
        }

        for (WarConflict c : pending) {
            // Not yet time
            if (now < c.scheduledStartMs) continue;
            // Still in back-off wait, or no retry time set
            if (c.nextRetryMs > now || c.nextRetryMs == 0L) continue;

            boolean aggOnline = hasOnlineMember(server, data, c.aggressorSide);
            boolean defOnline = hasOnlineMember(server, data, c.defenderSide);

            if (aggOnline && defOnline) {
                // Both sides ready — war goes active!
                data.activateWar(c.id);
                notifyWarStart(server, data, c);
                data.setDirty();
            } else {
                // One side offline — schedule a backoff retry
                c.backoffAttempts++;
                c.nextRetryMs = now + c.nextBackoffMs();
                data.setDirty();
            }
        }

        // ── config-driven auto-end ────────────────────────────────────────────
        long maxDur  = NationsConfig.warMaxDurationMs();
        long maxIdle = NationsConfig.warInactivityMs();
        // A value of 0 or less disables that limit. When both are disabled, auto-end is skipped
        // entirely.
        if (maxDur <= 0 && maxIdle <= 0) return;

        List<WarConflict> active = new ArrayList<>();
        for (WarConflict c : data.getAllConflicts()) {
            if (!c.active) continue;
            // Active wars without a start time get one now
            if (c.startedAtMs == 0L) { c.markActivated(); data.setDirty(); }
            active.add(c);
        }

        for (WarConflict c : active) {
            // With maxDur = 3_600_000 (1 hour), a war started at 10:00 ends on the first check at
            // or after 11:00.
            if (maxDur > 0 && (now - c.startedAtMs) >= maxDur) {
                autoEndWar(server, data, c, "max duration reached",
                        NationEvents.WarEndReason.MAX_DURATION);
                // Skips the idle check so a war that has already ended is not ended twice.
                continue;
            }
            // lastActivityMs of 0 means no activity was ever recorded, and such a war never times
            // out for inactivity.
            if (maxIdle > 0 && c.lastActivityMs > 0 && (now - c.lastActivityMs) >= maxIdle) {
                // Whole hours, truncated. For example, 5_400_000 ms idle shows as "1h".
                long idleH = (now - c.lastActivityMs) / 3_600_000L;
                autoEndWar(server, data, c, idleH + "h of inactivity",
                        NationEvents.WarEndReason.INACTIVITY);
            }
        }
    }

    private static void autoEndWar(MinecraftServer server, NationsSavedData data,
                                    WarConflict c, String reason,
                                    NationEvents.WarEndReason reasonType) {
        // Both sides are gathered before endConflict runs. The set sends one message per nation
        // even if it appears on both sides.
        Set<UUID> involved = new LinkedHashSet<>();
        involved.addAll(c.aggressorSide);
        involved.addAll(c.defenderSide);

        data.endConflict(c.id, reasonType);

        for (UUID nid : involved) {
            Nation n = data.getNation(nid);
            if (n == null) continue;
            for (UUID uid : n.getMembers().keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(uid);
                if (p == null) continue;
                p.sendSystemMessage(Component.literal(
                        "§e[War] §aWhite peace — war has ended automatically §7(" + reason + ")§a."));
                Platform.get().sendToPlayer(p, new Payloads.Notification(
                        Payloads.Notification.NotificationType.PEACE, "White Peace"));
                ServerPacketHandler.syncPlayer(p);
            }
        }
        RenneLia.LOGGER.info("[RenneLia] War {} auto-ended: {}", c.id, reason);
    }

    private static boolean hasOnlineMember(MinecraftServer server, NationsSavedData data,
                                             Set<UUID> nationIds) {
        // Returns true on the first online member of any listed nation. An empty set or
        // all-offline members give false, which keeps the war pending.
        for (UUID nid : nationIds) {
            Nation n = data.getNation(nid);
            if (n == null) continue;
            for (UUID uid : n.getMembers().keySet()) {
                if (server.getPlayerList().getPlayer(uid) != null) return true;
            }
        }
        return false;
    }

    private static void notifyWarStart(MinecraftServer server, NationsSavedData data,
                                         WarConflict c) {
        Set<UUID> allNations = new LinkedHashSet<>();
        allNations.addAll(c.aggressorSide);
        allNations.addAll(c.defenderSide);
        for (UUID nid : allNations) {
            Nation n = data.getNation(nid);
            if (n == null) continue;
            for (UUID uid : n.getMembers().keySet()) {
                ServerPlayer m = server.getPlayerList().getPlayer(uid);
                if (m == null) continue;
                m.sendSystemMessage(Component.literal("§c§l⚔ WAR HAS BEGUN! ⚔"));
                Platform.get().sendToPlayer(m, new Payloads.Notification(
                        Payloads.Notification.NotificationType.WAR, "Active War"));
                ServerPacketHandler.syncPlayer(m);
            }
        }
    }

    // ── block protection ──────────────────────────────────────────────────────

    /**
     * Returns true if a block at {@code pos} in {@code level} should be protected
     * from {@code player}'s actions (break / place / interact).
     */
    public static boolean isProtected(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The dimension key string must match the form the claims were stored under.
        String dim  = level.dimension().location().toString();
        // An arithmetic shift is floor division by 16, so negative coordinates map correctly. For
        // example, x = -1 gives chunk -1, not 0.
        int chunkX  = pos.getX() >> 4;
        int chunkZ  = pos.getZ() >> 4;

        NationsSavedData data   = NationManager.getData(player);
        var owner               = data.getChunkOwner(dim, chunkX, chunkZ);

        if (owner == null) return false;                    // unclaimed — free for all
        if (owner.hasMember(player.getUUID())) return false; // own chunk

        // At war with the owner? Allow the action and mark activity.
        var myNation = data.getPlayerNation(player.getUUID());
        if (myNation != null) {
            if (data.areAtWar(myNation.getId(), owner.getId())) {
                bumpWarActivity(data, myNation.getId(), owner.getId());
                // Just checking an enemy chunk counts as war activity and resets the idle timer.
                return false; // war bypass
            }
        }

        // Protected!
        player.sendSystemMessage(
            Component.literal(
                "This chunk is claimed by " + owner.getName() + "!"));
        // The claim message is sent on every protected result.
        return true;
    }

    /**
     * True if the player's nation is at war with the claim owner of the target chunk.
     * Also bumps war activity timestamps when called.
     */
    public static boolean shouldBypassForWar(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationsSavedData data = NationManager.getData(player);
        var myNation = data.getPlayerNation(player.getUUID());
        // Players without a nation never get the war bypass.
        if (myNation == null) return false;

        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        ResourceLocation dim = level.dimension().location();

        // 1. Check RenneLia-native claim system first
        var owner = data.getChunkOwner(dim.toString(), chunkX, chunkZ);
        // Native claims are checked first. OPAC is consulted only when the native owner is absent
        // or not at war.
        if (owner != null && data.areAtWar(myNation.getId(), owner.getId())) {
            bumpWarActivity(data, myNation.getId(), owner.getId());
            return true;
        }

        // 2. Also check OPAC's claim system
        UUID opacOwner = OPACBridge.getChunkClaimOwner(
                player.getServer(), dim, chunkX, chunkZ);
        if (opacOwner != null) {
            // An OPAC claim owner is a player; that player's nation decides whether the two sides
            // are at war.
            var opacOwnerNation = data.getPlayerNation(opacOwner);
            if (opacOwnerNation != null && data.areAtWar(myNation.getId(), opacOwnerNation.getId())) {
                bumpWarActivity(data, myNation.getId(), opacOwnerNation.getId());
                return true;
            }
        }

        return false;
    }

    /**
     * Called when an attack event detects two players. Checks nation/ally/war relations.
     * @return true if damage should be CANCELLED (protected)
     */
    public static boolean onPlayerAttack(ServerPlayer attacker, ServerPlayer target) {
        NationsSavedData data = NationManager.getData(attacker);
        var aNation = data.getPlayerNation(attacker.getUUID());
        var dNation = data.getPlayerNation(target.getUUID());

        // If either player has no nation, damage is allowed.
        if (aNation == null || dNation == null) return false;
        if (aNation.getId().equals(dNation.getId())) return true; // same nation — protected

        var rel = data.getRelation(aNation.getId(), dNation.getId());
        if (rel == NationsSavedData.Relation.ALLY) return true;  // allies — protected

        // At war — allow damage, reset activity timer
        if (data.areAtWar(aNation.getId(), dNation.getId())) {
            bumpWarActivity(data, aNation.getId(), dNation.getId());
        }
        // Neutral nations, and any relation other than ALLY, may damage each other.
        return false; // no war = not protected from each other
    }

    /** Bumps real-war activity timestamps only for active conflicts between two nations. */
    private static void bumpWarActivity(NationsSavedData data, UUID nationA, UUID nationB) {
        for (WarConflict c : data.getConflictsInvolving(nationA)) {
            // Only active conflicts that set these two nations against each other are bumped.
            // Pending wars gain no activity.
            if (c.active && c.areEnemies(nationA, nationB)) {
                c.bumpActivity();
                data.setDirty();
            }
        }
    }
}
