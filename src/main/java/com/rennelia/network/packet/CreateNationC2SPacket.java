/*
 * Carries a requested nation name from client to server and, inside the queued server work,
 * creates a nation led by the sender after a chain of checks. The checks run in order: permission,
 * existing membership, the configured nation cap, name length, then name uniqueness. Each failed
 * check returns early, some with a message and some silently. On success the nation is stored, the
 * leader's OPAC party and claims info are set, the sender joins the team, and a fresh nation-data
 * sync is sent back to the sender.
 */
package com.rennelia.network.packet;

import com.rennelia.RenneLiaConfig;
import com.rennelia.common.ModPermissions;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.TeamManager;
import com.rennelia.compat.OPACBridge;
import com.rennelia.network.ModMessages;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: request to create a new nation with the given name. */
public class CreateNationC2SPacket {

    private final String nationName;

    public CreateNationC2SPacket(String nationName) {
        this.nationName = nationName;
    }

    public CreateNationC2SPacket(FriendlyByteBuf buf) {
        // The limit of 64 here must equal the one in toBytes, or a name the client writes could be
        // rejected on read.
        this.nationName = buf.m_130136_(64);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(nationName, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Every check and state change runs inside the queued work that Forge hands to the main
        // server thread, not on the network thread that calls handle.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            if (!ModPermissions.canCreateNation(player)) {
                player.m_213846_(Component.m_237113_("You don't have permission to create a nation on this server."));
                return;
            }

            NationsSavedData data = NationManager.getData(player);

            // Enforce one nation per player
            if (data.getPlayerNation(player.m_20148_()) != null) return;

            // Enforce server-wide nation cap (0 = unlimited)
            int maxNations = RenneLiaConfig.MAX_NATIONS.get();
            // Example: with MAX_NATIONS at 10 and 10 nations stored, creation is refused; at 10
            // nations with the limit 0 the first clause is false and creation continues.
            if (maxNations > 0 && data.getAllNations().size() >= maxNations) {
                player.m_213846_(Component.m_237113_(
                        "This server has reached its limit of " + maxNations + " nations."));
                return;
            }

            String trimmed = nationName.trim();
            // The trimmed name is what gets checked and stored; one that is blank or longer than
            // 32 characters after trimming is dropped with no message, even though up to 64 can
            // arrive.
            if (trimmed.isEmpty() || trimmed.length() > 32) return;

            if (data.isNationNameTaken(trimmed)) {
                player.m_213846_(Component.m_237113_("That nation name is already taken!"));
                return;
            }

            // Creation happens only after every check has passed, and it uses the same trimmed
            // string the name-taken test used.
            Nation nation = data.createNation(trimmed, player.m_20148_());
            data.m_77762_();

            // OPAC: ensure leader has a party and set the nation's claims info
            OPACBridge.ensurePartyForLeader(player);
            // Claims info and team membership both take the nation just returned by createNation,
            // so they must follow it.
            OPACBridge.setNationClaimsInfo(player.m_20194_(), nation);
            TeamManager.addToTeam(player.m_20194_(), nation, player);

            player.m_213846_(Component.m_237113_("Successfully created nation: " + trimmed));
            ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(player), player);
        });
        // The packet is marked handled at once, while the queued work may still be waiting to run.
        ctx.setPacketHandled(true);
    }
}
