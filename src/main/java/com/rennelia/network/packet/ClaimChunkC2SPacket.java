/*
 * Claims or releases one chunk for the sender's nation on the server. The handler checks nation
 * membership, the server-wide claim permission and the nation permission that matches the request.
 * It then updates the nation's claims in the sender's current dimension, posts a ClaimEvent and
 * syncs clients. Every rejection sends a chat message, except when the sender is missing or has no
 * nation; those cases return silently.
 */
package com.rennelia.network.packet;

import com.rennelia.api.event.ClaimEvent;
import com.rennelia.common.ModPermissions;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationPermission;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.network.ModMessages;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

public class ClaimChunkC2SPacket {
    private final boolean claim;
    private final int chunkX, chunkZ;

    public ClaimChunkC2SPacket(boolean claim, int cx, int cz) {
        this.claim = claim; this.chunkX = cx; this.chunkZ = cz;
    }
    /**
     * Read order matches toBytes: the claim flag, then x, then z.
     */
    public ClaimChunkC2SPacket(FriendlyByteBuf buf) {
        this.claim = buf.readBoolean(); this.chunkX = buf.readInt(); this.chunkZ = buf.readInt();
    }
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(claim); buf.writeInt(chunkX); buf.writeInt(chunkZ);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;
            // The server-wide check runs before the nation's own permission, so a player blocked
            // by the server never reaches the nation rank check.
            if (!ModPermissions.canClaim(player)) {
                player.m_213846_(Component.m_237113_("You don't have permission to claim chunks on this server."));
                return;
            }
            // One packet covers both directions, so the required nation permission follows the
            // flag: CLAIM to claim, UNCLAIM to release.
            NationPermission needed = claim ? NationPermission.CLAIM : NationPermission.UNCLAIM;
            if (!nation.hasPermission(player.m_20148_(), needed)) {
                player.m_213846_(Component.m_237113_("You don't have " + needed.label() + " permission!")); return;
            }
            // The dimension comes from the level the player is standing in, so the coordinates are
            // always applied to that dimension.
            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            if (claim) {
                Nation owner = data.getChunkOwner(dim, chunkX, chunkZ);
                // Any existing owner blocks the claim. The player sees one message when the owner
                // is their own nation and another when it is a different nation.
                if (owner != null) {
                    if (owner.getId().equals(nation.getId())) player.m_213846_(Component.m_237113_("This chunk is already claimed by your nation."));
                    else player.m_213846_(Component.m_237113_("This chunk is claimed by " + owner.getName() + "!"));
                    return;
                }
                // The limit uses >=, so a nation at 10 of 10 is refused, while one at 9 of 10 may
                // claim its tenth chunk.
                if (nation.totalClaims() >= nation.maxClaims()) {
                    player.m_213846_(Component.m_237113_("Claim limit reached! (" + nation.totalClaims() + "/" + nation.maxClaims() + ")"));
                    return;
                }
                nation.claimChunk(dim, chunkX, chunkZ); data.m_77762_();
                // The event is posted after the claim is recorded, so listeners see the chunk as
                // already owned.
                MinecraftForge.EVENT_BUS.post(new ClaimEvent.Claimed(nation, dim, chunkX, chunkZ));
                player.m_213846_(Component.m_237113_("Chunk [" + chunkX + ", " + chunkZ + "] claimed for " + nation.getName() + "!"));
            } else {
                // Only chunks held by the player's own nation can be released; a chunk owned by
                // another nation fails this check as well.
                if (!nation.isClaimed(dim, chunkX, chunkZ)) {
                    player.m_213846_(Component.m_237113_("This chunk is not claimed by your nation.")); return;
                }
                if (nation.isForced(dim, chunkX, chunkZ)) {
                    // A forceloaded chunk is released while it is still claimed, before the claim
                    // itself is removed.
                    NationManager.releaseForcedChunk(player.m_20194_(), dim, chunkX, chunkZ);
                }
                nation.unclaimChunk(dim, chunkX, chunkZ); data.m_77762_();
                MinecraftForge.EVENT_BUS.post(new ClaimEvent.Unclaimed(nation, dim, chunkX, chunkZ));
                player.m_213846_(Component.m_237113_("Chunk [" + chunkX + ", " + chunkZ + "] unclaimed."));
            }
            // The sender gets updated nation data. Because claim ownership is shown to everyone,
            // the claims map then goes to all connected players.
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
            // Sync claims to all clients
            ModMessages.sendToAll(SyncClaimsS2CPacket.fromServer(player), player.m_20194_());
        });
        context.setPacketHandled(true);
    }
}
