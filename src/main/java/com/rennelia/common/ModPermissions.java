/*
 * Declares two boolean permission nodes and registers them when Forge gathers nodes. has resolves
 * a node for a player and falls back to the node's default resolver when no permission handler is
 * active.
 */
package com.rennelia.common;

import com.rennelia.RenneLiaConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

@Mod.EventBusSubscriber(modid = "rennelia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ModPermissions {

    /**
     * By default, everyone may create a nation when ALLOW_NATION_CREATION is on. Otherwise only a
     * player for whom m_20310_(2) is true may, and a null player never may.
     */
    public static final PermissionNode<Boolean> CREATE_NATION = new PermissionNode<>(
        "rennelia", "create_nation",
        PermissionTypes.BOOLEAN,
        (player, uuid, ctx) -> RenneLiaConfig.ALLOW_NATION_CREATION.get()
            || (player != null && player.m_20310_(2))
    );

    /**
     * Mirrors CREATE_NATION with the config flag inverted: claiming is open unless
     * RESTRICT_CLAIMING is set.
     */
    public static final PermissionNode<Boolean> CLAIM = new PermissionNode<>(
        "rennelia", "claim",
        PermissionTypes.BOOLEAN,
        (player, uuid, ctx) -> !RenneLiaConfig.RESTRICT_CLAIMING.get()
            || (player != null && player.m_20310_(2))
    );

    @SubscribeEvent
    public static void onGatherNodes(PermissionGatherEvent.Nodes event) {
        event.addNodes(CREATE_NATION, CLAIM);
    }

    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node) {
        // With no active handler, the node's default is resolved directly, with m_20148_ passed as
        // the resolver's uuid argument.
        if (PermissionAPI.getActivePermissionHandler() == null)
            return node.getDefaultResolver().resolve(player, player.m_20148_());
        return PermissionAPI.getPermission(player, node);
    }

    public static boolean canCreateNation(ServerPlayer player) { return has(player, CREATE_NATION); }
    public static boolean canClaim(ServerPlayer player)         { return has(player, CLAIM); }
}
