/*
 * Ships the claimed and force-loaded chunks of nations to the client. fromServer builds one entry
 * for each nation with at least one claim. toBytes writes a count, then each entry's id, name,
 * colour and two dimension-keyed sets of longs. The buffer constructor reads these back in exactly
 * the same order. handle passes the decoded packet to ClientPacketHandler only on the client dist.
 */
package com.rennelia.network.packet;

import com.rennelia.client.ClientPacketHandler;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationsSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends the claimed and force-loaded chunks of every nation with claims to the client.
 */
public class SyncClaimsS2CPacket {

    /** Claim data for one nation, keyed by dimension. */
    public static class NationClaimEntry {
        public final UUID nationId;
        public final String nationName;
        public final String color;
        /**
         * Keys are dimension strings, written with a 128-character limit. Each value is a set of
         * longs sent as raw 8-byte values.
         */
        public final Map<String, Set<Long>> claims;
        public final Map<String, Set<Long>> forcedChunks;

        public NationClaimEntry(UUID id, String nationName, String color,
                                 Map<String, Set<Long>> claims,
                                 Map<String, Set<Long>> forced) {
            this.nationId     = id;
            this.nationName   = nationName;
            this.color        = color;
            this.claims       = claims;
            // The maps are kept as given; this constructor makes no copy of them.
            this.forcedChunks = forced;
        }
    }

    public final List<NationClaimEntry> entries;

    public SyncClaimsS2CPacket(List<NationClaimEntry> entries) {
        this.entries = entries;
    }

    public SyncClaimsS2CPacket(FriendlyByteBuf buf) {
        // The count decides how many entries follow. With two nations it is 2, and the loop reads
        // two entries, each with two map sections.
        int count    = buf.m_130242_();
        this.entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id       = buf.m_130259_();
            // The limits 64 and 32 must match the ones toBytes writes with, or the stream would be
            // read out of step.
            String natName = buf.m_130136_(64);
            String color  = buf.m_130136_(32);
            var claims    = readLongSets(buf);
            var forced    = readLongSets(buf);
            entries.add(new NationClaimEntry(id, natName, color, claims, forced));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entries.size());
        for (NationClaimEntry e : entries) {
            buf.m_130077_(e.nationId);
            buf.m_130072_(e.nationName, 64);
            buf.m_130072_(e.color, 32);
            writeLongSets(buf, e.claims);
            writeLongSets(buf, e.forcedChunks);
        }
    }

    /**
     * Layout for a map with one dimension key holding two values: the size 1, the key, the count
     * 2, then the two longs.
     */
    private static void writeLongSets(FriendlyByteBuf buf, Map<String, Set<Long>> map) {
        buf.m_130130_(map.size());
        for (var e : map.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            buf.m_130130_(e.getValue().size());
            for (long v : e.getValue()) buf.writeLong(v);
        }
    }

    /**
     * Mirrors writeLongSets field for field and rebuilds a fresh HashMap and HashSets, so the
     * client holds its own collections. Set order on the wire does not matter.
     */
    private static Map<String, Set<Long>> readLongSets(FriendlyByteBuf buf) {
        int dims = buf.m_130242_();
        var map  = new HashMap<String, Set<Long>>();
        for (int d = 0; d < dims; d++) {
            String dim    = buf.m_130136_(128);
            int n         = buf.m_130242_();
            var set       = new HashSet<Long>();
            for (int c = 0; c < n; c++) set.add(buf.readLong());
            map.put(dim, set);
        }
        return map;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.handleClaimsSync(this)
            )
        );
        ctx.setPacketHandled(true);
    }

    /** Build from server saved data — call on the server side. */
    public static SyncClaimsS2CPacket fromServer(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        List<NationClaimEntry> list = new ArrayList<>();
        for (Nation n : data.getAllNations()) {
            // A nation whose claim total is zero is left out entirely rather than being sent with
            // empty maps.
            if (n.totalClaims() > 0)
                list.add(new NationClaimEntry(n.getId(), n.getName(), n.getColor(),
                    n.getClaims(), n.getForcedChunks()));
        }
        // The list covers every nation that has claims, not just the recipient's nation.
        return new SyncClaimsS2CPacket(list);
    }
}
