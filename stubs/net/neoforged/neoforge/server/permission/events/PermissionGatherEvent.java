// Stand-in for NeoForge's PermissionGatherEvent (the gathering of nodes).
package net.neoforged.neoforge.server.permission.events;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub has only the Nodes event; NeoForge also has a Handler event for choosing the
 * permission handler.
 */
public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final Map<String, PermissionNode<?>> nodes = new LinkedHashMap<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> node : toAdd) {
                if (nodes.putIfAbsent(node.getNodeName(), node) != null)
                    throw new IllegalArgumentException("Tried to register duplicate PermissionNode '" + node.getNodeName() + "'");
            }
        }

        public Collection<PermissionNode<?>> getNodes() { return nodes.values(); }
    }
}
