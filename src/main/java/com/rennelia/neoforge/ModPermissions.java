package com.rennelia.neoforge;

import com.rennelia.platform.Platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Registers Nations' permission nodes with NeoForge's permission API.
 *
 * The nodes' default resolver returns the per-thread {@link #FALLBACK} value,
 * which {@link #check} sets to the caller's fallback before querying the
 * active permission handler.
 */
@EventBusSubscriber(modid = "rennelia", bus = EventBusSubscriber.Bus.GAME)
public class ModPermissions {

    // Decided per-check via FALLBACK.set() before querying the handler.
    private static final ThreadLocal<Boolean> FALLBACK = ThreadLocal.withInitial(() -> true);

    // The cached PermissionNodes for each registered Nations permission.
    private static final Map<String, PermissionNode<Boolean>> NODES = new HashMap<>();

    /**
     * perm.node() must start with "rennelia." and have at least 11 characters
     * ("rennelia".length() + 1 = 11). A shorter string throws during class initialisation.
     */
    private static PermissionNode<Boolean> node(Platform.Permission perm) {
        // rennelia.create_nation -> create_nation, rennelia.claim -> claim
        String path = perm.node().substring("rennelia".length() + 1);
        // Nodes are keyed by the full node string, so repeated calls return the same instance. The
        // default resolver reads FALLBACK when it is resolved, not when it is created.
        return NODES.computeIfAbsent(perm.node(), key -> new PermissionNode<>(
                "rennelia",
                path,
                PermissionTypes.BOOLEAN,
                (player, uuid, context) -> FALLBACK.get()));
    }

    /**
     * These rely on NODES being declared above them. Static initialisers run in textual order, and
     * NODES would otherwise still be null here.
     */
    public static final PermissionNode<Boolean> CREATE_NATION = node(Platform.CREATE_NATION);
    public static final PermissionNode<Boolean> CLAIM = node(Platform.CLAIM);

    @SubscribeEvent
    public static void onGatherNodes(PermissionGatherEvent.Nodes event) {
        // Only nodes added here are announced to the permission handler.
        event.addNodes(CREATE_NATION, CLAIM);
    }

    /**
     * Evaluates the given Nations permission against a player through the
     * permission API, falling back to {@code fallback} when the permission is
     * unknown, no handler is active, or the lookup fails.
     */
    public static boolean check(ServerPlayer player, Platform.Permission perm, boolean fallback) {
        // A permission that never went through node() skips the handler and gets the fallback
        // directly.
        PermissionNode<Boolean> node = NODES.get(perm.node());
        if (node == null) return fallback;
        // This must happen before getPermission so that the node's default resolver returns this
        // caller's fallback. The finally block resets it, so later resolutions on this thread see
        // the initial true and not a stale value.
        FALLBACK.set(fallback);
        try {
            if (PermissionAPI.getActivePermissionHandler() == null) return fallback;
            return PermissionAPI.getPermission(player, node);
        } catch (Exception e) {
            return fallback;
        } finally {
            FALLBACK.remove();
        }
    }
}
