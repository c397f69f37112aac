/*
 * Lets a member ranked officer or higher invite an online player, named by the client, to their
 * nation. handle checks the sender's nation and role, finds the target among online players, and
 * rejects self-invites, targets already in a nation and repeat invites. It then records the invite
 * on the nation and sends nation-data syncs to both the target and the inviter. Joining is not
 * performed here; the invite only becomes part of the synced state.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.network.ModMessages;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: leader/officer invites a player (by name) to their nation. */
public class InvitePlayerC2SPacket {

    private final String targetName;

    public InvitePlayerC2SPacket(String targetName) {
        this.targetName = targetName;
    }

    public InvitePlayerC2SPacket(FriendlyByteBuf buf) {
        // The limit of 32 must match the one in toBytes.
        this.targetName = buf.m_130136_(32);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(targetName, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            NationsSavedData data = NationManager.getData(player);
            Nation nation = data.getPlayerNation(player.m_20148_());
            if (nation == null) return;

            NationRole role = nation.getRole(player.m_20148_());
            // Leaders, co-leaders and officers may invite.
            if (role != NationRole.LEADER && role != NationRole.CO_LEADER && role != NationRole.OFFICER) {
                player.m_213846_(Component.m_237113_("§cYou don't have permission to invite players!"));
                return;
            }

            // The name is used exactly as sent, without trimming; a null result is reported as the
            // player not being online.
            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(targetName);
            if (target == null) {
                player.m_213846_(Component.m_237113_("§cPlayer §e" + targetName + "§c is not online!"));
                return;
            }

            // Inviting oneself is dropped with no message.
            if (target.m_20148_().equals(player.m_20148_())) return;

            // A target in any nation, including the inviter's own, is refused.
            if (data.getPlayerNation(target.m_20148_()) != null) {
                player.m_213846_(Component.m_237113_("§cThat player is already in a nation!"));
                return;
            }

            // Repeat invites are refused, so a player appears at most once in the nation's invites
            // through this path.
            if (nation.isInvited(target.m_20148_())) {
                player.m_213846_(Component.m_237113_("§cThat player is already invited!"));
                return;
            }

            nation.addInvite(target.m_20148_());
            data.m_77762_();

            // Both messages show the name as the client typed it, not the target's own stored
            // name.
            player.m_213846_(Component.m_237113_("§aInvited §e" + targetName + "§a to your nation!"));
            target.m_213846_(Component.m_237113_(
                    "§eYou have been invited to join §b" + nation.getName() + "§e! Open the Nations GUI (N) to accept."));

            // Update the invited player's data so their GUI shows the invite
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(target), target);
            // Update the inviter's GUI
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
        });
        context.setPacketHandled(true);
    }
}
