// Stand-in for Minecraft 1.21.1's PlayerTeam: a scoreboard team's settings and members.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.literal("");
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() { return name; }
    public Collection<String> getPlayers() { return players; }

    public Component getDisplayName() { return displayName; }
    /**
     * The setters here only store the value, while the real team also tells its scoreboard that it
     * changed.
     */
    public void setDisplayName(Component displayName) { this.displayName = displayName; }

    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }

    public Component getPlayerPrefix() { return playerPrefix; }
    /** A null prefix clears it. */
    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.literal("") : prefix; }

    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean allow) { this.allowFriendlyFire = allow; }

    public void setSeeFriendlyInvisibles(boolean see) { this.seeFriendlyInvisibles = see; }
}
