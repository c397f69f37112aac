/*
 * Defines the messages that client and server exchange as records. Each message pairs a Type
 * identifier under the "rennelia" namespace with a StreamCodec that writes its fields to a
 * FriendlyByteBuf and reads them back in exactly the same order. Enums travel as varint ordinals,
 * strings carry fixed maximum lengths, and collections are sent as a varint count followed by
 * their elements. Both sides must therefore share the same enum constant order and the same
 * limits. The private helpers id, codec and unit build the identifier and codec of every payload
 * record, and writeLongSets and readLongSets hold the one map-of-long-sets layout that SyncClaims
 * uses.
 */
package com.rennelia.net;

import com.rennelia.nation.NationPermission;
import com.rennelia.nation.NationRole;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * All custom payloads (client ↔ server) in one place. Each payload is a
 * self-describing record with its own {@link CustomPacketPayload.Type} and {@link StreamCodec}.
 */
public final class Payloads {

    /**
     * Holds only static members and nested records, so it is never instantiated.
     */
    private Payloads() {}

    /**
     * All payloads share the "rennelia" namespace, so each path here must be unique.
     * ResourceLocation rejects paths with invalid characters when the class initialises.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("rennelia", path));
    }

    /**
     * Pairs an encoder with the decoder that must read the same fields, in the same order and with
     * the same length limits; a mismatch shifts every later field. The generic T lets each
     * record's lambdas reach its fields without casts.
     */
    private static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(
            StreamEncoder<FriendlyByteBuf, T> encoder,
            StreamDecoder<FriendlyByteBuf, T> decoder) {
        return StreamCodec.of(encoder, decoder);
    }

    private static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> unit(T value) {
        // The resulting codec writes no bytes, and every decode yields this same instance, which
        // suits records with no components; the message carries meaning through its Type alone.
        return StreamCodec.unit(value);
    }

    // ---- client → server ----

    public record CreateNation(String name) implements CustomPacketPayload {
        /**
         * The name is a UTF string capped at 64 characters. Encoding a longer name fails and the
         * reader rejects a longer one, so the cap in both lambdas must stay equal.
         */
        public static final Type<CreateNation> TYPE = id("create_nation");
        public static final StreamCodec<FriendlyByteBuf, CreateNation> CODEC = codec(
                (buf, p) -> buf.writeUtf(p.name, 64),
                buf -> new CreateNation(buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // Returns the shared constant, so every instance of a record reports the same Type.
            return TYPE;
        }
    }

    public record InvitePlayer(String playerName) implements CustomPacketPayload {
        /**
         * Identifies the player by name as text capped at 32 characters, whereas KickPlayer sends
         * a UUID.
         */
        public static final Type<InvitePlayer> TYPE = id("invite_player");
        public static final StreamCodec<FriendlyByteBuf, InvitePlayer> CODEC = codec(
                (buf, p) -> buf.writeUtf(p.playerName, 32),
                buf -> new InvitePlayer(buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record KickPlayer(UUID target) implements CustomPacketPayload {
        /**
         * A UUID is written as its two 64-bit halves, 16 bytes in all.
         */
        public static final Type<KickPlayer> TYPE = id("kick_player");
        public static final StreamCodec<FriendlyByteBuf, KickPlayer> CODEC = codec(
                (buf, p) -> buf.writeUUID(p.target),
                buf -> new KickPlayer(buf.readUUID()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetRole(UUID target, NationRole role) implements CustomPacketPayload {
        public static final Type<SetRole> TYPE = id("set_role");
        public static final StreamCodec<FriendlyByteBuf, SetRole> CODEC = codec(
                (buf, p) -> {
                    buf.writeUUID(p.target);
                    // The role travels as its enum ordinal, so client and server need NationRole
                    // constants in the same order; inserting or reordering a constant changes
                    // which role an existing number means.
                    buf.writeVarInt(p.role.ordinal());
                },
                buf -> new SetRole(buf.readUUID(), NationRole.values()[buf.readVarInt()]));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record LeaveNation() implements CustomPacketPayload {
        public static final Type<LeaveNation> TYPE = id("leave_nation");
        /**
         * A record without components equals every other instance of its class, so any new
         * LeaveNation() matches the value the unit codec holds.
         */
        public static final StreamCodec<FriendlyByteBuf, LeaveNation> CODEC = unit(new LeaveNation());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record DisbandNation() implements CustomPacketPayload {
        public static final Type<DisbandNation> TYPE = id("disband_nation");
        public static final StreamCodec<FriendlyByteBuf, DisbandNation> CODEC = unit(new DisbandNation());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record AcceptInvite(UUID nationId, boolean accept) implements CustomPacketPayload {
        public static final Type<AcceptInvite> TYPE = id("accept_invite");
        public static final StreamCodec<FriendlyByteBuf, AcceptInvite> CODEC = codec(
                (buf, p) -> {
                    buf.writeUUID(p.nationId);
                    // The boolean lets accepting and declining the invite from nationId share one
                    // payload.
                    buf.writeBoolean(p.accept);
                },
                buf -> new AcceptInvite(buf.readUUID(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Request for a fresh {@link SyncNationData}. */
    public record RequestNationData() implements CustomPacketPayload {
        public static final Type<RequestNationData> TYPE = id("request_nation_data");
        public static final StreamCodec<FriendlyByteBuf, RequestNationData> CODEC = unit(new RequestNationData());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- diplomacy / war ----

    /** Declare war on {@code targetNationId}, scheduled to start at {@code scheduledStartMs}. */
    public record DeclareWar(UUID targetNationId, long scheduledStartMs) implements CustomPacketPayload {
        /**
         * The codec sends only the two record components, so this constant never travels with the
         * payload.
         */
        public static final long DEFAULT_DELAY_MS = 3_600_000L;
        public static final Type<DeclareWar> TYPE = id("declare_war");
        public static final StreamCodec<FriendlyByteBuf, DeclareWar> CODEC = codec(
                (buf, p) -> {
                    buf.writeUUID(p.targetNationId);
                    // The start time goes out as a full 8-byte long with no conversion, so both
                    // sides see the same millisecond value.
                    buf.writeLong(p.scheduledStartMs);
                },
                buf -> new DeclareWar(buf.readUUID(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Defender's reply to a war proposal. */
    public record RespondWar(UUID aggressorNationId, boolean accept) implements CustomPacketPayload {
        public static final Type<RespondWar> TYPE = id("respond_war");
        public static final StreamCodec<FriendlyByteBuf, RespondWar> CODEC = codec(
                (buf, p) -> {
                    buf.writeUUID(p.aggressorNationId);
                    buf.writeBoolean(p.accept);
                },
                buf -> new RespondWar(buf.readUUID(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Surrender() implements CustomPacketPayload {
        public static final Type<Surrender> TYPE = id("surrender");
        public static final StreamCodec<FriendlyByteBuf, Surrender> CODEC = unit(new Surrender());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- alliance / peace ----

    public record AllyAction(UUID targetNationId, Action action) implements CustomPacketPayload {
        /**
         * Sent as the ordinal of this enum, so constant order is part of the protocol. Adding a
         * constant at the end keeps existing numbers, but moving PROPOSE_PEACE, for example, would
         * change what ordinal 4 means.
         */
        public enum Action { PROPOSE, ACCEPT, DECLINE, BREAK_ALLIANCE, PROPOSE_PEACE, ACCEPT_PEACE, DECLINE_PEACE, SURRENDER }

        public static final Type<AllyAction> TYPE = id("ally_action");
        public static final StreamCodec<FriendlyByteBuf, AllyAction> CODEC = codec(
                (buf, p) -> {
                    buf.writeUUID(p.targetNationId);
                    buf.writeVarInt(p.action.ordinal());
                },
                buf -> new AllyAction(buf.readUUID(), Action.values()[buf.readVarInt()]));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- claims ----

    public record ClaimChunk(int chunkX, int chunkZ, boolean claim) implements CustomPacketPayload {
        public static final Type<ClaimChunk> TYPE = id("claim_chunk");
        public static final StreamCodec<FriendlyByteBuf, ClaimChunk> CODEC = codec(
                (buf, p) -> {
                    // Chunk coordinates use fixed 4-byte ints, so negative values cost the same as
                    // positive ones, unlike varints, where a negative number takes five bytes.
                    buf.writeInt(p.chunkX);
                    buf.writeInt(p.chunkZ);
                    // The flag lets claiming and releasing a chunk share one payload.
                    buf.writeBoolean(p.claim);
                },
                buf -> new ClaimChunk(buf.readInt(), buf.readInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetNationColor(String color) implements CustomPacketPayload {
        public static final Type<SetNationColor> TYPE = id("set_nation_color");
        /**
         * The color is free text of at most 32 characters; the codec checks only its length, not
         * its format.
         */
        public static final StreamCodec<FriendlyByteBuf, SetNationColor> CODEC = codec(
                (buf, p) -> buf.writeUtf(p.color, 32),
                buf -> new SetNationColor(buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Grants or revokes a per-member permission. */
    public record SetMemberPermission(UUID target, NationPermission permission, boolean grant) implements CustomPacketPayload {
        public static final Type<SetMemberPermission> TYPE = id("set_member_permission");
        public static final StreamCodec<FriendlyByteBuf, SetMemberPermission> CODEC = codec(
                (buf, p) -> {
                    buf.writeUUID(p.target);
                    // Permissions use the same ordinal scheme as roles, so NationPermission
                    // constant order must match on both sides.
                    buf.writeVarInt(p.permission.ordinal());
                    buf.writeBoolean(p.grant);
                },
                buf -> new SetMemberPermission(buf.readUUID(), NationPermission.values()[buf.readVarInt()], buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Toggles forceloading for a chunk. */
    public record ToggleForceload(int chunkX, int chunkZ) implements CustomPacketPayload {
        public static final Type<ToggleForceload> TYPE = id("toggle_forceload");
        /**
         * Unlike ClaimChunk there is no flag, and only the two coordinates are sent.
         */
        public static final StreamCodec<FriendlyByteBuf, ToggleForceload> CODEC = codec(
                (buf, p) -> {
                    buf.writeInt(p.chunkX);
                    buf.writeInt(p.chunkZ);
                },
                buf -> new ToggleForceload(buf.readInt(), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- server → client ----

    public record MemberData(UUID uuid, String name, NationRole role, Set<NationPermission> permissions) {}

    /**
     * Like MemberData, this is a plain data holder rather than a payload; it is written only
     * inside SyncNationData's codec.
     */
    public record InviteData(UUID nationId, String nationName) {}

    /**
     * Full sync for the player's own nation (or null {@code nationId}) plus pending invites.
     */
    public record SyncNationData(
            UUID nationId,
            String nationName,
            String nationColor,
            List<MemberData> members,
            List<InviteData> invites,
            int totalClaims,
            int maxClaims) implements CustomPacketPayload {

        public static final Type<SyncNationData> TYPE = id("sync_nation_data");

        public static final StreamCodec<FriendlyByteBuf, SyncNationData> CODEC = codec(
                (buf, p) -> {
                    // A presence flag leads the message. When it is false, the nation block is
                    // skipped, and the decoder leaves nationId, name, color and members null and
                    // both claim counts 0.
                    buf.writeBoolean(p.nationId != null);
                    if (p.nationId != null) {
                        // With nationId set, members.size() is called and the name and color go to
                        // writeUtf, so those must be non-null too. Invites are written in both
                        // cases, so that list must never be null.
                        buf.writeUUID(p.nationId);
                        buf.writeUtf(p.nationName, 64);
                        buf.writeUtf(p.nationColor, 32);
                        // Worked layout: a nation with two members, the first holding three
                        // permissions, writes the count 2. Next come the first member's UUID,
                        // name, role ordinal, count 3 and three permission ordinals, then the
                        // second member in the same form, and finally totalClaims and maxClaims.
                        buf.writeVarInt(p.members.size());
                        for (MemberData m : p.members) {
                            buf.writeUUID(m.uuid());
                            buf.writeUtf(m.name(), 32);
                            buf.writeVarInt(m.role().ordinal());
                            buf.writeVarInt(m.permissions().size());
                            for (NationPermission perm : m.permissions()) {
                                buf.writeVarInt(perm.ordinal());
                            }
                        }
                        // Claim counts are varints, so small values take one byte, and they appear
                        // only inside the nation block.
                        buf.writeVarInt(p.totalClaims);
                        buf.writeVarInt(p.maxClaims);
                    }
                    // Invites follow the optional block, so a player without a nation still
                    // receives them.
                    buf.writeVarInt(p.invites.size());
                    for (InviteData inv : p.invites) {
                        buf.writeUUID(inv.nationId());
                        buf.writeUtf(inv.nationName(), 64);
                    }
                },
                buf -> {
                    UUID id = null;
                    String name = null, color = null;
                    List<MemberData> members = null;
                    // These defaults stand when the flag is false, and they match what
                    // withoutNation builds.
                    int total = 0, max = 0;
                    if (buf.readBoolean()) {
                        id = buf.readUUID();
                        name = buf.readUtf(64);
                        color = buf.readUtf(32);
                        int mc = buf.readVarInt();
                        // The capacity comes straight from the buffer; a negative count makes the
                        // ArrayList constructor throw, which ends the decode.
                        members = new ArrayList<>(mc);
                        for (int i = 0; i < mc; i++) {
                            UUID uuid = buf.readUUID();
                            String mName = buf.readUtf(32);
                            NationRole role = NationRole.values()[buf.readVarInt()];
                            int pc = buf.readVarInt();
                            // An EnumSet collapses a repeated ordinal, so a permission received
                            // twice is kept once; the encoder writes a Set's size, so a set never
                            // sends a repeat.
                            Set<NationPermission> perms = EnumSet.noneOf(NationPermission.class);
                            for (int p = 0; p < pc; p++) {
                                perms.add(NationPermission.values()[buf.readVarInt()]);
                            }
                            members.add(new MemberData(uuid, mName, role, perms));
                        }
                        total = buf.readVarInt();
                        max = buf.readVarInt();
                    }
                    int ic = buf.readVarInt();
                    List<InviteData> invites = new ArrayList<>(ic);
                    for (int i = 0; i < ic; i++) {
                        invites.add(new InviteData(buf.readUUID(), buf.readUtf(64)));
                    }
                    // When there is no nation, members stays null rather than empty, and a caller
                    // that reads it without checking nationId gets null.
                    return new SyncNationData(id, name, color, members, invites, total, max);
                });

        /**
         * Builds the no-nation form, in which only the invites are encoded; decoding it yields the
         * same null fields and zero counts.
         */
        public static SyncNationData withoutNation(List<InviteData> invites) {
            return new SyncNationData(null, null, null, null, invites, 0, 0);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * relationOrdinal travels as a bare int and is never mapped to an enum here, so this codec
     * does not check its range. warStartMs is sent as a full 8-byte long.
     */
    public record NationEntry(UUID id, String name, String color, int memberCount, int relationOrdinal, long warStartMs) {}

    /** Full list of nations. */
    public record SyncNationsList(List<NationEntry> nations) implements CustomPacketPayload {
        public static final Type<SyncNationsList> TYPE = id("sync_nations_list");

        public static final StreamCodec<FriendlyByteBuf, SyncNationsList> CODEC = codec(
                (buf, p) -> {
                    buf.writeVarInt(p.nations.size());
                    for (NationEntry e : p.nations) {
                        buf.writeUUID(e.id());
                        buf.writeUtf(e.name(), 64);
                        buf.writeUtf(e.color(), 32);
                        buf.writeVarInt(e.memberCount());
                        buf.writeVarInt(e.relationOrdinal());
                        buf.writeLong(e.warStartMs());
                    }
                },
                buf -> {
                    int n = buf.readVarInt();
                    List<NationEntry> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Java evaluates constructor arguments left to right. That makes the read
                        // order match the field order written above, as in the other decoders.
                        list.add(new NationEntry(buf.readUUID(), buf.readUtf(64), buf.readUtf(32), buf.readVarInt(), buf.readVarInt(), buf.readLong()));
                    }
                    return new SyncNationsList(list);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Each map is keyed by a string and holds sets of longs, and both maps share the layout that
     * writeLongSets produces.
     */
    public record ClaimEntry(UUID nationId, String nationName, String color, Map<String, Set<Long>> claims, Map<String, Set<Long>> forcedChunks) {}

    /** Per-nation claims, plus the forceloaded chunks. */
    public record SyncClaims(List<ClaimEntry> entries) implements CustomPacketPayload {
        public static final Type<SyncClaims> TYPE = id("sync_claims");

        public static final StreamCodec<FriendlyByteBuf, SyncClaims> CODEC = codec(
                (buf, p) -> {
                    buf.writeVarInt(p.entries.size());
                    for (ClaimEntry e : p.entries) {
                        buf.writeUUID(e.nationId());
                        buf.writeUtf(e.nationName(), 64);
                        buf.writeUtf(e.color(), 32);
                        // Claims are written before forced chunks. The decoder's two readLongSets
                        // arguments are evaluated left to right, which reads them back in that
                        // same order.
                        writeLongSets(buf, e.claims());
                        writeLongSets(buf, e.forcedChunks());
                    }
                },
                buf -> {
                    int n = buf.readVarInt();
                    List<ClaimEntry> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        list.add(new ClaimEntry(buf.readUUID(), buf.readUtf(64), buf.readUtf(32), readLongSets(buf), readLongSets(buf)));
                    }
                    return new SyncClaims(list);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries a kind and a single name of up to 64 characters. The kind is sent as its ordinal, so
     * NotificationType constants must stay in the same order on both sides.
     */
    public record Notification(Notification.NotificationType notificationType, String name ) implements CustomPacketPayload {
        public enum NotificationType {
            ALLY,
            WAR,
            PEACE,
            INVITE,
            KICKED,
        }

        public static final Type<Notification> TYPE = id("notification");

        public static final StreamCodec<FriendlyByteBuf, Notification> CODEC = codec(
                (buf, p) -> {
                    buf.writeVarInt(p.notificationType.ordinal());
                    buf.writeUtf(p.name, 64);
                },
                (buf) -> new Notification(NotificationType.values()[buf.readVarInt()], buf.readUtf(64))
        );
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Layout: a varint entry count, then for each entry its key (at most 128 characters), a varint
     * set size and that many 8-byte longs. Example: {"a": {1, 2}} writes count 1, "a", size 2,
     * then the longs 1 and 2 in the set's iteration order.
     */
    private static void writeLongSets(FriendlyByteBuf buf, Map<String, Set<Long>> map) {
        buf.writeVarInt(map.size());
        for (Map.Entry<String, Set<Long>> e : map.entrySet()) {
            buf.writeUtf(e.getKey(), 128);
            buf.writeVarInt(e.getValue().size());
            for (long v : e.getValue()) {
                buf.writeLong(v);
            }
        }
    }

    /**
     * Reverses writeLongSets into a new HashMap of HashSets, so iteration order is not kept. A key
     * repeated in the stream keeps only its last set, and repeated longs within a set collapse to
     * one.
     */
    private static Map<String, Set<Long>> readLongSets(FriendlyByteBuf buf) {
        int dims = buf.readVarInt();
        Map<String, Set<Long>> map = new HashMap<>();
        for (int d = 0; d < dims; d++) {
            String dim = buf.readUtf(128);
            int n = buf.readVarInt();
            Set<Long> set = new HashSet<>();
            for (int c = 0; c < n; c++) {
                set.add(buf.readLong());
            }
            map.put(dim, set);
        }
        return map;
    }
}
