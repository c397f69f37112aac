/*
 * Requests a role change for another member of the sender's nation. The role travels as its enum
 * name, written with a 16-character limit. The handler runs three canManage checks, stores the new
 * role and records the change. It then mirrors the rank through OPACBridge under the nation's
 * leader id and resends nation data to the online members.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetRoleC2SPacket {
    private final UUID targetUUID;
    private final NationRole newRole;

    public SetRoleC2SPacket(UUID targetUUID, NationRole newRole) {
        this.targetUUID = targetUUID;
        this.newRole    = newRole;
    }

    public SetRoleC2SPacket(FriendlyByteBuf buf) {
        this.targetUUID = buf.m_130259_();
        // valueOf throws IllegalArgumentException for a name that is not a NationRole constant, so
        // a bad string fails during decoding.
        this.newRole    = NationRole.valueOf(buf.m_130136_(16));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(targetUUID);
        buf.m_130072_(newRole.name(), 16);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;
            // Requests that target the sender are dropped, so no one can change their own role
            // through this packet.
            if (targetUUID.equals(player.m_20148_())) return;

            NationRole myRole     = nation.getRole(player.m_20148_());
            NationRole targetRole = nation.getRole(targetUUID);
            // A null target role means the UUID is not a member of the sender's nation.
            if (targetRole == null) return;

            if (!myRole.canManage(targetRole)) return;  // sender must outrank the target
            if (newRole == NationRole.LEADER) return;   // cannot make anyone Leader
            if (!myRole.canManage(newRole)) return;     // sender must outrank the new role

            // Because LEADER is refused above, leadership never moves through this packet. The new
            // role is always one the sender outranks.
            nation.setRole(targetUUID, newRole);
            data.m_77762_();

            // Sync rank to OPAC
            OPACBridge.updateMemberRank(player.m_20194_(), nation.getLeaderId(), targetUUID, newRole);

            // All online members get the refresh, not just the target, so everyone's member list
            // shows the new rank.
            for (UUID memberUUID : nation.getMembers().keySet()) {
                ServerPlayer m = player.m_20194_().m_6846_().m_11259_(memberUUID);
                if (m != null) ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
            }
        });
        ctx.setPacketHandled(true);
    }
}
