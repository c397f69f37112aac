package com.rennelia.common.nation;

import com.rennelia.RenneLiaConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Manages Minecraft scoreboard teams for friendly-fire protection and name color.
 * One nm_ team per nation, keyed on nation UUID compacted into a 16-char limit.
 */
public class TeamManager {

    private static final String PREFIX = "nm_";

    private static String teamName(Nation nation) {
        // "nm_" plus 32 hex digits is 35 characters. Cutting to 16 keeps "nm_" and the first 13
        // hex digits, so team names differ only as far as those digits differ.
        String raw = PREFIX + nation.getId().toString().replace("-", "");
        return raw.substring(0, 16);
    }

    /** Creates or updates the scoreboard team for the given nation. */
    public static void createOrUpdateTeam(MinecraftServer server, Nation nation) {
        Scoreboard sb = server.m_129896_();
        String tName = teamName(nation);

        PlayerTeam team = sb.m_83489_(tName);
        if (team == null) {
            team = sb.m_83492_(tName);
        }

        ChatFormatting color = NationColorUtil.get(nation.getColor());

        team.m_83353_(Component.m_237113_(nation.getName()).m_130940_(color));
        team.m_83351_(color);
        // A null prefix clears it, so turning SHOW_NATION_PREFIX off takes effect on the next
        // update.
        team.m_83360_(RenneLiaConfig.SHOW_NATION_PREFIX.get()
            ? Component.m_237113_("[" + nation.getName() + "] ").m_130940_(color)
            : null);
        team.m_83355_(false);
        team.m_83362_(true);
    }

    public static void addToTeam(MinecraftServer server, Nation nation, ServerPlayer player) {
        // Creating or updating first guarantees the team lookup on the next line finds a team.
        createOrUpdateTeam(server, nation);
        server.m_129896_().m_6546_(player.m_6302_(), server.m_129896_().m_83489_(teamName(nation)));
    }

    public static void removeFromTeam(MinecraftServer server, ServerPlayer player) {
        server.m_129896_().m_83495_(player.m_6302_());
    }

    public static void removeFromTeamByName(MinecraftServer server, String playerName) {
        server.m_129896_().m_83495_(playerName);
    }

    /** Deletes the scoreboard team for the given nation. */
    public static void disbandTeam(MinecraftServer server, Nation nation) {
        String tName = teamName(nation);
        PlayerTeam team = server.m_129896_().m_83489_(tName);
        // Disbanding a nation whose team was never created does nothing.
        if (team != null) {
            server.m_129896_().m_83475_(team);
        }
    }

    /** Re-applies color after a nation's color changes. */
    public static void updateColor(MinecraftServer server, Nation nation) {
        // Rewrites every team setting, not only the color, from the nation's current state.
        createOrUpdateTeam(server, nation);
    }
}
