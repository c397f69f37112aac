// Stand-in for Minecraft 1.21.1's SoundEvents: the two sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> RAID_HORN = register("event.raid.horn");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = register("block.note_block.pling");

    private SoundEvents() {}

    /**
     * These holders join no registry, unlike Minecraft's registered sounds.
     */
    private static Holder.Reference<SoundEvent> register(String path) {
        return new Holder.Reference<>(new SoundEvent(ResourceLocation.withDefaultNamespace(path)));
    }
}
