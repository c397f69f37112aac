/*
 * Lets a nation's Leader choose a named colour. Only names that are keys of NationColorUtil.COLORS
 * are accepted. The handler stores the name on the nation and records the change. It then pushes
 * the colour to the scoreboard team, to OPACBridge and to every online member. Requests from any
 * other role, Co-Leader included, are dropped without a reply.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationColorUtil;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.TeamManager;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetNationColorC2SPacket {
    private final String colorName;

    public SetNationColorC2SPacket(String colorName) {
        this.colorName = colorName;
    }

    public SetNationColorC2SPacket(FriendlyByteBuf buf) {
        // The limit of 32 matches the one toBytes writes with, so both ends agree on the maximum
        // name length.
        this.colorName = buf.m_130136_(32);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(colorName, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;

            NationRole role = nation.getRole(player.m_20148_());
            // Only the Leader passes; a Co-Leader or a sender without a role returns here.
            if (role != NationRole.LEADER) return;

            // An unknown name is dropped silently, so a client with a different colour table
            // changes nothing on the server.
            if (!NationColorUtil.COLORS.containsKey(colorName)) return;

            // The nation is updated first, so TeamManager and OPACBridge both read the new colour
            // from it.
            nation.setColor(colorName);
            data.m_77762_();

            // Update scoreboard team color
            TeamManager.updateColor(player.m_20194_(), nation);

            // Sync colour to OPAC
            OPACBridge.setNationClaimsInfo(player.m_20194_(), nation);

            // Sync to all members
            for (UUID uid : nation.getMembers().keySet()) {
                ServerPlayer m = player.m_20194_().m_6846_().m_11259_(uid);
                if (m != null) ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
            }
        });
        ctx.setPacketHandled(true);
    }
}
