/*
 * Lets a non-leader member leave their own nation; the packet carries no data. Leaders are refused
 * with a message. For everyone else it removes the membership, detaches the player from the OPAC
 * party, restores their direct claims, removes them from the team, and then confirms and syncs to
 * the player alone.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.TeamManager;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: player voluntarily leaves their nation. Leaders must disband instead. */
public class LeaveNationC2SPacket {

    public LeaveNationC2SPacket() {}

    /**
     * No fields exist, so nothing is read or written.
     */
    public LeaveNationC2SPacket(FriendlyByteBuf buf) {}
    public void toBytes(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;

            NationRole role = nation.getRole(player.m_20148_());

            // Leaders cannot leave - they must disband
            if (role == NationRole.LEADER) {
                player.m_213846_(Component.m_237113_(
                        "§cAs leader, you must disband the nation instead of leaving!"));
                return;
            }

            // The name is captured before removal so the confirmation can still show it.
            String nationName = nation.getName();
            data.removeMemberFromNation(nation.getId(), player.m_20148_());
            // OPAC cleanup: remove from their party and restore direct claims
            OPACBridge.removeMemberFromParty(player.m_20194_(), player.m_20148_());
            OPACBridge.restorePlayerDirectClaims(player.m_20194_(), player.m_20148_());
            TeamManager.removeFromTeam(player.m_20194_(), player);

            player.m_213846_(Component.m_237113_("§aYou left §e" + nationName + "§a."));
            // Only the leaving player is synced; remaining members get no update from this
            // handler.
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
        });
        context.setPacketHandled(true);
    }
}
