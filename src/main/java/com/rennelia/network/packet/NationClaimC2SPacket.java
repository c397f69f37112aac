/*
 * Claims or unclaims one chunk, in the dimension the sender stands in, for the sender's nation.
 * handle checks nation membership, then the server-wide claim permission, then either the CLAIM or
 * the UNCLAIM role permission depending on the flag. The claim path refuses chunks owned by any
 * nation and enforces the nation's limit. The unclaim path needs the nation's own claim and
 * releases a forced chunk first. Both paths change the data, post a ClaimEvent on the Forge bus,
 * then sync nation data to the sender and claims to every player.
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

/** Client → Server: claim or unclaim a chunk for the sender's nation. */
public class NationClaimC2SPacket {

    private final int chunkX;
    private final int chunkZ;
    /**
     * True takes the claim path and false the unclaim path in handle.
     */
    private final boolean claim;

    public NationClaimC2SPacket(int chunkX, int chunkZ, boolean claim) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.claim  = claim;
    }

    public NationClaimC2SPacket(FriendlyByteBuf buf) {
        // Read order int, int, boolean matches toBytes.
        this.chunkX = buf.readInt();
        this.chunkZ = buf.readInt();
        this.claim  = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        buf.writeBoolean(claim);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;

            // Permissions module gates claiming for the whole server.
            if (!ModPermissions.canClaim(player)) {
                player.m_213846_(
                    Component.m_237113_(
                        "You don't have permission to claim chunks on this server."));
                return;
            }

            // Role-based permission check
            NationPermission requiredPerm = claim ? NationPermission.CLAIM : NationPermission.UNCLAIM;
            if (!nation.hasPermission(player.m_20148_(), requiredPerm)) {
                player.m_213846_(Component.m_237113_(
                        "You don't have " + requiredPerm.label() + " permission!"));
                return;
            }

            // The dimension key comes from the sender's current level, so only the chunk
            // coordinates come from the client.
            String dim = player.m_9236_().m_46472_().m_135782_().toString();

            if (claim) {
                // Ownership by any nation is checked before the limit, so an owned chunk reports
                // its owner even when the nation is also at its limit.
                Nation owner = data.getChunkOwner(dim, chunkX, chunkZ);
                if (owner != null) {
                    if (owner.getId().equals(nation.getId())) {
                        player.m_213846_(Component.m_237113_("Already claimed by your nation."));
                    } else {
                        player.m_213846_(Component.m_237113_("This chunk is claimed by " + owner.getName() + "!"));
                    }
                    return;
                }
                // Example: with maxClaims 20, a nation at 20 claims is refused and one at 19
                // claims goes through to 20.
                if (nation.totalClaims() >= nation.maxClaims()) {
                    player.m_213846_(Component.m_237113_(
                            "Claim limit reached! (" + nation.totalClaims() + "/" + nation.maxClaims() + ")"));
                    return;
                }
                nation.claimChunk(dim, chunkX, chunkZ);
                data.m_77762_();
                // The event is posted after the chunk is recorded, so listeners see the claim
                // already in the data.
                MinecraftForge.EVENT_BUS.post(
                        new ClaimEvent.Claimed(nation, dim, chunkX, chunkZ));
                player.m_213846_(Component.m_237113_("Claimed [" + chunkX + ", " + chunkZ + "] for " + nation.getName() + "!"));

            } else {
                // Only this nation's claims are checked, so a chunk owned by another nation gets
                // the same message as an unowned one.
                if (!nation.isClaimed(dim, chunkX, chunkZ)) {
                    player.m_213846_(Component.m_237113_("This chunk is not claimed by your nation."));
                    return;
                }
                // Release force if active
                if (nation.isForced(dim, chunkX, chunkZ)) {
                    // The forced chunk is released before unclaiming, while the nation still
                    // records it as claimed.
                    NationManager.releaseForcedChunk(player.m_20194_(), dim, chunkX, chunkZ);
                }
                nation.unclaimChunk(dim, chunkX, chunkZ);
                data.m_77762_();
                MinecraftForge.EVENT_BUS.post(
                        new ClaimEvent.Unclaimed(nation, dim, chunkX, chunkZ));
                player.m_213846_(Component.m_237113_("Unclaimed [" + chunkX + ", " + chunkZ + "]."));
            }

            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
            // Claims go to every player, while the nation-data sync above goes to the sender
            // alone.
            ModMessages.sendToAll(SyncClaimsS2CPacket.fromServer(player), player.m_20194_());
        });
        ctx.setPacketHandled(true);
    }
}
