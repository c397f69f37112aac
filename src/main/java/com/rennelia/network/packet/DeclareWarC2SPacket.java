/*
 * Lets a leader or co-leader propose war on another nation for a start time, then warns and
 * resyncs both sides. handle checks the sender's role, that the target exists and is a different
 * nation, that the two are not already at war and that no conflict is pending. It then clamps the
 * start to at least five minutes from now and records it with proposeWar. The three private
 * helpers each walk a nation's member UUIDs and act only on members the server lookup returns
 * non-null for. syncAll takes any number of nations and sends each such member both a nation-data
 * and a nations-list sync.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.network.ModMessages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: propose war against another nation.
 * War is scheduled to begin at scheduledStartMs (server epoch ms).
 * A warning message is sent to both nations immediately.
 */
public class DeclareWarC2SPacket {

    /** Default delay between proposal and war start: 1 hour (in ms). */
    public static final long DEFAULT_DELAY_MS = 60L * 60_000L;

    /**
     * Times are shown as hour and minute only, in the server's system default zone, so players see
     * server-local time with no date.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    private final UUID targetNationId;
    /**
     * Epoch milliseconds as requested by the client; handle stores only the clamped value, never
     * this one directly.
     */
    private final long scheduledStartMs;

    public DeclareWarC2SPacket(UUID targetNationId, long scheduledStartMs) {
        this.targetNationId = targetNationId;
        this.scheduledStartMs = scheduledStartMs;
    }

    public DeclareWarC2SPacket(FriendlyByteBuf buf) {
        // Read order must match toBytes: the UUID first, then the long.
        this.targetNationId = buf.m_130259_();
        this.scheduledStartMs = buf.readLong();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(targetNationId);
        buf.writeLong(scheduledStartMs);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            var data = NationManager.getData(player);
            var myNation = data.getPlayerNation(player.m_20148_());
            if (myNation == null) return;
            var role = myNation.getRole(player.m_20148_());
            // Only LEADER and CO_LEADER pass; any other role, including none, returns silently.
            if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;
            // A declaration against the sender's own nation is ignored.
            if (myNation.getId().equals(targetNationId)) return;

            var target = data.getNation(targetNationId);
            if (target == null) return;
            if (data.areAtWar(myNation.getId(), targetNationId)) return; // already at war

            // Check no pending conflict already exists between them
            if (data.getPendingConflictBetween(myNation.getId(), targetNationId) != null) return;

            // Ensure scheduled start is at least now + 5 min (sanity check from client)
            long startMs = Math.max(scheduledStartMs, System.currentTimeMillis() + 5 * 60_000L);
            data.proposeWar(myNation.getId(), targetNationId, startMs);

            // Formatted from the clamped value, so both nations are told the time actually
            // recorded rather than the one requested.
            String timeStr = FMT.format(Instant.ofEpochMilli(startMs));

            // Warn the declaring nation
            broadcastToNation(player, myNation,
                    "§c⚔ War declared against §e" + target.getName() + "§c! War begins at §f" + timeStr + "§c.",
                    data);
            // Warn the target nation
            broadcastToNation(player, target,
                    "§c⚔ " + myNation.getName() + " §chas declared war on you! War begins at §f" + timeStr + "§c.",
                    data);

            // Only the target's members get the WAR pop-up, carrying the declaring nation's name;
            // the declaring side gets only the chat warning above.
            sendNotification(player, target, NationNotificationS2CPacket.Type.WAR, myNation.getName());
            // Syncs are sent after proposeWar, so members of both nations receive state that
            // already includes the pending conflict.
            syncAll(player, data, myNation, target);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Members with no player found for their UUID are skipped, and nothing is kept for them to
     * receive later.
     */
    private void broadcastToNation(ServerPlayer sender, Nation nation, String msg,
                                   NationsSavedData data) {
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
            if (m != null) m.m_213846_(Component.m_237113_(msg));
        }
    }

    private void sendNotification(ServerPlayer sender, Nation nation,
                                  NationNotificationS2CPacket.Type type, String name) {
        // One packet object is built once and sent to each online member.
        NationNotificationS2CPacket pkt = new NationNotificationS2CPacket(type, name);
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
            if (m != null) ModMessages.sendToPlayer(pkt, m);
        }
    }

    /**
     * Called here with both nations, so each online member of either receives the two syncs built
     * from their own point of view.
     */
    private void syncAll(ServerPlayer sender, NationsSavedData data, Nation... nations) {
        for (Nation n : nations) {
            for (UUID uid : n.getMembers().keySet()) {
                ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
                if (m != null) {
                    ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m);
                    ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(m), m);
                }
            }
        }
    }
}
