// Stand-in for Minecraft 1.21.1's Player: keeps the system messages and sounds that reach the player, for a host to show.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class Player extends Entity {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public void sendSystemMessage(Component message) { messages.add(message); }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        sounds.add(sound.getLocation() + " volume " + volume + " pitch " + pitch);
    }

    /** The messages received, oldest first; a host may take them out. */
    public List<Component> receivedMessages() { return messages; }

    /** The sounds played at this player, oldest first; a host may take them out. */
    public List<String> playedSounds() { return sounds; }
}
