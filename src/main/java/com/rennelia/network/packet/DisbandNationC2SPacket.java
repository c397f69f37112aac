/*
 * Lets a nation's leader dissolve it; the packet carries no data. handle checks that the sender
 * holds the LEADER role, then snapshots the name, leader id and member list before anything is
 * removed. It releases forced chunks, removes the nation, the leader's OPAC party and the team,
 * and then syncs outward in three steps. Those steps are: a message and nation data to each online
 * former member, claims to all players, and a nations list to each online player.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.TeamManager;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: leader disbands their nation. */
public class DisbandNationC2SPacket {

    public DisbandNationC2SPacket() {}

    /**
     * No fields exist, so nothing is read or written; the packet's arrival is the whole request.
     */
    public DisbandNationC2SPacket(FriendlyByteBuf buf) {}
    public void toBytes(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            // Co-leaders and every other role are refused silently.
            if (nation == null || nation.getRole(player.m_20148_()) != NationRole.LEADER) return;

            String name = nation.getName();
            UUID leaderId = nation.getLeaderId();
            // The member ids are copied into a new list before disbandNation, so the notify loop
            // below still has them whatever disbanding does to the nation's own map.
            List<UUID> members = new ArrayList<>(nation.getMembers().keySet());

            // Forced chunks are released first, while the nation object still holds its claims.
            NationManager.releaseAllForcedChunks(player.m_20194_(), nation);
            data.disbandNation(nation.getId());
            // OPAC cleanup: remove the leader's party
            OPACBridge.removeParty(player.m_20194_(), leaderId);
            TeamManager.disbandTeam(player.m_20194_(), nation);

            // Notify all former members
            for (UUID uid : members) {
                ServerPlayer m = player.m_20194_().m_6846_().m_11259_(uid);
                if (m != null) {
                    m.m_213846_(Component.m_237113_("Nation " + name + " has been disbanded!"));
                    ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
                }
            }
            // Claims are sent to every player, not just former members, once the nation is gone.
            ModMessages.sendToAll(SyncClaimsS2CPacket.fromServer(player), player.m_20194_());
            // Refresh nations list for all players
            for (ServerPlayer p : player.m_20194_().m_6846_().m_11314_())
                ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(p), p);
        });
        ctx.setPacketHandled(true);
    }
}
