/*
 * Holds every nation, its members, alliances, pending ally and peace requests, and war conflicts
 * for the server as one world SavedData, written to NBT under "nations_data". getOrCreate loads or
 * creates the single instance through the level's data storage. The mutating methods change the
 * maps and call setDirty so the storage writes them later, and some then fire NationEvents. The
 * playerToNation index is never saved; load rebuilds it from each nation's member list.
 * getRelation reads the relation between two nations in a fixed order: the unordered allies keys,
 * then conflicts (active, then pending), then the directional request maps.
 */
package com.rennelia.nation;

import com.rennelia.api.NationEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class NationsSavedData extends SavedData {

    private static final String DATA_NAME = "nations_data";

    private final Map<UUID, Nation> nations = new HashMap<>();
    /**
     * Reverse index from player id to nation id, kept in step with Nation members by create, add,
     * remove and disband; it is derived, so save leaves it out and load rebuilds it.
     */
    private final Map<UUID, UUID> playerToNation = new HashMap<>();
    /**
     * Each entry is a pairKey string, so one entry covers both directions of an alliance.
     */
    private final Set<String> allies = new HashSet<>();
    // allyRequests.get(Y).contains(X) → X proposed to Y, Y hasn't decided yet.
    private final Map<UUID, Set<UUID>> allyRequests = new HashMap<>();

    /**
     * Active and pending wars together, keyed by conflict id; the active flag tells them apart,
     * and the pair lookups scan all values.
     */
    private final Map<UUID, WarConflict> conflicts = new HashMap<>();

    /**
     * Same direction as allyRequests: peaceRequests.get(receiver) holds the nations that offered
     * peace to receiver.
     */
    private final Map<UUID, Set<UUID>> peaceRequests = new HashMap<>();

    public static Factory<NationsSavedData> factory() {
        // Load ignores the registries argument; a fresh instance starts with all maps empty.
        return new Factory<>(NationsSavedData::new, (tag, registries) -> load(tag), null);
    }

    public static NationsSavedData load(CompoundTag tag) {
        NationsSavedData d = new NationsSavedData();
        // getList returns only entries of the given type.
        ListTag nl = tag.getList("nations", Tag.TAG_COMPOUND);
        for (int i = 0; i < nl.size(); i++) {
            Nation n = Nation.load(nl.getCompound(i));
            d.nations.put(n.getId(), n);
            // Every member of every nation is indexed; if a player appears in two nations, the one
            // loaded later wins.
            for (UUID uid : n.getMembers().keySet()) d.playerToNation.put(uid, n.getId());
        }
        ListTag al = tag.getList("allies", Tag.TAG_STRING);
        for (int i = 0; i < al.size(); i++) d.allies.add(al.getString(i));
        ListTag cl = tag.getList("conflicts", Tag.TAG_COMPOUND);
        for (int i = 0; i < cl.size(); i++) {
            WarConflict c = WarConflict.load(cl.getCompound(i));
            d.conflicts.put(c.id, c);
        }
        // Legacy migration: if there was an old "wars" list, convert to active conflicts
        ListTag wl = tag.getList("wars", Tag.TAG_STRING);
        for (int i = 0; i < wl.size(); i++) {
            // Each legacy entry is two UUID strings joined by ':', the same form pairKey produces;
            // entries that split into any other count are skipped, while a part that is not a
            // valid UUID makes fromString throw.
            String[] parts = wl.getString(i).split(":");
            if (parts.length == 2) {
                UUID a = UUID.fromString(parts[0]), b = UUID.fromString(parts[1]);
                // Skips a pair that already has an active conflict, for example one also present
                // in the "conflicts" list, so migration does not duplicate it.
                if (d.getActiveConflictBetween(a, b) == null) {
                    // Scheduled start 0 and immediate activation: the migrated war is active from
                    // load time, with startedAt set to now.
                    WarConflict c = new WarConflict(UUID.randomUUID(), a, b, 0L);
                    c.markActivated();
                    d.conflicts.put(c.id, c);
                }
            }
        }
        // Missing keys leave the request maps empty.
        loadUUIDSetMap(tag, "allyRequests", d.allyRequests);
        loadUUIDSetMap(tag, "peaceRequests", d.peaceRequests);
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nl = new ListTag();
        for (Nation n : nations.values()) nl.add(n.save());
        tag.put("nations", nl);
        ListTag al = new ListTag();
        allies.forEach(s -> al.add(StringTag.valueOf(s)));
        tag.put("allies", al);
        // Save all conflicts (active + pending) as one unified list
        ListTag cl = new ListTag();
        for (WarConflict c : conflicts.values()) cl.add(c.save());
        tag.put("conflicts", cl);
        // Both request maps use the receiver-keyed layout that loadUUIDSetMap reads back.
        tag.put("allyRequests", saveUUIDSetMap(allyRequests));
        tag.put("peaceRequests", saveUUIDSetMap(peaceRequests));
        return tag;
    }

    /**
     * Reads a compound whose keys are receiver UUID strings and whose values are string lists of
     * sender UUIDs; an absent key leaves dest untouched, and a malformed UUID string throws from
     * UUID.fromString.
     */
    private static void loadUUIDSetMap(CompoundTag tag, String key, Map<UUID, Set<UUID>> dest) {
        if (!tag.contains(key)) return;
        CompoundTag ct = tag.getCompound(key);
        for (String k : ct.getAllKeys()) {
            UUID receiver = UUID.fromString(k);
            Set<UUID> senders = new HashSet<>();
            ListTag sl = ct.getList(k, Tag.TAG_STRING);
            for (int i = 0; i < sl.size(); i++) senders.add(UUID.fromString(sl.getString(i)));
            dest.put(receiver, senders);
        }
    }

    /**
     * Receivers whose sender set has become empty are still written as empty lists and load back
     * as empty sets.
     */
    private static CompoundTag saveUUIDSetMap(Map<UUID, Set<UUID>> map) {
        CompoundTag ct = new CompoundTag();
        for (var e : map.entrySet()) {
            ListTag sl = new ListTag();
            e.getValue().forEach(u -> sl.add(StringTag.valueOf(u.toString())));
            ct.put(e.getKey().toString(), sl);
        }
        return ct;
    }

    public static NationsSavedData getOrCreate(ServerLevel level) {
        // computeIfAbsent returns the instance this level's storage already holds, else loads it
        // from disk through factory, else makes an empty one.
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    /**
     * Read-only view backed by the live map: later changes show through, and iterating while
     * nations are created or disbanded can throw ConcurrentModificationException.
     */
    public Collection<Nation> getAllNations() {
        return Collections.unmodifiableCollection(nations.values());
    }

    public Nation getNation(UUID id) {
        return nations.get(id);
    }

    public Collection<WarConflict> getAllConflicts() {
        return Collections.unmodifiableCollection(conflicts.values());
    }

    public WarConflict getConflict(UUID id) {
        return conflicts.get(id);
    }

    public Nation getPlayerNation(UUID playerUUID) {
        UUID nid = playerToNation.get(playerUUID);
        return nid != null ? nations.get(nid) : null;
    }

    public boolean isNationNameTaken(String name) {
        // Case-insensitive linear scan, so "Rome" and "rome" count as the same name.
        return nations.values().stream().anyMatch(n -> n.getName().equalsIgnoreCase(name));
    }

    /**
     * No name or existing-membership check happens here; if the leader already had a nation,
     * playerToNation is simply overwritten.
     */
    public Nation createNation(String name, UUID leaderId) {
        Nation n = new Nation(UUID.randomUUID(), name, leaderId);
        nations.put(n.getId(), n);
        playerToNation.put(leaderId, n.getId());
        setDirty();
        NationEvents.fireNationCreated(n);
        return n;
    }

    public void disbandNation(UUID nationId) {
        Nation n = nations.remove(nationId);
        if (n == null) return;
        for (UUID uid : n.getMembers().keySet()) playerToNation.remove(uid);
        // Only remaining nations are visited, since this one was already removed; getOrDefault
        // with a throwaway set avoids creating empty entries for nations with no requests.
        nations.values().forEach(other -> {
            allies.remove(pairKey(nationId, other.getId()));
            allyRequests.getOrDefault(other.getId(), new HashSet<>()).remove(nationId);
            peaceRequests.getOrDefault(other.getId(), new HashSet<>()).remove(nationId);
        });
        // Drops requests addressed to the disbanded nation.
        allyRequests.remove(nationId);
        peaceRequests.remove(nationId);

        // Remove nation from all conflicts; end conflicts left with an empty side
        var toRemove = new ArrayList<WarConflict>();
        for (var c : conflicts.values()) {
            c.aggressorSide.remove(nationId);
            c.defenderSide.remove(nationId);
            if (c.aggressorSide.isEmpty() || c.defenderSide.isEmpty()) toRemove.add(c);
        }
        for (var c : toRemove) {
            conflicts.remove(c.id);
            NationEvents.fireWarEnded(c, NationEvents.WarEndReason.NATION_DISBANDED);
        }

        setDirty();
        NationEvents.fireNationDisbanded(n);
    }

    /**
     * Repoints playerToNation and clears the invite, but does not take the player out of a
     * previous nation's member list.
     */
    public void addMemberToNation(UUID nationId, UUID playerUUID) {
        Nation n = nations.get(nationId);
        if (n == null) return;
        n.addMember(playerUUID);
        n.removeInvite(playerUUID);
        playerToNation.put(playerUUID, nationId);
        setDirty();
    }

    /**
     * playerToNation is cleared even if the player was not a member of this nation.
     */
    public void removeMemberFromNation(UUID nationId, UUID playerUUID) {
        Nation n = nations.get(nationId);
        if (n == null) return;
        n.removeMember(playerUUID);
        playerToNation.remove(playerUUID);
        setDirty();
    }

    private static String pairKey(UUID a, UUID b) {
        // Orders the ids by UUID.compareTo so both argument orders give one key; with A < B,
        // pairKey(B, A) yields "A:B".
        return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
    }

    // ---- Ally ----

    public boolean areAllies(UUID a, UUID b) {
        return allies.contains(pairKey(a, b));
    }

    // ---- Conflict queries ----

    public boolean areAtWar(UUID a, UUID b) {
        return getActiveConflictBetween(a, b) != null;
    }

    /**
     * Returns the first active match in HashMap order; areEnemies needs the two nations on
     * opposite sides, so nations on the same side do not match.
     */
    public WarConflict getActiveConflictBetween(UUID a, UUID b) {
        for (var c : conflicts.values()) {
            if (c.active && c.areEnemies(a, b)) return c;
        }
        return null;
    }

    /** Returns any pending conflict (not yet activated) between two nations. */
    public WarConflict getPendingConflictBetween(UUID a, UUID b) {
        for (var c : conflicts.values()) {
            if (!c.active && c.areEnemies(a, b)) return c;
        }
        return null;
    }

    /**
     * Includes pending and active conflicts, in a new list that the caller may change.
     */
    public List<WarConflict> getConflictsInvolving(UUID nationId) {
        List<WarConflict> list = new ArrayList<>();
        for (var c : conflicts.values()) if (c.isInvolved(nationId)) list.add(c);
        return list;
    }

    // ---- Ally requests ----

    public boolean hasPendingAllyRequest(UUID receiver, UUID sender) {
        // Directional: true only when sender proposed to receiver.
        return allyRequests.getOrDefault(receiver, Collections.emptySet()).contains(sender);
    }

    public void proposeAlly(UUID senderNation, UUID receiverNation) {
        // A repeated proposal is absorbed by the set; no alliance or war check happens here.
        allyRequests.computeIfAbsent(receiverNation, k -> new HashSet<>()).add(senderNation);
        setDirty();
    }

    /**
     * Clears requests in both directions, so a crossed proposal from the receiver is consumed too.
     */
    public void acceptAlly(UUID senderNation, UUID receiverNation) {
        allyRequests.getOrDefault(receiverNation, new HashSet<>()).remove(senderNation);
        allyRequests.getOrDefault(senderNation, new HashSet<>()).remove(receiverNation);
        // Only an active war is ended, with ALLIANCE; a pending declaration between them stays in
        // conflicts.
        WarConflict war = getActiveConflictBetween(senderNation, receiverNation);
        if (war != null) {
            conflicts.remove(war.id);
            NationEvents.fireWarEnded(war, NationEvents.WarEndReason.ALLIANCE);
        }
        allies.add(pairKey(senderNation, receiverNation));
        setDirty();
    }

    /**
     * Argument order is receiver then sender, the reverse of acceptAlly.
     */
    public void declineAlly(UUID receiverNation, UUID senderNation) {
        Set<UUID> set = allyRequests.get(receiverNation);
        if (set != null) set.remove(senderNation);
        setDirty();
    }

    public void breakAlliance(UUID a, UUID b) {
        allies.remove(pairKey(a, b));
        setDirty();
    }

    // ---- War proposal API ----

    /**
     * Declare war from {@code aggressor} against {@code defender}.
     * The conflict is created pending (inactive) with start time {@code scheduledStartMs}.
     * Replaces any prior pending war and clears alliance, ally and peace requests between the two nations.
     * Returns the newly created WarConflict id.
     */
    public UUID proposeWar(UUID aggressor, UUID defender, long scheduledStartMs) {
        // Only a pending conflict is replaced; an active conflict between the pair is kept, and a
        // second, pending one is added beside it.
        WarConflict existing = getPendingConflictBetween(aggressor, defender);
        if (existing != null) {
            conflicts.remove(existing.id); // re-declaring resets
        }
        allies.remove(pairKey(aggressor, defender));
        allyRequests.getOrDefault(defender, new HashSet<>()).remove(aggressor);
        allyRequests.getOrDefault(aggressor, new HashSet<>()).remove(defender);
        peaceRequests.getOrDefault(defender, new HashSet<>()).remove(aggressor);
        peaceRequests.getOrDefault(aggressor, new HashSet<>()).remove(defender);

        WarConflict c = new WarConflict(
            UUID.randomUUID(), aggressor, defender, scheduledStartMs);
        // Non-zero marker: declineWar() does not remove conflicts created here.
        c.nextRetryMs = 1L;
        conflicts.put(c.id, c);
        setDirty();
        NationEvents.fireWarDeclared(c);
        return c.id;
    }

    /**
     * Removes the pending conflict between the two nations, but only if its
     * {@code nextRetryMs} is 0. Returns whether a conflict was removed.
     */
    public boolean declineWar(UUID aggressorNation, UUID defenderNation) {
        WarConflict c = getPendingConflictBetween(aggressorNation, defenderNation);
        // Conflicts from proposeWar carry nextRetryMs 1, so for them this returns false and
        // changes nothing.
        if (c == null || c.nextRetryMs != 0L) return false;
        conflicts.remove(c.id);
        setDirty();
        return true;
    }

    /** Mark a pending conflict as now-active and record the activation timestamp. */
    public void activateWar(UUID conflictId) {
        WarConflict c = conflicts.get(conflictId);
        // Unknown ids and already active conflicts are ignored, so repeated activation fires
        // WarStarted once.
        if (c == null || c.active) return;
        c.markActivated();
        setDirty();
        NationEvents.fireWarStarted(c);
    }

    /**
     * A nation surrenders — removes it from all active conflicts where it is involved.
     * If a conflict empties out (one side has no nations left), that conflict is ended.
     */
    public boolean surrender(UUID nationId) {
        boolean ended = false;
        var toEnd = new ArrayList<WarConflict>();
        for (var c : conflicts.values()) {
            // Pending conflicts are skipped, so surrender does not withdraw a scheduled
            // declaration.
            if (!c.active || !c.isInvolved(nationId)) continue;
            c.aggressorSide.remove(nationId);
            c.defenderSide.remove(nationId);
            setDirty();
            // A side with several nations keeps fighting without the surrendering one; ended is
            // true only if some conflict lost a whole side.
            if (c.aggressorSide.isEmpty() || c.defenderSide.isEmpty()) {
                toEnd.add(c);
                ended = true;
            }
        }
        for (var c : toEnd) {
            conflicts.remove(c.id);
            NationEvents.fireWarEnded(c, NationEvents.WarEndReason.SURRENDER);
        }
        if (ended) setDirty();
        return ended;
    }

    public void endConflict(UUID conflictId, NationEvents.WarEndReason reason) {
        WarConflict c = conflicts.remove(conflictId);
        // Marked dirty even for an unknown id; the event fires only when a conflict was removed.
        setDirty();
        if (c != null) NationEvents.fireWarEnded(c, reason);
    }

    // ---- Peace treaty (both sides must consent) ----

    public boolean hasPendingPeaceRequest(UUID receiver, UUID sender) {
        return peaceRequests.getOrDefault(receiver, Collections.emptySet()).contains(sender);
    }

    public void proposePeace(UUID sender, UUID receiver) {
        // Keyed by receiver, like ally requests, so hasPendingPeaceRequest(receiver, sender) sees
        // it.
        peaceRequests.computeIfAbsent(receiver, k -> new HashSet<>()).add(sender);
        setDirty();
    }

    /**
     * Requests in both directions are cleared even when no war exists; only an active war is
     * ended, with PEACE_TREATY.
     */
    public void acceptPeace(UUID sender, UUID receiver) {
        peaceRequests.getOrDefault(receiver, new HashSet<>()).remove(sender);
        peaceRequests.getOrDefault(sender, new HashSet<>()).remove(receiver);
        WarConflict war = getActiveConflictBetween(sender, receiver);
        if (war != null) {
            conflicts.remove(war.id);
            NationEvents.fireWarEnded(war, NationEvents.WarEndReason.PEACE_TREATY);
        }
        setDirty();
    }

    public void declinePeace(UUID receiver, UUID sender) {
        Set<UUID> set = peaceRequests.get(receiver);
        if (set != null) set.remove(sender);
        setDirty();
    }

    // ---- Relation ----

    public enum Relation {
        NEUTRAL, ALLY_SENT, ALLY_INCOMING, ALLY,
        AT_WAR,
        PEACE_SENT, PEACE_INCOMING,
        WAR_PROPOSED_SENT, WAR_PROPOSED_INCOMING   // pending (scheduled) declaration
    }

    /**
     * Precedence is alliance, then active war, then pending war, then ally requests. Example: A at
     * war with B proposes peace, so peaceRequests.get(B) contains A; getRelation(A, B) gives
     * PEACE_SENT and getRelation(B, A) gives PEACE_INCOMING.
     */
    public Relation getRelation(UUID myNation, UUID otherNation) {
        if (areAllies(myNation, otherNation)) return Relation.ALLY;

        WarConflict active = getActiveConflictBetween(myNation, otherNation);
        if (active != null) {
            if (hasPendingPeaceRequest(otherNation, myNation)) return Relation.PEACE_SENT;
            if (hasPendingPeaceRequest(myNation, otherNation)) return Relation.PEACE_INCOMING;
            return Relation.AT_WAR;
        }

        WarConflict pending = getPendingConflictBetween(myNation, otherNation);
        if (pending != null) {
            // The side that holds myNation decides the direction, so every nation on the aggressor
            // side sees SENT.
            return pending.aggressorSide.contains(myNation)
                ? Relation.WAR_PROPOSED_SENT : Relation.WAR_PROPOSED_INCOMING;
        }

        if (hasPendingAllyRequest(otherNation, myNation)) return Relation.ALLY_SENT;
        if (hasPendingAllyRequest(myNation, otherNation)) return Relation.ALLY_INCOMING;
        return Relation.NEUTRAL;
    }

    // ---- Chunk ----

    public Nation getChunkOwner(String dim, int chunkX, int chunkZ) {
        // First nation in HashMap order that claims the chunk, or null if none; cost grows with
        // the number of nations.
        for (Nation n : nations.values()) if (n.isClaimed(dim, chunkX, chunkZ)) return n;
        return null;
    }
}
