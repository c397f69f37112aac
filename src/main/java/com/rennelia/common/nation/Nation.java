/*
 * Holds one nation's state: members and their roles, pending invites, colour, chunk claims per
 * dimension, a forced subset of those claims, and extra per-member permissions. Claims and forced
 * chunks are keyed by dimension string, and each chunk is stored as one long from encodeChunk.
 * save writes all of it to NBT, and load rebuilds it, skipping malformed entries instead of
 * failing. Mutators change the internal collections directly, while getters hand out read-only
 * views.
 */
package com.rennelia.common.nation;

import com.rennelia.RenneLiaConfig;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class Nation {

    private final UUID id;
    private String name;
    private UUID leaderId;
    /**
     * Role per member; the public constructor adds the leader here as LEADER.
     */
    private final Map<UUID, NationRole> members;
    private final Set<UUID> pendingInvites;
    private String color;
    private final Map<String, Set<Long>> claims;
    private final Map<String, Set<Long>> forcedChunks; // subset of claims that are force-loaded
    private final Map<UUID, Set<NationPermission>> permissions; // per-member permissions

    public Nation(UUID id, String name, UUID leaderId) {
        this.id = id;
        this.name = name;
        this.leaderId = leaderId;
        this.members = new HashMap<>();
        this.pendingInvites = new HashSet<>();
        this.color = NationColorUtil.DEFAULT_COLOR;
        this.claims = new HashMap<>();
        this.forcedChunks = new HashMap<>();
        this.permissions = new HashMap<>();
        this.members.put(leaderId, NationRole.LEADER);
    }

    /**
     * Called from load; it takes the rebuilt collections as they are and does not add the leader
     * to members.
     */
    private Nation(UUID id, String name, UUID leaderId, Map<UUID, NationRole> members,
                   Set<UUID> invites, String color, Map<String, Set<Long>> claims,
                   Map<String, Set<Long>> forcedChunks, Map<UUID, Set<NationPermission>> permissions) {
        this.id = id;
        this.name = name;
        this.leaderId = leaderId;
        this.members = members;
        this.pendingInvites = invites;
        this.color = color;
        this.claims = claims;
        this.forcedChunks = forcedChunks;
        this.permissions = permissions;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID getLeaderId() { return leaderId; }
    /**
     * Unmodifiable views still reflect later changes to the nation.
     */
    public Map<UUID, NationRole> getMembers() { return Collections.unmodifiableMap(members); }
    public Set<UUID> getPendingInvites() { return Collections.unmodifiableSet(pendingInvites); }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }

    public boolean hasMember(UUID uuid){ return members.containsKey(uuid); }
    public NationRole getRole(UUID uuid) { return members.get(uuid); }
    /**
     * Calling this for an existing member overwrites their role back to MEMBER.
     */
    public void addMember(UUID uuid) { members.put(uuid, NationRole.MEMBER); }
    /**
     * Dropping the permission entry keeps a rejoining player from regaining old grants.
     */
    public void removeMember(UUID uuid) { members.remove(uuid); permissions.remove(uuid); }
    public void setRole(UUID uuid, NationRole role) { members.put(uuid, role); }

    public void addInvite(UUID uuid) { pendingInvites.add(uuid); }
    public void removeInvite(UUID uuid) { pendingInvites.remove(uuid); }
    public boolean isInvited(UUID uuid) { return pendingInvites.contains(uuid); }

    // ── Permissions ────────────────────────────────────────────────────────

    /** Leaders and co-leaders implicitly hold all permissions. */
    public boolean hasPermission(UUID uuid, NationPermission perm) {
        NationRole role = members.get(uuid);
        // A non-member is refused even when a permission entry exists for them.
        if (role == null) return false;
        if (role == NationRole.LEADER || role == NationRole.CO_LEADER) return true;
        // Any other role needs an explicit grant, and a missing entry counts as no grants.
        return permissions.getOrDefault(uuid, Collections.emptySet()).contains(perm);
    }

    public void grantPermission(UUID uuid, NationPermission perm) {
        // Grants can be stored for non-members, but hasPermission ignores them until that player
        // is a member.
        permissions.computeIfAbsent(uuid, k -> new HashSet<>()).add(perm);
    }

    public void revokePermission(UUID uuid, NationPermission perm) {
        Set<NationPermission> s = permissions.get(uuid);
        if (s != null) s.remove(perm);
    }

    public Set<NationPermission> getPermissions(UUID uuid) {
        NationRole role = members.get(uuid);
        if (role == null) return Collections.emptySet();
        if (role == NationRole.LEADER || role == NationRole.CO_LEADER)
            return EnumSet.allOf(NationPermission.class);
        return Collections.unmodifiableSet(permissions.getOrDefault(uuid, Collections.emptySet()));
    }

    // ── Chunk helpers ──────────────────────────────────────────────────────

    public static long encodeChunk(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    /**
     * encodeChunk puts x in the high 32 bits and z, masked against sign extension, in the low 32.
     * Example: x=1, z=-1 gives 0x1FFFFFFFF; shifting right by 32 yields 1, and casting the low
     * word yields -1.
     */
    public static int decodeChunkX(long e) { return (int)(e >> 32); }
    public static int decodeChunkZ(long e) { return (int)(e & 0xFFFFFFFFL); }

    // ── Claims ─────────────────────────────────────────────────────────────

    public boolean isClaimed(String dim, int cx, int cz) {
        Set<Long> s = claims.get(dim);
        return s != null && s.contains(encodeChunk(cx, cz));
    }

    public boolean claimChunk(String dim, int cx, int cz) {
        // Returns false when the chunk was already claimed, because the set rejects duplicates.
        return claims.computeIfAbsent(dim, k -> new HashSet<>()).add(encodeChunk(cx, cz));
    }

    public boolean unclaimChunk(String dim, int cx, int cz) {
        Set<Long> s = claims.get(dim);
        if (s == null) return false;
        boolean removed = s.remove(encodeChunk(cx, cz));
        // Empty dimension sets are dropped so that getClaims lists only dimensions that have
        // claims.
        if (s.isEmpty()) claims.remove(dim);
        // unforce if it was forced
        setChunkForced(dim, cx, cz, false);
        // The result reflects only the claim removal, not whether a force was cleared.
        return removed;
    }

    public int totalClaims() {
        return claims.values().stream().mapToInt(Set::size).sum();
    }

    public int maxClaims() {
        // The cap depends on member count, so it changes as members join or leave.
        return RenneLiaConfig.calcMaxClaims(members.size());
    }

    public Map<String, Set<Long>> getClaims() { return Collections.unmodifiableMap(claims); }

    // ── Forced chunks ──────────────────────────────────────────────────────

    public boolean isForced(String dim, int cx, int cz) {
        Set<Long> s = forcedChunks.get(dim);
        return s != null && s.contains(encodeChunk(cx, cz));
    }

    /** Sets force state and returns whether it changed; forcing a chunk not claimed by this nation returns false. */
    public boolean setChunkForced(String dim, int cx, int cz, boolean force) {
        // Unforcing skips this check, which lets unclaimChunk clear the force after the claim is
        // already gone.
        if (force && !isClaimed(dim, cx, cz)) return false;
        // The set may be created here only to be removed again below if it stays empty.
        Set<Long> s = forcedChunks.computeIfAbsent(dim, k -> new HashSet<>());
        boolean changed = force ? s.add(encodeChunk(cx, cz)) : s.remove(encodeChunk(cx, cz));
        if (s.isEmpty()) forcedChunks.remove(dim);
        return changed;
    }

    public Map<String, Set<Long>> getForcedChunks() { return Collections.unmodifiableMap(forcedChunks); }

    // ── Serialization ──────────────────────────────────────────────────────

    public CompoundTag save() {
        // Top-level keys are id, name, leader, color, members, invites, claims, forcedChunks and
        // permissions, and load reads the same keys.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("name", name);
        tag.m_128362_("leader", leaderId);
        tag.m_128359_("color", color);

        ListTag ml = new ListTag();
        for (Map.Entry<UUID, NationRole> e : members.entrySet()) {
            CompoundTag m = new CompoundTag();
            m.m_128362_("uuid", e.getKey());
            // Roles are stored by enum name, so renaming a NationRole constant makes load turn
            // stored members with the old name into MEMBER.
            m.m_128359_("role", e.getValue().name());
            ml.add(m);
        }
        tag.m_128365_("members", ml);

        ListTag il = new ListTag();
        for (UUID u : pendingInvites) {
            CompoundTag inv = new CompoundTag();
            inv.m_128362_("uuid", u);
            il.add(inv);
        }
        tag.m_128365_("invites", il);

        tag.m_128365_("claims", saveLongSets(claims));
        tag.m_128365_("forcedChunks", saveLongSets(forcedChunks));

        // permissions: uuid-string → list of permission name strings
        CompoundTag pt = new CompoundTag();
        for (Map.Entry<UUID, Set<NationPermission>> e : permissions.entrySet()) {
            ListTag pl = new ListTag();
            for (NationPermission p : e.getValue()) pl.add(StringTag.m_129297_(p.name()));
            pt.m_128365_(e.getKey().toString(), pl);
        }
        tag.m_128365_("permissions", pt);

        return tag;
    }

    private static CompoundTag saveLongSets(Map<String, Set<Long>> map) {
        CompoundTag ct = new CompoundTag();
        for (Map.Entry<String, Set<Long>> e : map.entrySet()) {
            ListTag dl = new ListTag();
            // Chunk longs are written as decimal strings in one string list per dimension key, and
            // loadLongSets parses them back with Long.parseLong.
            for (long c : e.getValue()) dl.add(StringTag.m_129297_(String.valueOf(c)));
            ct.m_128365_(e.getKey(), dl);
        }
        return ct;
    }

    public static Nation load(CompoundTag tag) {
        UUID id = tag.m_128342_("id");
        String name = tag.m_128461_("name");
        UUID leaderId = tag.m_128342_("leader");
        // A tag without color gets DEFAULT_COLOR.
        String color = tag.m_128441_("color") ? tag.m_128461_("color") : NationColorUtil.DEFAULT_COLOR;

        Map<UUID, NationRole> members = new HashMap<>();
        ListTag ml = tag.m_128437_("members", 10); // 10 = compound tag
        for (int i = 0; i < ml.size(); i++) {
            CompoundTag m = ml.m_128728_(i);
            NationRole role;
            // An unknown or unreadable role name makes the member a plain MEMBER rather than
            // failing the load.
            try { role = NationRole.valueOf(m.m_128461_("role")); }
            catch (Exception ex) { role = NationRole.MEMBER; }
            members.put(m.m_128342_("uuid"), role);
        }

        Set<UUID> invites = new HashSet<>();
        ListTag il = tag.m_128437_("invites", 10);
        for (int i = 0; i < il.size(); i++) invites.add(il.m_128728_(i).m_128342_("uuid"));

        Map<String, Set<Long>> claims = loadLongSets(tag, "claims");
        Map<String, Set<Long>> forcedChunks = loadLongSets(tag, "forcedChunks");

        Map<UUID, Set<NationPermission>> permissions = new HashMap<>();
        if (tag.m_128441_("permissions")) {
            CompoundTag pt = tag.m_128469_("permissions");
            for (String key : pt.m_128431_()) {
                Set<NationPermission> s = new HashSet<>();
                ListTag pl = pt.m_128437_(key, 8); // 8 = string tag
                for (int i = 0; i < pl.size(); i++) {
                    // Unknown permission names are skipped one at a time, keeping the rest of that
                    // member's set.
                    try { s.add(NationPermission.valueOf(pl.m_128778_(i))); }
                    catch (Exception ignored) {}
                }
                // A key that is not a valid UUID drops that whole entry.
                try { permissions.put(UUID.fromString(key), s); }
                catch (Exception ignored) {}
            }
        }

        return new Nation(id, name, leaderId, members, invites, color, claims, forcedChunks, permissions);
    }

    private static Map<String, Set<Long>> loadLongSets(CompoundTag tag, String key) {
        Map<String, Set<Long>> map = new HashMap<>();
        // A missing section yields an empty mutable map, so claims can still be added after
        // loading.
        if (!tag.m_128441_(key)) return map;
        CompoundTag ct = tag.m_128469_(key);
        for (String dim : ct.m_128431_()) {
            Set<Long> set = new HashSet<>();
            ListTag dl = ct.m_128437_(dim, 8);
            for (int i = 0; i < dl.size(); i++) {
                // Unparseable entries are skipped, and even an empty list leaves the dimension key
                // mapped to an empty set.
                try { set.add(Long.parseLong(dl.m_128778_(i))); }
                catch (Exception ignored) {}
            }
            map.put(dim, set);
        }
        return map;
    }
}
