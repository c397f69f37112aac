/*
 * Carries a request to grant or revoke one permission for one member of the sender's nation. The
 * permission travels as its enum ordinal, so the client and the server must declare
 * NationPermission constants in the same order. The handler checks the roles of the sender and the
 * target, then changes the permission on the nation and records the change on the saved data. It
 * then resends nation data to every online member of the nation.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationPermission;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.network.ModMessages;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Grant or revoke a specific permission for a member.
 * Only a Leader or Co-Leader may send it, and the permissions of
 * Leaders and Co-Leaders cannot be changed.
 */
public class SetMemberPermissionC2SPacket {
    private final UUID memberUUID;
    private final NationPermission permission;
    private final boolean grant; // true = grant, false = revoke

    public SetMemberPermissionC2SPacket(UUID memberUUID, NationPermission permission, boolean grant) {
        this.memberUUID = memberUUID;
        this.permission = permission;
        this.grant      = grant;
    }

    public SetMemberPermissionC2SPacket(FriendlyByteBuf buf) {
        this.memberUUID = buf.m_130259_();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException during
        // decoding, before handle ever runs.
        this.permission = NationPermission.values()[buf.m_130242_()];
        this.grant      = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(memberUUID);
        buf.m_130130_(permission.ordinal());
        buf.writeBoolean(grant);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;

            NationRole myRole = nation.getRole(player.m_20148_());
            // Members below Co-Leader are ignored. A null role for the sender also fails both
            // comparisons.
            if (myRole != NationRole.LEADER && myRole != NationRole.CO_LEADER) return;

            NationRole targetRole = nation.getRole(memberUUID);
            // A null role means the UUID does not belong to the sender's nation, so nothing is
            // changed.
            if (targetRole == null) return;

            // Cannot modify permissions of Leader or Co-Leader
            if (targetRole == NationRole.LEADER || targetRole == NationRole.CO_LEADER) return;

            // A Co-Leader may only modify roles it can manage
            if (myRole == NationRole.CO_LEADER && !myRole.canManage(targetRole)) return;

            // Past the checks above, the target is neither Leader nor Co-Leader. A Leader may
            // therefore change any remaining member, and a Co-Leader only the roles canManage
            // allows.
            if (grant) nation.grantPermission(memberUUID, permission);
            else       nation.revokePermission(memberUUID, permission);

            // The change is recorded on the saved data before syncing, so the packets built below
            // already see the new permission.
            data.m_77762_();

            // Sync all nation members
            for (UUID uid : nation.getMembers().keySet()) {
                ServerPlayer m = player.m_20194_().m_6846_().m_11259_(uid);
                // Only nation data is resent here; unlike war responses, the nations list is not
                // pushed.
                if (m != null) ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
            }
        });
        ctx.setPacketHandled(true);
    }
}
