/*
 * Carries a defending nation's answer to a pending war proposal from the client to the server. The
 * handler first checks that the sender is a Leader or Co-Leader of a nation. It then accepts or
 * declines the proposal through the nation saved data. The buffer constructor reads the fields in
 * the order toBytes writes them: the aggressor UUID, then the accept flag. The private helpers
 * then message the online members of both nations and resend nation data and the nations list to
 * them.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.WarConflict;
import com.rennelia.network.ModMessages;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RespondWarC2SPacket {
    private final UUID aggressorNationId;
    private final boolean accept;

    public RespondWarC2SPacket(UUID aggressorNationId, boolean accept) {
        this.aggressorNationId = aggressorNationId;
        this.accept = accept;
    }

    public RespondWarC2SPacket(FriendlyByteBuf buf) {
        this.aggressorNationId = buf.m_130259_();
        this.accept = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(aggressorNationId);
        buf.writeBoolean(accept);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The body runs on the server thread through enqueueWork. Each failed check simply
        // returns, so a rejected request gets no reply and triggers no sync.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation myNation = data.getPlayerNation(player.m_20148_());
            if (myNation == null) return;

            NationRole role = myNation.getRole(player.m_20148_());
            // A member below Co-Leader cannot answer. A null role fails both comparisons, so it is
            // rejected as well.
            if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;

            Nation aggressor = data.getNation(aggressorNationId);
            if (aggressor == null) return;

            if (accept) {
                WarConflict c = data.acceptWar(aggressorNationId, myNation.getId());
                // A null conflict from acceptWar ends the handler before any message, notification
                // or sync is sent.
                if (c == null) return;
                broadcastToNation(player, myNation, "§cYou accepted war with §e" + aggressor.getName() + "§c. War begins when both sides have a player online.", data);
                broadcastToNation(player, aggressor, "§e" + myNation.getName() + " §caccepted the war. War begins when both sides have a player online.", data);
                sendNotification(player, aggressor, NationNotificationS2CPacket.Type.WAR, myNation.getName());
            } else {
                // When declineWar returns false, only the sender gets the error text, but the sync
                // below still runs for both nations.
                if (data.declineWar(aggressorNationId, myNation.getId())) {
                    broadcastToNation(player, myNation, "§aYou declined the war proposal from §e" + aggressor.getName() + "§a.", data);
                    broadcastToNation(player, aggressor, "§e" + myNation.getName() + " §adeclined your war proposal.", data);
                } else {
                    player.m_213846_(Component.m_237113_("§cThis war is already scheduled and cannot be declined."));
                }
            }
            // Reached after a successful accept or after any decline attempt, so both nations'
            // online members get fresh data either way.
            syncAll(player, data, myNation, aggressor);
        });
        ctx.setPacketHandled(true);
    }

    private void broadcastToNation(ServerPlayer sender, Nation nation, String msg, NationsSavedData data) {
        for (UUID uid : nation.getMembers().keySet()) {
            // Each member UUID is looked up in the server's player list, and members who are not
            // online are skipped.
            ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
            if (m != null) m.m_213846_(Component.m_237113_(msg));
        }
    }

    private void sendNotification(ServerPlayer sender, Nation nation,
                                  NationNotificationS2CPacket.Type type, String name) {
        NationNotificationS2CPacket pkt = new NationNotificationS2CPacket(type, name);
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
            if (m != null) ModMessages.sendToPlayer(pkt, m);
        }
    }

    /**
     * The varargs parameter lets the handler pass both nations in one call. Each online member
     * gets two packets, nation data and the nations list, and both are built for that recipient.
     */
    private void syncAll(ServerPlayer sender, NationsSavedData data, Nation... nations) {
        for (Nation n : nations)
            for (UUID uid : n.getMembers().keySet()) {
                ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
                if (m != null) {
                    ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
                    ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(m), m);
                }
            }
    }
}
