/*
 * Models one nation in memory: its members and roles, pending invites, colour name, claimed chunks
 * per dimension, the force-loaded subset of those claims, and extra permissions granted to plain
 * members. Chunk positions are packed into one long by encodeChunk and kept in per-dimension sets;
 * the claim, unclaim and force methods keep forced chunks inside the claimed ones and drop
 * dimension entries once they empty. The claim limit comes from NationsConfig using the member
 * count. save writes everything to an NBT compound, and load rebuilds a Nation from one,
 * tolerating unknown roles, unknown permissions and malformed entries.
 */
package com.rennelia.nation;

import com.rennelia.config.NationsConfig;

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
import net.minecraft.nbt.Tag;

public class Nation {
    private final UUID id;
    private String name;
    private UUID leaderId;
    private final Map<UUID, NationRole> members;
    private final Set<UUID> pendingInvites;
    private String color;
    // Claims: dimension registry string → set of encoded chunk positions
    private final Map<String, Set<Long>> claims;
    // Forced (always-loaded) chunks: dimension → set of encoded chunk positions.
    // Subset of claims — a forced chunk is always also claimed.
    private final Map<String, Set<Long>> forcedChunks;
    // Per-member granted permissions on top of their base role.
    // Leaders/co-leaders have all permissions implicitly; this is for MEMBERs.
    private final Map<UUID, Set<NationPermission>> permissions;

    /**
     * Puts the leader into the member map with the LEADER role, so a new nation has one member and
     * that member counts toward its claim limit.
     */
    public Nation(UUID id, String name, UUID leaderId) {
        this.id          = id;
        this.name        = name;
        this.leaderId    = leaderId;
        this.members     = new HashMap<>();
        this.pendingInvites = new HashSet<>();
        this.color       = NationColorUtil.DEFAULT_COLOR;
        this.claims      = new HashMap<>();
        this.forcedChunks = new HashMap<>();
        this.permissions = new HashMap<>();
        this.members.put(leaderId, NationRole.LEADER);
    }

    /**
     * Used by load; keeps the given collections as the nation's live state instead of creating new
     * ones.
     */
    private Nation(UUID id, String name, UUID leaderId,
                   Map<UUID, NationRole> members, Set<UUID> pendingInvites, String color,
                   Map<String, Set<Long>> claims, Map<String, Set<Long>> forcedChunks,
                   Map<UUID, Set<NationPermission>> permissions) {
        this.id           = id;
        this.name         = name;
        this.leaderId     = leaderId;
        this.members      = members;
        this.pendingInvites = pendingInvites;
        this.color        = color;
        this.claims       = claims;
        this.forcedChunks = forcedChunks;
        this.permissions  = permissions;
    }

    public UUID getId()                           { return id; }
    public String getName()                       { return name; }
    public void setName(String name)              { this.name = name; }
    public UUID getLeaderId()                     { return leaderId; }
    public Map<UUID, NationRole> getMembers()     { return Collections.unmodifiableMap(members); }
    public Set<UUID> getPendingInvites()          { return Collections.unmodifiableSet(pendingInvites); }
    public String getColor()                      { return color; }
    public void setColor(String color)            { this.color = color; }

    public boolean hasMember(UUID uuid)           { return members.containsKey(uuid); }
    /**
     * Returns null for a non-member, which the permission methods treat as having nothing.
     */
    public NationRole getRole(UUID uuid)          { return members.get(uuid); }

    public void addMember(UUID uuid) {
        // Overwrites any existing role, so calling it for a current leader or co-leader sets them
        // to MEMBER.
        members.put(uuid, NationRole.MEMBER);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
        // Dropping the grants along with the member means a player who rejoins starts without
        // extra permissions.
        permissions.remove(uuid);
    }

    public void setRole(UUID uuid, NationRole role) {
        // Also adds the player if they are not yet a member; the leaderId field is not changed
        // here.
        members.put(uuid, role);
    }

    public void addInvite(UUID uuid)    { pendingInvites.add(uuid); }
    public void removeInvite(UUID uuid) { pendingInvites.remove(uuid); }
    public boolean isInvited(UUID uuid) { return pendingInvites.contains(uuid); }

    // ── Permissions ───────────────────────────────────────────────────────────

    /** Returns true if the member has this permission (leaders/co-leaders always do). */
    public boolean hasPermission(UUID uuid, NationPermission perm) {
        NationRole role = members.get(uuid);
        if (role == null) return false;
        // Leaders and co-leaders skip the grant lookup entirely, so granting or revoking for them
        // has no effect on the result.
        if (role == NationRole.LEADER || role == NationRole.CO_LEADER) return true;
        return permissions.getOrDefault(uuid, Collections.emptySet()).contains(perm);
    }

    public void grantPermission(UUID uuid, NationPermission perm) {
        permissions.computeIfAbsent(uuid, k -> new HashSet<>()).add(perm);
    }

    public void revokePermission(UUID uuid, NationPermission perm) {
        Set<NationPermission> s = permissions.get(uuid);
        if (s != null) s.remove(perm);
    }

    /** Returns the effective permission set (all permissions for leaders and co-leaders). */
    public Set<NationPermission> getPermissions(UUID uuid) {
        NationRole role = members.get(uuid);
        if (role == null) return Collections.emptySet();
        // Leaders and co-leaders get a fresh set of every permission rather than their stored
        // grants.
        if (role == NationRole.LEADER || role == NationRole.CO_LEADER) return EnumSet.allOf(NationPermission.class);
        return Collections.unmodifiableSet(permissions.getOrDefault(uuid, Collections.emptySet()));
    }

    // ── Claims ────────────────────────────────────────────────────────────────

    public static long encodeChunk(int x, int z) {
        // z is masked to 32 bits so a negative z doesn't sign-extend over x: x = 1, z = -1 encodes
        // as 0x00000001FFFFFFFF, whereas without the mask the result would be -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
    /**
     * The arithmetic shift restores a negative x, and the int cast below keeps only the low half
     * for z, so 0x00000001FFFFFFFF decodes to x = 1, z = -1.
     */
    public static int decodeChunkX(long e) { return (int)(e >> 32); }
    public static int decodeChunkZ(long e) { return (int)(e & 0xFFFFFFFFL); }

    public boolean isClaimed(String dim, int chunkX, int chunkZ) {
        Set<Long> s = claims.get(dim);
        return s != null && s.contains(encodeChunk(chunkX, chunkZ));
    }

    /**
     * Returns false if the chunk was already claimed, so callers can tell a new claim from a
     * repeat.
     */
    public boolean claimChunk(String dim, int chunkX, int chunkZ) {
        return claims.computeIfAbsent(dim, k -> new HashSet<>())
                     .add(encodeChunk(chunkX, chunkZ));
    }

    public boolean unclaimChunk(String dim, int chunkX, int chunkZ) {
        Set<Long> s = claims.get(dim);
        if (s == null) return false;
        boolean removed = s.remove(encodeChunk(chunkX, chunkZ));
        // Removing emptied dimension entries keeps getClaims from listing dimensions with no
        // chunks.
        if (s.isEmpty()) claims.remove(dim);
        // Unclaiming also releases any forced-load on this chunk
        setChunkForced(dim, chunkX, chunkZ, false);
        // The result reports only the claim removal, not whether a forced flag was also cleared.
        return removed;
    }

    public int totalClaims() {
        return claims.values().stream().mapToInt(Set::size).sum();
    }

    public int maxClaims() {
        // The member count includes the leader, so a lone leader with the defaults gets 50 + 10 ×
        // 1 = 60 chunks.
        return NationsConfig.calcMaxClaims(members.size());
    }

    public Map<String, Set<Long>> getClaims() {
        // Only the outer map is wrapped; the per-dimension sets are the live ones and show later
        // changes.
        return Collections.unmodifiableMap(claims);
    }

    // ── Forced chunks ─────────────────────────────────────────────────────────

    public boolean isForced(String dim, int chunkX, int chunkZ) {
        Set<Long> s = forcedChunks.get(dim);
        return s != null && s.contains(encodeChunk(chunkX, chunkZ));
    }

    /**
     * Marks a claimed chunk as force-loaded.  Returns true if the state changed.
     * You cannot force-load an unclaimed chunk.
     */
    public boolean setChunkForced(String dim, int chunkX, int chunkZ, boolean force) {
        if (force && !isClaimed(dim, chunkX, chunkZ)) return false;
        // The set may be created only to stay empty, as when unforcing a chunk that was never
        // forced; the check below removes it again.
        Set<Long> s = forcedChunks.computeIfAbsent(dim, k -> new HashSet<>());
        boolean changed = force ? s.add(encodeChunk(chunkX, chunkZ))
                                : s.remove(encodeChunk(chunkX, chunkZ));
        if (s.isEmpty()) forcedChunks.remove(dim);
        return changed;
    }

    public Map<String, Set<Long>> getForcedChunks() {
        return Collections.unmodifiableMap(forcedChunks);
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Layout: id, name, leader and color at the top level, then members and invites as lists
        // of compounds keyed uuid, claims and forcedChunks as dimension to string list, and
        // permissions as uuid string to a list of enum names.
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putUUID("leader", leaderId);
        tag.putString("color", color);

        ListTag ml = new ListTag();
        for (Map.Entry<UUID, NationRole> e : members.entrySet()) {
            CompoundTag m = new CompoundTag();
            m.putUUID("uuid", e.getKey());
            // Roles are stored by enum name, which load reads back with valueOf.
            m.putString("role", e.getValue().name());
            ml.add(m);
        }
        tag.put("members", ml);

        ListTag il = new ListTag();
        for (UUID u : pendingInvites) {
            CompoundTag inv = new CompoundTag();
            inv.putUUID("uuid", u);
            il.add(inv);
        }
        tag.put("invites", il);

        tag.put("claims", saveLongSets(claims));
        tag.put("forcedChunks", saveLongSets(forcedChunks));

        // Permissions: map(uuid → list of name strings)
        CompoundTag pt = new CompoundTag();
        for (Map.Entry<UUID, Set<NationPermission>> e : permissions.entrySet()) {
            ListTag pl = new ListTag();
            // Grants are stored by enum name, so a name that no longer matches a constant is
            // dropped on the next load.
            for (NationPermission p : e.getValue()) pl.add(StringTag.valueOf(p.name()));
            pt.put(e.getKey().toString(), pl);
        }
        tag.put("permissions", pt);

        return tag;
    }

    private static CompoundTag saveLongSets(Map<String, Set<Long>> map) {
        CompoundTag ct = new CompoundTag();
        for (Map.Entry<String, Set<Long>> e : map.entrySet()) {
            ListTag dl = new ListTag();
            // Each packed position is written as its decimal string and parsed back with
            // Long.parseLong on load.
            for (long c : e.getValue()) dl.add(StringTag.valueOf(String.valueOf(c)));
            ct.put(e.getKey(), dl);
        }
        return ct;
    }

    public static Nation load(CompoundTag tag) {
        UUID id       = tag.getUUID("id");
        String name   = tag.getString("name");
        UUID leaderId = tag.getUUID("leader");
        // A tag without a colour key falls back to the default colour.
        String color  = tag.contains("color") ? tag.getString("color") : NationColorUtil.DEFAULT_COLOR;

        Map<UUID, NationRole> members = new HashMap<>();
        // getList with a type id gives an empty list when the key is missing, so absent members or
        // invites load as empty collections.
        ListTag ml = tag.getList("members", Tag.TAG_COMPOUND);
        for (int i = 0; i < ml.size(); i++) {
            CompoundTag m = ml.getCompound(i);
            NationRole role;
            // An unrecognised role name loads as MEMBER instead of failing the whole nation.
            try { role = NationRole.valueOf(m.getString("role")); } catch (Exception ex) { role = NationRole.MEMBER; }
            members.put(m.getUUID("uuid"), role);
        }

        Set<UUID> invites = new HashSet<>();
        ListTag il = tag.getList("invites", Tag.TAG_COMPOUND);
        for (int i = 0; i < il.size(); i++) {
            invites.add(il.getCompound(i).getUUID("uuid"));
        }

        Map<String, Set<Long>> claims       = loadLongSets(tag, "claims");
        Map<String, Set<Long>> forcedChunks = loadLongSets(tag, "forcedChunks");

        Map<UUID, Set<NationPermission>> permissions = new HashMap<>();
        if (tag.contains("permissions")) {
            CompoundTag pt = tag.getCompound("permissions");
            for (String key : pt.getAllKeys()) {
                Set<NationPermission> s = new HashSet<>();
                ListTag pl = pt.getList(key, Tag.TAG_STRING);
                for (int i = 0; i < pl.size(); i++) {
                    // Names that don't match a NationPermission constant are skipped.
                    try { s.add(NationPermission.valueOf(pl.getString(i))); } catch (Exception ignored) {}
                }
                // A key that isn't a valid UUID string discards that entry's grants.
                try { permissions.put(UUID.fromString(key), s); } catch (Exception ignored) {}
            }
        }

        return new Nation(id, name, leaderId, members, invites, color, claims, forcedChunks, permissions);
    }

    private static Map<String, Set<Long>> loadLongSets(CompoundTag tag, String key) {
        Map<String, Set<Long>> map = new HashMap<>();
        // A tag without this key loads as an empty map.
        if (!tag.contains(key)) return map;
        CompoundTag ct = tag.getCompound(key);
        for (String dim : ct.getAllKeys()) {
            Set<Long> set = new HashSet<>();
            ListTag dl = ct.getList(dim, Tag.TAG_STRING);
            for (int i = 0; i < dl.size(); i++) {
                // Entries that don't parse as a long are dropped, and the others in that dimension
                // still load.
                try { set.add(Long.parseLong(dl.getString(i))); } catch (Exception ignored) {}
            }
            // Unlike the claim methods, this keeps a dimension entry even if all of its entries
            // were dropped.
            map.put(dim, set);
        }
        return map;
    }
}
