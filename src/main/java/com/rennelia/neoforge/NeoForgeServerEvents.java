/*
 * Forwards player logins and end-of-tick events to ServerLogic, and enforces its rules on block
 * breaking, placing, right-clicking and player attacks by cancelling those events. Each block
 * action gets two listeners: a default-priority one cancels when isProtected returns true, and a
 * LOWEST-priority one, which also receives cancelled events, clears the cancellation when
 * shouldBypassForWar allows it. Because the bypass runs last, it can also undo a cancellation set
 * by any other listener, not only these. Events whose actor is not a ServerPlayer, or whose level
 * is not a ServerLevel, pass through unchanged.
 */
package com.rennelia.neoforge;

import com.rennelia.server.ServerLogic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side world protection hooks for NeoForge. Subscribed on the game
 * event bus so they register on dedicated server and integrated server.
 */
@EventBusSubscriber(modid = "rennelia", bus = EventBusSubscriber.Bus.GAME)
public class NeoForgeServerEvents {

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) ServerLogic.onPlayerJoin(p);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Post fires at the end of each server tick, so ServerLogic sees that tick's finished
        // world changes.
        ServerLogic.onServerTick(event.getServer());
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Break events expose the actor through getPlayer, while the place and interact events use
        // getEntity.
        if (event.getPlayer() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            if (ServerLogic.isProtected(player, level, event.getPos())) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Blocks placed by non-player entities fail the ServerPlayer check and are not checked
        // against claims here.
        if (event.getEntity() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            if (ServerLogic.isProtected(player, level, event.getPos())) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            if (ServerLogic.isProtected(player, level, event.getPos())) event.setCanceled(true);
        }
    }

    /**
     * Re-enables a cancelled block break when ServerLogic allows a wartime
     * bypass. Runs at LOWEST priority with {@code receiveCanceled} so it sees
     * the final (possibly cancelled) state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockBreakBypass(BlockEvent.BreakEvent event) {
        // Actions that were already allowed are skipped, so shouldBypassForWar is consulted only
        // for cancelled ones.
        if (!event.isCanceled()) return;
        if (event.getPlayer() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            if (ServerLogic.shouldBypassForWar(player, level, event.getPos())) {
                // Clearing the flag lets the break go ahead even though an earlier listener
                // cancelled it.
                event.setCanceled(false);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockPlaceBypass(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            if (ServerLogic.shouldBypassForWar(player, level, event.getPos())) {
                event.setCanceled(false);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockInteractBypass(PlayerInteractEvent.RightClickBlock event) {
        if (!event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level) {
            if (ServerLogic.shouldBypassForWar(player, level, event.getPos())) {
                event.setCanceled(false);
            }
        }
    }

    /**
     * Cancels player-versus-player attacks that ServerLogic rejects.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Both sides must be server players; hits by or on any other entity are never checked.
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        if (!(event.getTarget() instanceof ServerPlayer target)) return;
        // A true result from onPlayerAttack means block the hit, the opposite sense from a
        // permission check.
        if (ServerLogic.onPlayerAttack(attacker, target)) {
            event.setCanceled(true);
        }
    }
}
