/*
 * Handles the nation system's server-side Forge events. When a player joins, it syncs nation,
 * nation-list and claim data to them. A once-per-second scan starts scheduled wars and ends
 * expired ones. Claimed chunks are guarded against breaking, placing and right-clicking, and
 * attacks within a nation or between allies are cancelled. Protection runs in two passes:
 * normal-priority handlers cancel actions in another nation's chunk, then lowest-priority bypass
 * handlers that also see cancelled events undo a cancellation when the chunk's nation, or its
 * claim owner's nation, is at war with the player's. Bypassed actions and hits between enemies
 * refresh war activity, which the scan's inactivity limit reads.
 */
package com.rennelia.events;

import com.rennelia.RenneLia;
import com.rennelia.RenneLiaConfig;
import com.rennelia.api.event.WarEvent;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.TeamManager;
import com.rennelia.common.nation.WarConflict;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;
import com.rennelia.network.packet.NationNotificationS2CPacket;
import com.rennelia.network.packet.SyncClaimsS2CPacket;
import com.rennelia.network.packet.SyncNationDataS2CPacket;
import com.rennelia.network.packet.SyncNationsListS2CPacket;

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
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "rennelia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ServerEvents {

    /**
     * Formats war start times as 24-hour hour:minute in the server's default zone, so every player
     * sees server time, not their own.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    // ── Player login – sync on join ───────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, and the pattern variable is reused for every
        // lookup below.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The nation is null when the player belongs to none, which skips team joining and
        // reminders but not the syncs.
        NationsSavedData data   = NationManager.getData(player);
        Nation           nation = data.getPlayerNation(player.m_20148_());

        if (nation != null) TeamManager.addToTeam(player.m_20194_(), nation, player);

        // Three separate packets give the client its own nation state, the list of nations and the
        // chunk claims. They are sent on every login, even to players without a nation.
        ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player),     player);
        ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(player),    player);
        ModMessages.sendToPlayer(SyncClaimsS2CPacket.fromServer(player),         player);

        if (nation != null) sendWarReminders(player, data, nation);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    }

    /** Notify a player with any pending (scheduled) wars when they log in. */
    private static void sendWarReminders(ServerPlayer player, NationsSavedData data, Nation nation) {
        // Walks each conflict involving the nation. Active ones are skipped, so only wars still
        // waiting for their scheduled start produce a message.
        for (WarConflict c : data.getConflictsInvolving(nation.getId())) {
            if (c.active) continue; // already running — no reminder needed

            Nation aggressor = data.getNation(c.originalAggressor());
            Nation defender  = data.getNation(c.originalDefender());
            // A conflict whose original aggressor or defender nation no longer exists gets no
            // reminder, rather than failing on a null name.
            if (aggressor == null || defender == null) continue;

            // scheduledStartMs is epoch milliseconds, rendered through FMT as hour and minute
            // only, with no date.
            String timeStr = FMT.format(Instant.ofEpochMilli(c.scheduledStartMs));

            // Aggressor-side nations are told whom they attack (the original defender). Everyone
            // else, including allies on the defender side, is told who declared war (the original
            // aggressor).
            if (c.aggressorSide.contains(nation.getId())) {
                player.m_213846_(Component.m_237113_(
                        "§e[War] §cWar against §e" + defender.getName() + " §cis scheduled to begin at §f" + timeStr + "§c."));
            } else {
                player.m_213846_(Component.m_237113_(
                        "§e[War] §c" + aggressor.getName() + " §chas declared war on you! War begins at §f" + timeStr + "§c."));
            }
        }
    }

    // ── Server tick – scan for wars that can now start ────────────────────

    private static int tickCount = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Each server tick fires a START and an END phase. Keeping only END counts each tick once.
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks per second, ticks 20, 40, 60 and so on pass and the others return, giving
        // one scan per second at normal speed.
        if (++tickCount % 20 != 0) return; // check once per second

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        NationsSavedData data = NationManager.getData(server);
        // Wall-clock epoch time is compared with stored epoch times, so schedules and limits keep
        // running while the server is down.
        long now = System.currentTimeMillis();

        // ── 1. Start wars whose scheduled time has arrived ─────────────────
        List<WarConflict> pending = new ArrayList<>();
        // Pending conflicts are copied into their own list, so the start loop does not iterate the
        // collection that activateWar works on.
        for (WarConflict c : data.getAllConflicts()) {
            if (!c.active) pending.add(c);
        }

        for (WarConflict c : pending) {
            // A war becomes eligible once now reaches scheduledStartMs. After that, both sides
            // still need someone online.
            if (now < c.scheduledStartMs) continue; // not yet time
            if (c.nextRetryMs > now || c.nextRetryMs == 0) continue; // no retry due

            // A side is a set of nation ids. It counts as online if any member of any of its
            // nations is logged in.
            boolean aggOnline = hasOnlineMember(server, c.aggressorSide);
            boolean defOnline = hasOnlineMember(server, c.defenderSide);

            if (aggOnline && defOnline) {
                // Both sides online → start
                data.activateWar(c.id);
                // Players are notified after activation, so the data synced to them already
                // includes the running war.
                notifyWarStart(server, data, c);
                data.m_77762_();
            } else {
                // At least one side offline → schedule retry with back-off
                c.backoffAttempts++;
                c.nextRetryMs = now + c.nextBackoffMs();
                data.m_77762_();
                RenneLia.LOGGER.debug(
                        "[RenneLia] War {} not started (online: agg={} def={}), retry in {}s",
                        c.id, aggOnline, defOnline, c.nextBackoffMs() / 1000);
            }
        }

        // ── 2. End active wars that have hit a configured time limit ──────
        long maxDur  = RenneLiaConfig.warMaxDurationMs();
        long maxIdle = RenneLiaConfig.warInactivityMs();
        // A limit of zero or less disables it. With both disabled, the scan ends here and no
        // active war is ever ended by time.
        if (maxDur <= 0 && maxIdle <= 0) return;

        List<WarConflict> active = new ArrayList<>();
        for (WarConflict c : data.getAllConflicts()) {
            if (!c.active) continue;
            // Without this, now minus a startedAtMs of 0 would exceed any positive maxDur and end
            // the war on this very scan.
            if (c.startedAtMs == 0L) {
                // Active war without a start time — start the clock now.
                c.markActivated();
                data.m_77762_();
            }
            active.add(c);
        }
        // Ending happens in a second pass over a copied list, so endConflict does not touch the
        // collection being walked.
        for (WarConflict c : active) {
            // Maximum duration is checked first, so a war past both limits ends with MAX_DURATION.
            // For example, with maxDur 7,200,000 a war started two hours ago ends now.
            if (maxDur > 0 && (now - c.startedAtMs) >= maxDur) {
                autoEndWar(server, data, c, "max duration reached", WarEvent.Ended.Reason.MAX_DURATION);
            } else if (maxIdle > 0 && c.lastActivityMs > 0
                    && (now - c.lastActivityMs) >= maxIdle) {
                // Inactivity only counts once lastActivityMs is above 0. Hours use integer
                // division, so 9,000,000 ms idle prints as "2h of inactivity".
                autoEndWar(server, data, c, (now - c.lastActivityMs) / 3_600_000L + "h of inactivity", WarEvent.Ended.Reason.INACTIVITY);
            }
        }
    }

    /** Ends a war automatically and notifies the online members of every nation involved. */
    private static void autoEndWar(
            MinecraftServer server, NationsSavedData data, WarConflict c,
            String cause, WarEvent.Ended.Reason reason) {

        // Participants are copied out before endConflict runs. The linked set keeps aggressors
        // first and notifies a nation listed on both sides only once.
        Set<UUID> involved = new LinkedHashSet<>();
        involved.addAll(c.aggressorSide);
        involved.addAll(c.defenderSide);

        data.endConflict(c.id, reason);

        for (UUID nid : involved) {
            Nation n = data.getNation(nid);
            if (n == null) continue;
            for (UUID uid : n.getMembers().keySet()) {
                // Only members online now get the chat line, the PEACE notification and fresh
                // data. Offline members catch up through the login sync.
                ServerPlayer p = server.m_6846_().m_11259_(uid);
                if (p == null) continue;
                p.m_213846_(Component.m_237113_(
                        "§e[War] §aWhite peace — war has ended automatically §7(" + cause + ")§a."));
                ModMessages.sendToPlayer(
                        new NationNotificationS2CPacket(NationNotificationS2CPacket.Type.PEACE, "White Peace"), p);
                ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(p), p);
                ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(p), p);
            }
        }
        RenneLia.LOGGER.info("[RenneLia] War {} auto-ended: {}", c.id, cause);
    }

    /**
     * Records activity on every active war in which the two nations are enemies.
     */
    private static void bumpWarActivity(NationsSavedData data, UUID nationA, UUID nationB) {
        // Activity is bumped only on active conflicts where nationB also takes part on the
        // opposing side. Allies fighting in the same war therefore don't refresh it.
        for (WarConflict c : data.getConflictsInvolving(nationA)) {
            if (!c.active || !c.isInvolved(nationB) || !c.areEnemies(nationA, nationB)) continue;
            c.bumpActivity();
            data.m_77762_();
        }
    }

    /** Returns true if at least one online member belongs to any of these nations. */
    private static boolean hasOnlineMember(MinecraftServer server, Set<UUID> nationIds) {
        // Returns on the first online member found. An empty set, or a set of deleted nations,
        // gives false, so that side counts as offline.
        for (UUID nid : nationIds) {
            NationsSavedData data = NationManager.getData(server);
            Nation n = data.getNation(nid);
            if (n == null) continue;
            for (UUID uid : n.getMembers().keySet()) {
                if (server.m_6846_().m_11259_(uid) != null) return true;
            }
        }
        return false;
    }

    /**
     * Gives every online member of each participating nation a start message, a WAR notification
     * and refreshed nation and nation-list data.
     */
    private static void notifyWarStart(
            MinecraftServer server, NationsSavedData data, WarConflict c) {

        Set<UUID> allNations = new LinkedHashSet<>();
        allNations.addAll(c.aggressorSide);
        allNations.addAll(c.defenderSide);

        for (UUID nid : allNations) {
            Nation n = data.getNation(nid);
            if (n == null) continue;
            for (UUID uid : n.getMembers().keySet()) {
                ServerPlayer m = server.m_6846_().m_11259_(uid);
                if (m == null) continue;
                m.m_213846_(Component.m_237113_("§c§l⚔ WAR HAS BEGUN! ⚔"));
                ModMessages.sendToPlayer(
                        new NationNotificationS2CPacket(NationNotificationS2CPacket.Type.WAR, "Active War"), m);
                ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
                ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(m), m);
            }
        }
    }

    // ── Block protection ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // This normal-priority cancel may later be undone by onBlockBreakBypass when the player's
        // nation is at war with the owner.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (isProtected(player, event.getLevel(), event.getPos()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Same protection for placing; only placements by server players are checked.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isProtected(player, event.getLevel(), event.getPos()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        // Same protection for right-clicking a block, covering things like opening containers or
        // pressing buttons.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isProtected(player, event.getLevel(), event.getPos()))
            event.setCanceled(true);
    }

    /**
     * War bypass: runs at LOWEST priority and also receives cancelled events,
     * so that a break/place/interact cancelled by any handler is allowed again
     * when it targets a chunk owned by a nation the player's nation is at war with.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockBreakBypass(BlockEvent.BreakEvent event) {
        // Only events already cancelled by any handler are reconsidered; uncancelled ones are left
        // alone.
        if (!event.isCanceled()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (shouldBypassForWar(player, event.getLevel(), event.getPos()))
            event.setCanceled(false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockPlaceBypass(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (shouldBypassForWar(player, event.getLevel(), event.getPos()))
            event.setCanceled(false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockInteractBypass(PlayerInteractEvent.RightClickBlock event) {
        if (!event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (shouldBypassForWar(player, event.getLevel(), event.getPos()))
            event.setCanceled(false);
    }

    private static boolean shouldBypassForWar(ServerPlayer player, LevelAccessor level, BlockPos pos) {
        // Positions outside a server level are never bypassed.
        if (!(level instanceof ServerLevel serverLevel)) return false;

        NationsSavedData data     = NationManager.getData(player);
        Nation           myNation = data.getPlayerNation(player.m_20148_());
        if (myNation == null) return false;

        // Shifting right by 4 turns a block coordinate into its 16-block chunk coordinate,
        // flooring negatives. For example, x = -1 gives chunk -1 and x = 35 gives chunk 2.
        int x = pos.m_123341_() >> 4;
        int z = pos.m_123343_() >> 4;
        ResourceLocation dim  = serverLevel.m_46472_().m_135782_();
        Nation owner = data.getChunkOwner(dim.toString(), x, z);

        // A nation's own claim is checked before the OPAC one, and the bypass itself counts as war
        // activity.
        if (owner != null && data.areAtWar(myNation.getId(), owner.getId())) {
            bumpWarActivity(data, myNation.getId(), owner.getId());
            return true;
        }

        // Otherwise check the OPAC claim owner's nation.
        UUID opacOwner = OPACBridge.getChunkClaimOwner(player.m_20194_(), dim, x, z);
        // Falls back to the OPAC claim, mapping its owning player to that player's nation. No
        // owner, or an owner without a nation, means no bypass.
        if (opacOwner == null) return false;
        Nation opacOwnerNation = data.getPlayerNation(opacOwner);
        if (opacOwnerNation != null && data.areAtWar(myNation.getId(), opacOwnerNation.getId())) {
            bumpWarActivity(data, myNation.getId(), opacOwnerNation.getId());
            return true;
        }
        return false;
    }

    /**
     * Returns true, after telling the player, only for a chunk owned by a nation the player
     * neither belongs to nor is at war with. Unclaimed chunks are open.
     */
    private static boolean isProtected(ServerPlayer player, LevelAccessor level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) return false;

        String dim   = serverLevel.m_46472_().m_135782_().toString();
        int    x = pos.m_123341_() >> 4;
        int    z = pos.m_123343_() >> 4;
        NationsSavedData data  = NationManager.getData(player);
        Nation           owner = data.getChunkOwner(dim, x, z);
        if (owner == null) return false;

        if (owner.hasMember(player.m_20148_())) return false;

        Nation myNation = data.getPlayerNation(player.m_20148_());
        // Being at war already lets the action through here, so the bypass handlers only matter
        // for cancellations made by other handlers.
        if (myNation != null && data.areAtWar(myNation.getId(), owner.getId())) return false;

        player.m_213846_(Component.m_237113_(
                "This chunk is claimed by " + owner.getName() + "!"));
        return true;
    }

    // ── PvP / team ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only attacks whose source entity and target are both server players, each in a nation,
        // are considered.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (!(event.getEntity() instanceof ServerPlayer defender))             return;

        NationsSavedData data    = NationManager.getData(attacker);
        Nation           aNation = data.getPlayerNation(attacker.m_20148_());
        Nation           dNation = data.getPlayerNation(defender.m_20148_());
        if (aNation == null || dNation == null) return;

        // Same nation — cancel
        if (aNation.getId().equals(dNation.getId())) {
            // Friendly fire within one nation is stopped before relations are even looked up.
            event.setCanceled(true);
            return;
        }

        NationsSavedData.Relation rel = data.getRelation(aNation.getId(), dNation.getId());
        // Allied nations cannot hurt each other; any other relation falls through to normal
        // damage.
        if (rel == NationsSavedData.Relation.ALLY) {
            event.setCanceled(true);
            return;
        }

        // Record war activity between enemies
        if (data.areAtWar(aNation.getId(), dNation.getId())) {
            // Hits between nations at war refresh activity on their shared active wars, holding
            // off the inactivity limit.
            bumpWarActivity(data, aNation.getId(), dNation.getId());
        }
    }
}
