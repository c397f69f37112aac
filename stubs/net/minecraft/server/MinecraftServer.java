// Stand-in for Minecraft 1.21.1's MinecraftServer: players, scoreboard, the three vanilla levels and their
// saved data in a world folder, op levels, ticks that post NeoForge's tick event.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    /** Levels keep their data where Minecraft does: data/, DIM-1/data/, DIM1/data/. */
    public MinecraftServer(Path worldFolder) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldFolder.resolve("data"))));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new DimensionDataStorage(worldFolder.resolve("DIM-1/data"))));
        levels.put(Level.END, new ServerLevel(this, Level.END, new DimensionDataStorage(worldFolder.resolve("DIM1/data"))));
    }

    /** What NeoForge does as a server starts: it becomes the current server and the permission API gathers its nodes. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        PermissionAPI.initializePermissionAPI();
    }

    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    /** Saves the world and disconnects everyone. */
    public void stopServer() {
        saveEverything();
        for (var p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public PlayerList getPlayerList() { return playerList; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public void setOpLevel(UUID player, int level) { opLevels.put(player, level); }

    public int getProfilePermissions(UUID player) { return opLevels.getOrDefault(player, 0); }
}
