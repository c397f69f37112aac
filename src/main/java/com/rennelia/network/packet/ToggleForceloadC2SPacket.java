/*
 * Lets a nation leader toggle force-loading of one claimed chunk by sending that chunk's
 * coordinates from the client. On the server the handler checks, in order, that there is a sender,
 * that the sender belongs to a nation, that they lead it, and that their nation claims the chunk
 * in the dimension they stand in. It then flips the nation's stored flag, persists the data,
 * applies the new state to the level, tells the player, and broadcasts refreshed claims to all
 * players.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.network.ModMessages;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ToggleForceloadC2SPacket {
    private final int chunkX;
    private final int chunkZ;

    public ToggleForceloadC2SPacket(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /**
     * Two ints, read in the same X-then-Z order that toBytes writes them.
     */
    public ToggleForceloadC2SPacket(FriendlyByteBuf buf) {
        this.chunkX = buf.readInt();
        this.chunkZ = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sending player there is no nation to check and no one to reply to.
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            // A player in no nation is dropped without any message.
            if (nation == null) return;
            
            if (nation.getRole(player.m_20148_()) != NationRole.LEADER) {
                player.m_213846_(Component.m_237113_(
                    "Only the nation leader can forceload chunks!"));
                return;
            }

            // The dimension comes from the player's current level, not from the packet, so only
            // chunks in the leader's own dimension can be toggled.
            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            if (!nation.isClaimed(dim, chunkX, chunkZ)) {
                player.m_213846_(Component.m_237113_(
                    "This chunk is not claimed by your nation."));
                return;
            }

            boolean isForced = nation.isForced(dim, chunkX, chunkZ);
            // The new state is the opposite of the stored flag, so a chunk stored as forced
            // becomes unforced and the reverse.
            boolean newState = !isForced;
            
            nation.setChunkForced(dim, chunkX, chunkZ, newState);
            data.m_77762_(); // persist
            
            // Actually apply forceload to the world
            ServerLevel level = player.m_20194_().m_129880_(player.m_9236_().m_46472_());
            if (level != null) {
                level.m_8602_(chunkX, chunkZ, newState);
            }
            
            player.m_213846_(Component.m_237113_(
                "Chunk [" + chunkX + ", " + chunkZ + "] " + 
                (newState ? "is now force-loaded!" : "force-load removed.")));
                
            // Sync claims back to all players
            ModMessages.sendToAll(SyncClaimsS2CPacket.fromServer(player), player.m_20194_());
        });
        ctx.setPacketHandled(true);
    }
}
