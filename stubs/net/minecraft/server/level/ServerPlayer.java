// Stand-in for Minecraft 1.21.1's ServerPlayer: a player on the server, with op levels from its server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import java.util.UUID;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getUUID()) >= level; }
}
