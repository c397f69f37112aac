// Stand-in for Minecraft 1.21.1's Entity: identity, level and position.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;
    private final String name;
    private Level level;
    private double x, y, z;

    protected Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }
    public Component getName() { return Component.literal(name); }
    public String getScoreboardName() { return name; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level.getServer(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Fixed at 1.62 here; Minecraft uses each entity's eye height.
     */
    public double getEyeY() { return y + 1.62; }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public ChunkPos chunkPosition() {
        BlockPos p = blockPosition();
        return new ChunkPos(p.getX() >> 4, p.getZ() >> 4);
    }

    public void sendSystemMessage(Component message) {}

    /**
     * Does nothing here; Minecraft plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
}
