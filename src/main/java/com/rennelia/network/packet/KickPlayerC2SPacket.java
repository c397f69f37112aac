/*
 * Removes a member from the sender's nation when the sender's role can manage the target's role.
 * After the removal it detaches the target from the OPAC party, restores their direct claims and
 * removes them from the team. It then sends the target a message and a sync if they are online,
 * and always sends a sync to the sender.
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

/** Client → Server: kick a member from the nation. */
public class KickPlayerC2SPacket {

    private final UUID targetUUID;

    public KickPlayerC2SPacket(UUID targetUUID) {
        this.targetUUID = targetUUID;
    }

    public KickPlayerC2SPacket(FriendlyByteBuf buf) {
        // The UUID is read in the same single field that toBytes writes.
        this.targetUUID = buf.m_130259_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(targetUUID);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            // Senders outside a nation, and senders naming themselves, are ignored silently.
            if (nation == null || targetUUID.equals(player.m_20148_())) return;

            NationRole myRole = nation.getRole(player.m_20148_());
            NationRole targetRole = nation.getRole(targetUUID);
            // A null target role means the UUID is not a member; otherwise canManage decides
            // whether the sender outranks the target, and refusals are silent.
            if (targetRole == null || !myRole.canManage(targetRole)) return;

            data.removeMemberFromNation(nation.getId(), targetUUID);
            // OPAC cleanup: remove from the party and restore their direct claims
            OPACBridge.removeMemberFromParty(player.m_20194_(), targetUUID);
            OPACBridge.restorePlayerDirectClaims(player.m_20194_(), targetUUID);
            // Reset team membership
            ServerPlayer target = player.m_20194_().m_6846_().m_11259_(targetUUID);
            // The team entry is removed by the online target's m_6302_ result or, when the target
            // is offline, by the UUID as text.
            TeamManager.removeFromTeamByName(player.m_20194_(),
                    target != null ? target.m_6302_() : targetUUID.toString());

            // Offline targets get neither the message nor a sync.
            if (target != null) {
                target.m_213846_(Component.m_237113_("You have been kicked from " + nation.getName() + "!"));
                ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(target), target);
            }
            // The sender's sync is sent after the removal, so their view shows the smaller member
            // list.
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
