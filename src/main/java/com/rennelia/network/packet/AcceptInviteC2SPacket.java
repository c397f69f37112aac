/*
 * Handles a player's answer to a nation invite on the server. The handler first checks that the
 * invite still exists. On acceptance it joins the player to the nation and mirrors the membership
 * into the party bridge and the team system; on decline it drops the invite. Every path past the
 * nation and invite check ends by resyncing the sender's nation view.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.TeamManager;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AcceptInviteC2SPacket {
    private final UUID nationId;
    private final boolean accept;

    public AcceptInviteC2SPacket(UUID nationId, boolean accept) { this.nationId = nationId; this.accept = accept; }
    /**
     * Fields are read in the same order toBytes writes them: the nation id first, then the accept
     * flag.
     */
    public AcceptInviteC2SPacket(FriendlyByteBuf buf) { this.nationId = buf.m_130259_(); this.accept = buf.readBoolean(); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130077_(nationId); buf.writeBoolean(accept); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued onto the server thread because it reads and changes shared nation
        // data and player state.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getNation(nationId);
            // A missing nation or a withdrawn invite still triggers a resync, so a client showing
            // a stale invite is refreshed instead of left waiting.
            if (nation == null || !nation.isInvited(player.m_20148_())) {
                ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player); return;
            }
            if (accept) {
                // Joining a second nation is refused, but the invite is still removed so it does
                // not linger.
                if (data.getPlayerNation(player.m_20148_()) != null) {
                    player.m_213846_(Component.m_237113_("You are already in a nation!"));
                    nation.removeInvite(player.m_20148_()); data.m_77762_();
                } else {
                    // Membership is written to the nation data first. It is then copied to the
                    // party bridge with the MEMBER role, the player's own direct claims are
                    // blocked, and the player is added to the nation's team.
                    data.addMemberToNation(nationId, player.m_20148_());
                    OPACBridge.addMemberToParty(context.getSender().m_20194_(), nation.getLeaderId(), player.m_20148_(), player.m_7755_().getString(), NationRole.MEMBER);
                    OPACBridge.blockPlayerDirectClaims(context.getSender().m_20194_(), player.m_20148_());
                    TeamManager.addToTeam(context.getSender().m_20194_(), nation, player);
                    player.m_213846_(Component.m_237113_("Welcome to " + nation.getName() + "!"));
                    for (UUID uid : nation.getMembers().keySet()) {
                        ServerPlayer m = context.getSender().m_20194_().m_6846_().m_11259_(uid);
                        // Other online members get a chat message and a resync. The joiner is
                        // skipped here because the sync at the end of the handler covers them.
                        if (m != null && !m.m_20148_().equals(player.m_20148_())) {
                            m.m_213846_(Component.m_237113_(player.m_7755_().getString() + " joined your nation!"));
                            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
                        }
                    }
                }
            } else {
                nation.removeInvite(player.m_20148_());
                data.m_77762_();
            }
            // Runs after acceptance, after a refused join and after a decline alike.
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
        });
        context.setPacketHandled(true);
    }
}
