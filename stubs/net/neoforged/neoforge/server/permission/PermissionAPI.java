// Stand-in for NeoForge's PermissionAPI: at server start it gathers the nodes and makes the default handler active.
package net.neoforged.neoforge.server.permission;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandler;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static IPermissionHandler activeHandler;

    private PermissionAPI() {}

    public static IPermissionHandler getActivePermissionHandler() { return activeHandler; }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!activeHandler.getRegisteredNodes().contains(node))
            throw new IllegalStateException("Attempted to query PermissionNode '" + node.getNodeName() + "' that has not been registered");
        return activeHandler.getPermission(player, node, context);
    }

    /**
     * Unlike NeoForge, this stub posts no handler-gathering event and reads no config, so the
     * default handler is always the active one.
     */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes nodes = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        activeHandler = new DefaultPermissionHandler(nodes.getNodes());
    }
}
