/*
 * Sends the client one row for every nation on the server: id, name, color, member count, the
 * viewer's relation to that nation as an enum ordinal, and the scheduled start of a proposed war.
 * fromServer builds the rows from the saved nation data, relative to the requesting player's own
 * nation. toBytes and the buffer constructor serialize the rows in matching order, and handle
 * passes the list to the client handler on the main thread.
 */
package com.rennelia.network.packet;

import com.rennelia.client.ClientPacketHandler;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.common.nation.WarConflict;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: server sends list of all nations.
 */
public class SyncNationsListS2CPacket {

    public static class NationEntry {
        public final UUID id;
        public final String name;
        public final String color;
        public final int memberCount;
        /**
         * The ordinal only names the same Relation on both sides if the enum order matches.
         */
        public final int relationOrdinal; // Relation enum ordinal vs viewer's nation
        public final long warStartMs; // 0 if not proposed

        public NationEntry(UUID id, String name, String color, int memberCount,
                           int relationOrdinal, long warStartMs) {
            this.id = id; this.name = name; this.color = color;
            this.memberCount = memberCount; this.relationOrdinal = relationOrdinal;
            this.warStartMs = warStartMs;
        }
    }

    public final List<NationEntry> nations;

    public SyncNationsListS2CPacket(List<NationEntry> nations) {
        this.nations = nations;
    }

    /**
     * The count prefix sizes the list, and each row is read in toBytes' order. warStartMs is the
     * only field read with readLong.
     */
    public SyncNationsListS2CPacket(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        nations = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.m_130259_();
            String nm = buf.m_130136_(64);
            String co = buf.m_130136_(32);
            int mc = buf.m_130242_();
            int rel = buf.m_130242_();
            long warMs = buf.readLong();
            nations.add(new NationEntry(id, nm, co, mc, rel, warMs));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(nations.size());
        for (NationEntry e : nations) {
            buf.m_130077_(e.id);
            buf.m_130072_(e.name, 64);
            buf.m_130072_(e.color, 32);
            buf.m_130130_(e.memberCount);
            buf.m_130130_(e.relationOrdinal);
            buf.writeLong(e.warStartMs);
        }
    }

    /**
     * The handler runs queued on the main thread and only on the client dist; the packet is marked
     * handled before that work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.handleNationsListSync(this)));
        ctx.setPacketHandled(true);
    }

    public static SyncNationsListS2CPacket fromServer(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation myNation = data.getPlayerNation(player.m_20148_());
        List<NationEntry> list = new ArrayList<>();
        // The viewer's own nation gets a row too.
        for (Nation n : data.getAllNations()) {
            // These defaults stand when the viewer has no nation or the row is their own nation:
            // the NEUTRAL ordinal and a start of 0.
            int rel = NationsSavedData.Relation.NEUTRAL.ordinal();
            long warStartMs = 0;
            if (myNation != null && !myNation.getId().equals(n.getId())) {
                NationsSavedData.Relation r = data.getRelation(myNation.getId(), n.getId());
                rel = r.ordinal();
                // A start time is looked up only for the two proposed-war relations. If no pending
                // conflict is found, it stays 0, the same value as for any other relation.
                if (r == NationsSavedData.Relation.WAR_PROPOSED_SENT
                        || r == NationsSavedData.Relation.WAR_PROPOSED_INCOMING) {
                    WarConflict c = data.getPendingConflictBetween(myNation.getId(), n.getId());
                    if (c != null) warStartMs = c.scheduledStartMs;
                }
            }
            // The member count is the size of the members map at the moment the packet is built.
            list.add(new NationEntry(n.getId(), n.getName(), n.getColor(),
                n.getMembers().size(), rel, warStartMs));
        }
        return new SyncNationsListS2CPacket(list);
    }
}
