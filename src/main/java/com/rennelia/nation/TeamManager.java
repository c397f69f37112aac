/*
 * Mirrors each nation as a vanilla scoreboard team, so its members share a colour, an optional
 * name prefix and no friendly fire. Team names come from the nation id, so every method finds a
 * nation's team without stored state. createOrUpdateTeam both creates and refreshes the team, and
 * addToTeam and updateColor reuse it.
 */
package com.rennelia.nation;

import com.rennelia.config.NationsConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public class TeamManager {

    private static final String PREFIX = "nm_";

    private static String teamName(Nation nation) {
        // 16 chars max
        return (PREFIX + nation.getId().toString().replace("-", "")).substring(0, 16);
    }

    public static void createOrUpdateTeam(MinecraftServer server, Nation nation) {
        Scoreboard sb = server.getScoreboard();
        String tName = teamName(nation);
        PlayerTeam team = sb.getPlayerTeam(tName);
        // Fetch-or-create, then every property below is rewritten, so a repeat call after a rename
        // or colour change refreshes the team.
        if (team == null) team = sb.addPlayerTeam(tName);

        ChatFormatting colorFmt = NationColorUtil.get(nation.getColor());
        team.setDisplayName(Component.literal(nation.getName()).withStyle(colorFmt));
        team.setColor(colorFmt);
        // Show [Nation] prefix on nameplate when configured
        team.setPlayerPrefix(NationsConfig.get().chat.showNationPrefix
            ? Component.literal("[" + nation.getName() + "] ").withStyle(colorFmt)
            : null);
        team.setAllowFriendlyFire(false);
        team.setSeeFriendlyInvisibles(true);
    }

    public static void addToTeam(MinecraftServer server, Nation nation, ServerPlayer player) {
        createOrUpdateTeam(server, nation);
        // The team is created or refreshed first, so the lookup by name finds it.
        server.getScoreboard().addPlayerToTeam(player.getScoreboardName(), server.getScoreboard().getPlayerTeam(teamName(nation)));
    }

    public static void removeFromTeam(MinecraftServer server, ServerPlayer player) {
        // Removes the player from whatever team they are in, not only nation teams.
        server.getScoreboard().removePlayerFromTeam(player.getScoreboardName());
    }

    public static void removeFromTeamByName(MinecraftServer server, String playerName) {
        server.getScoreboard().removePlayerFromTeam(playerName);
    }

    public static void disbandTeam(MinecraftServer server, Nation nation) {
        PlayerTeam team = server.getScoreboard().getPlayerTeam(teamName(nation));
        if (team != null) {
            server.getScoreboard().removePlayerTeam(team);
        }
    }

    public static void updateColor(MinecraftServer server, Nation nation) {
        createOrUpdateTeam(server, nation); // idempotent
    }
}
