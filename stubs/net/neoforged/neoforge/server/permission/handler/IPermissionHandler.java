// Stand-in for NeoForge's IPermissionHandler.
package net.neoforged.neoforge.server.permission.handler;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.Set;

/**
 * Unlike NeoForge's interface, this stub has no handler identifier and no offline-player query.
 */
public interface IPermissionHandler {
    Set<PermissionNode<?>> getRegisteredNodes();

    <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
}
