/*
 * Signals that the sender's nation surrenders; the packet carries no payload. The handler checks
 * for a Leader or Co-Leader, then collects the nations on both sides of the nation's active
 * conflicts and calls surrender. Only when surrender reports that the war ended does it message,
 * notify and resync the online members of every collected nation.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.WarConflict;
import com.rennelia.network.ModMessages;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent when a Leader or Co-Leader surrenders.
 * If the surrender ends the war, every nation on either side of the
 * nation's active conflicts is notified.
 */
public class SurrenderC2SPacket {
 
    public SurrenderC2SPacket() {}
 
    /**
     * Nothing is read or written, so the two constructors and toBytes have no field order to keep
     * in step.
     */
    public SurrenderC2SPacket(FriendlyByteBuf buf) {}
 
    public void toBytes(FriendlyByteBuf buf) {}
 
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
            {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;

                NationsSavedData data = NationManager.getData(player);
                Nation myNation = data.getPlayerNation(player.m_20148_());
                if (myNation == null) return;

                NationRole role = myNation.getRole(player.m_20148_());
                if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;

                // Collect all nations in active conflicts involving this nation (as aggressor OR defender)
                Set<UUID> allInvolvedNations = new HashSet<>();
                // The set is filled before surrender is called, so it reflects the conflicts as
                // they stood. Because it is a HashSet, a nation that appears in several conflicts
                // is messaged only once.
                for (WarConflict c : data.getConflictsInvolving(myNation.getId())) {
                    // Conflicts that are not active contribute no nations.
                    if (!c.active) continue;
                    allInvolvedNations.addAll(c.aggressorSide);
                    allInvolvedNations.addAll(c.defenderSide);
                }

                boolean warEnded = data.surrender(myNation.getId());
                // When surrender returns false, nothing at all is sent, not even a message to the
                // sender.
                if (!warEnded) return;

                // Broadcast to all involved nations
                for (UUID nid : allInvolvedNations) {
                    Nation n = data.getNation(nid);
                    // An id with no matching nation in the data is skipped.
                    if (n == null) continue;
                    // If nation A surrenders, A's members read the first-person text, and every
                    // other collected nation reads A's name with the surrender notice.
                    String msg = nid.equals(myNation.getId())
                        ? "§aYou surrendered. The war has ended."
                        : "§e" + myNation.getName() + " §asurrendered! The war has ended.";
                    for (UUID uid : n.getMembers().keySet()) {
                        ServerPlayer m = player.m_20194_().m_6846_().m_11259_(uid);
                        if (m != null) {
                            m.m_213846_(Component.m_237113_(msg));
                            // PEACE notification for the other nations' members
                            if (!nid.equals(myNation.getId())) {
                                // The surrendering nation's own members get the chat text but no
                                // PEACE notification.
                                ModMessages.sendToPlayer(new NationNotificationS2CPacket(NationNotificationS2CPacket.Type.PEACE, myNation.getName()), m);
                            }
                            // Every online member of a collected nation, the surrendering side
                            // included, gets both nation data and the nations list.
                            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
                            ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(m), m);
                        }
                    }
                }
            });
        ctx.setPacketHandled(true);
    }
}
