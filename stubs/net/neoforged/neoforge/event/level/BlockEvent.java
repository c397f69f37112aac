// Stand-in for NeoForge's BlockEvent: breaking and placing a block; cancelling stops the action.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        /**
         * No block state here, unlike NeoForge's BreakEvent.
         */
        public BreakEvent(LevelAccessor level, BlockPos pos, Player player) {
            super(level, pos);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        /**
         * NeoForge's takes a block snapshot and the block placed against, not a bare position.
         */
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, Entity entity) {
            super(level, pos);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }
}
