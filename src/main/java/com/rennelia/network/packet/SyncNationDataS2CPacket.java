/*
 * Carries one player's nation view from server to client: the nation's id, name and color, its
 * members with their roles and permission sets, and its claim totals, plus every invite that any
 * nation holds for that player. fromPlayer builds the packet from the saved nation data on the
 * server. toBytes writes it, and the buffer constructor reads it back in the same order on the
 * client. handle passes the result to the client handler on the main thread. A player with no
 * nation gets only the invite list; the nation fields are null and the claim totals are zero.
 */
package com.rennelia.network.packet;

import com.rennelia.client.ClientPacketHandler;
import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationPermission;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.compat.OPACBridge;

import java.util.ArrayList;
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

public class SyncNationDataS2CPacket {
    public final UUID nationId;
    public final String nationName;
    public final String nationColor;
    public final List<MemberData> members;
    public final List<InviteData> invites;
    public final int totalClaims;
    public final int maxClaims;

    public static class MemberData {
        public final UUID uuid;
        public final String name;
        public final NationRole role;
        /**
         * Travels as a count followed by each permission's enum ordinal, so NationPermission must
         * list its values in the same order on both sides.
         */
        public final Set<NationPermission> permissions;
        public MemberData(UUID uuid, String name, NationRole role, Set<NationPermission> permissions) {
            this.uuid=uuid; this.name=name; this.role=role; this.permissions=permissions;
        }
    }

    public static class InviteData {
        public final UUID nationId;
        public final String nationName;
        public InviteData(UUID id, String name) { this.nationId=id; this.nationName=name; }
    }

    // No nation constructor
    public SyncNationDataS2CPacket(List<InviteData> invites) {
        // Members stay null rather than empty here. toBytes never touches them in this case,
        // because it writes the nation block only when nationId is non-null.
        this.nationId=null; this.nationName=null; this.nationColor=null;
        this.members=null; this.invites=invites; this.totalClaims=0; this.maxClaims=0;
    }

    public SyncNationDataS2CPacket(UUID nationId, String nationName, String nationColor,
                                    List<MemberData> members, List<InviteData> invites,
                                    int totalClaims, int maxClaims) {
        this.nationId=nationId; this.nationName=nationName; this.nationColor=nationColor;
        this.members=members; this.invites=invites;
        this.totalClaims=totalClaims; this.maxClaims=maxClaims;
    }

    /**
     * Reads must follow toBytes exactly: the same field order and the same length caps (64, 32,
     * 16). The leading boolean says whether the nation block is present, and the invite list
     * follows in either case.
     */
    public SyncNationDataS2CPacket(FriendlyByteBuf buf) {
        boolean has = buf.readBoolean();
        if (has) {
            nationId    = buf.m_130259_();
            nationName  = buf.m_130136_(64);
            nationColor = buf.m_130136_(32);
            int mc = buf.m_130242_();
            members = new ArrayList<>();
            for (int i = 0; i < mc; i++) {
                UUID uuid = buf.m_130259_(); String name = buf.m_130136_(32);
                // The role is sent by its enum name, so the name written by the sender must exist
                // in this side's NationRole for valueOf to succeed.
                NationRole role = NationRole.valueOf(buf.m_130136_(16));
                int pc = buf.m_130242_();
                Set<NationPermission> perms = new HashSet<>();
                for (int p = 0; p < pc; p++) {
                    // The ordinal is read before it is used as an index. An ordinal outside
                    // NationPermission's range is therefore skipped without leaving the remaining
                    // fields misaligned.
                    try { perms.add(NationPermission.values()[buf.m_130242_()]); }
                    catch (Exception ignored) { }
                }
                members.add(new MemberData(uuid, name, role, perms));
            }
            totalClaims = buf.m_130242_();
            maxClaims   = buf.m_130242_();
        } else {
            nationId=null; nationName=null; nationColor=null;
            members=null; totalClaims=0; maxClaims=0;
        }
        // Invites are read whether or not the nation block was present.
        int ic = buf.m_130242_();
        invites = new ArrayList<>();
        for (int i=0;i<ic;i++) invites.add(new InviteData(buf.m_130259_(), buf.m_130136_(64)));
    }

    public void toBytes(FriendlyByteBuf buf) {
        // The flag depends on nationId alone. Whenever the id is non-null, members must be
        // non-null too, since its size is written next.
        buf.writeBoolean(nationId != null);
        if (nationId != null) {
            buf.m_130077_(nationId);
            buf.m_130072_(nationName, 64);
            buf.m_130072_(nationColor, 32);
            buf.m_130130_(members.size());
            for (MemberData m : members) {
                buf.m_130077_(m.uuid);
                buf.m_130072_(m.name, 32);
                buf.m_130072_(m.role.name(), 16);
                buf.m_130130_(m.permissions.size());
                for (NationPermission p : m.permissions) buf.m_130130_(p.ordinal());
            }
            buf.m_130130_(totalClaims);
            buf.m_130130_(maxClaims);
        }
        // always write invites
        buf.m_130130_(invites.size());
        for (InviteData inv : invites) {
            buf.m_130077_(inv.nationId);
            buf.m_130072_(inv.nationName, 64);
        }
    }

    /**
     * enqueueWork defers the work to the main thread, and unsafeRunWhenOn runs the handler only on
     * the client dist. The packet is marked handled straight away, before the queued work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.handleNationSync(this)));
        ctx.setPacketHandled(true);
    }

    /**
     * Every nation is scanned for an invite to this player before checking membership, so a player
     * who already has a nation still receives their invites.
     */
    public static SyncNationDataS2CPacket fromPlayer(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.m_20148_());

        // Always collect invites for this player
        List<InviteData> invites = new ArrayList<>();
        for (Nation n : data.getAllNations()) {
            if (n.isInvited(player.m_20148_()))
                invites.add(new InviteData(n.getId(), n.getName()));
        }

        // With no nation, the invite-only constructor is used and members, name, color and claim
        // totals are left unset.
        if (nation == null) {
            return new SyncNationDataS2CPacket(invites);
        }

        List<MemberData> members = new ArrayList<>();
        for (Map.Entry<UUID, NationRole> e : nation.getMembers().entrySet()) {
            // If the lookup for a member's UUID returns null, the name falls back to the first
            // eight characters of the UUID plus "...". For example, 1a2b3c4d-0000-... becomes
            // "1a2b3c4d...".
            ServerPlayer op = player.m_20194_().m_6846_().m_11259_(e.getKey());
            String name = op != null ? op.m_7755_().getString()
                : e.getKey().toString().substring(0,8)+"...";
            members.add(new MemberData(e.getKey(), name, e.getValue(), nation.getPermissions(e.getKey())));
        }

        // Use OPAC live count if available
        int claimCount = OPACBridge.getClaimCount(
            player.m_20194_(), nation.getLeaderId());
        int claimLimit = OPACBridge.getClaimLimit(
            player.m_20194_(), nation.getLeaderId());
        // A negative count from OPACBridge means no live value. In that case both count and limit
        // come from the nation's own totals, so a count of -1 also discards whatever limit the
        // bridge returned.
        if (claimCount < 0) { claimCount = nation.totalClaims(); claimLimit = nation.maxClaims(); }

        return new SyncNationDataS2CPacket(nation.getId(), nation.getName(), nation.getColor(),
            members, invites, claimCount, claimLimit);
    }
}
