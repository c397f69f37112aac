// Stand-in for NeoForge's default permission handler: every node answers with its default resolver.
package net.neoforged.neoforge.server.permission.handler;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DefaultPermissionHandler implements IPermissionHandler {
    private final Set<PermissionNode<?>> nodes;

    public DefaultPermissionHandler(Collection<PermissionNode<?>> nodes) {
        this.nodes = Collections.unmodifiableSet(new LinkedHashSet<>(nodes));
    }

    @Override
    public Set<PermissionNode<?>> getRegisteredNodes() { return nodes; }

    @Override
    public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
