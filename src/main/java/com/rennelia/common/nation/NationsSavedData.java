/*
 * Keeps every nation, the player-to-nation index, alliance pairs, pending ally and peace requests
 * and war conflicts in one world-saved object, and converts all of it to and from NBT. Each
 * mutator changes the maps, calls m_77762_ and, for creation, disbanding and war transitions,
 * posts a Forge event. A war is one WarConflict record that starts pending (active false) and
 * later becomes active through activateWar. Accepting an alliance or a peace treaty, disbanding a
 * nation, surrendering or calling endConflict removes the record. Lookups scan the maps linearly,
 * so if several records match, which one is returned follows HashMap iteration order.
 */
package com.rennelia.common.nation;

import com.rennelia.api.event.NationEvent;
import com.rennelia.api.event.WarEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;

/**
 * World-persisted data layer for all nations, their membership, inter-nation
 * diplomacy, and war state. Owns the canonical collections.
 */
public class NationsSavedData extends SavedData {
    /**
     * Storage name passed to getOrCreate; changing it makes existing worlds load empty data.
     */
    private static final String DATA_NAME = "nations_data";

    /**
     * Keyed by nation id; this map holds the Nation objects that the other structures refer to by
     * id.
     */
    private final Map<UUID, Nation> nations = new HashMap<>();
    /**
     * Derived index that is never written by m_7176_; load rebuilds it from each nation's member
     * keys, and the mutators below keep it in step.
     */
    private final Map<UUID, UUID> playerToNation = new HashMap<>();

    /** Pair keys formatted as "uuidA:uuidB" (smaller UUID first). */
    private final Set<String> allies = new HashSet<>();
    /**
     * Keyed by the conflict's own id, not by nation; holds both pending and active conflicts, told
     * apart only by WarConflict.active.
     */
    private final Map<UUID, WarConflict> conflicts = new HashMap<>();

    /** receiverNationId -> set of senderNationIds with pending ally requests */
    private final Map<UUID, Set<UUID>> allyRequests = new HashMap<>();

    /** receiverNationId -> set of senderNationIds with pending peace requests */
    private final Map<UUID, Set<UUID>> peaceRequests = new HashMap<>();

    /**
     * Builds a fresh instance from a saved tag; a missing list key yields an empty list, so absent
     * sections simply load as empty.
     */
    public static NationsSavedData load(CompoundTag tag) {
        NationsSavedData d = new NationsSavedData();

        ListTag nl = tag.m_128437_("nations", 10);
        for (int i = 0; i < nl.size(); i++) {
            // If a player appears in two saved nations, the index ends up pointing at whichever
            // nation is loaded last.
            Nation n = Nation.load(nl.m_128728_(i));
            d.nations.put(n.getId(), n);
            for (UUID uid : n.getMembers().keySet()) {
                d.playerToNation.put(uid, n.getId());
            }
        }

        ListTag al = tag.m_128437_("allies", 8);
        for (int i = 0; i < al.size(); i++) {
            d.allies.add(al.m_128778_(i));
        }

        ListTag cl = tag.m_128437_("conflicts", 10);
        for (int i = 0; i < cl.size(); i++) {
            WarConflict c = WarConflict.load(cl.m_128728_(i));
            d.conflicts.put(c.id, c);
        }

        // Migrate old "wars" list (pairKey strings) into ACTIVE conflicts.
        ListTag wl = tag.m_128437_("wars", 8);
        // Entries that do not split into exactly two parts are skipped; a part that is not a valid
        // UUID makes UUID.fromString throw and aborts the load.
        for (int i = 0; i < wl.size(); i++) {
            String pair = wl.m_128778_(i);
            String[] parts = pair.split(":");
            if (parts.length != 2) {
                continue;
            }
            UUID a = UUID.fromString(parts[0]);
            UUID b = UUID.fromString(parts[1]);
            // The pair is skipped if an active conflict already covers it, so a world with both
            // "conflicts" and "wars" does not get duplicates; new entries get start time 0 and are
            // activated at load time.
            if (d.getActiveConflictBetween(a, b) == null) {
                WarConflict c = new WarConflict(UUID.randomUUID(), a, b, 0L);
                c.markActivated();
                d.conflicts.put(c.id, c);
            }
        }

        // Absent keys leave the maps empty, which covers saves written before requests were
        // stored.
        loadUUIDSetMap(tag, "allyRequests", d.allyRequests);
        loadUUIDSetMap(tag, "peaceRequests", d.peaceRequests);

        return d;
    }

    /**
     * Writes nations, allies, conflicts and both request maps; "wars" is never written, so
     * migrated conflicts persist under "conflicts" from the next save on.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag nl = new ListTag();
        for (Nation n : nations.values()) {
            nl.add(n.save());
        }
        tag.m_128365_("nations", nl);

        ListTag al = new ListTag();
        allies.forEach(s -> al.add(StringTag.m_129297_(s)));
        tag.m_128365_("allies", al);

        ListTag cl = new ListTag();
        for (WarConflict c : conflicts.values()) {
            cl.add(c.save());
        }
        tag.m_128365_("conflicts", cl);

        tag.m_128365_("allyRequests", saveUUIDSetMap(allyRequests));
        tag.m_128365_("peaceRequests", saveUUIDSetMap(peaceRequests));

        return tag;
    }

    /**
     * Each child key of the compound is a receiver nation id whose string list holds sender ids; a
     * key that is not a UUID makes UUID.fromString throw.
     */
    private static void loadUUIDSetMap(CompoundTag tag, String key, Map<UUID, Set<UUID>> dest) {
        if (!tag.m_128441_(key)) {
            return;
        }
        CompoundTag ct = tag.m_128469_(key);
        for (String k : ct.m_128431_()) {
            UUID receiver = UUID.fromString(k);
            Set<UUID> senders = new HashSet<>();
            ListTag sl = ct.m_128437_(k, 8);
            for (int i = 0; i < sl.size(); i++) {
                senders.add(UUID.fromString(sl.m_128778_(i)));
            }
            dest.put(receiver, senders);
        }
    }

    /**
     * Inverse of loadUUIDSetMap; receivers whose sender set has become empty are still written as
     * empty lists.
     */
    private static CompoundTag saveUUIDSetMap(Map<UUID, Set<UUID>> map) {
        CompoundTag ct = new CompoundTag();
        for (Map.Entry<UUID, Set<UUID>> e : map.entrySet()) {
            ListTag sl = new ListTag();
            e.getValue().forEach(u -> sl.add(StringTag.m_129297_(u.toString())));
            ct.m_128365_(e.getKey().toString(), sl);
        }
        return ct;
    }

    /**
     * Passes load as the reader and the no-arg constructor as the factory, both under DATA_NAME.
     */
    public static NationsSavedData getOrCreate(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(NationsSavedData::load, NationsSavedData::new, DATA_NAME);
    }

    // -------------------------------------------------------------------------
    // Nation CRUD
    // -------------------------------------------------------------------------

    public Collection<Nation> getAllNations() {
        // Read-only view backed by the live map, so it reflects later changes and must not be
        // iterated while a mutator runs.
        return Collections.unmodifiableCollection(nations.values());
    }

    /**
     * Returns null for an unknown id.
     */
    public Nation getNation(UUID id) {
        return nations.get(id);
    }

    public Collection<WarConflict> getAllConflicts() {
        return Collections.unmodifiableCollection(conflicts.values());
    }

    public WarConflict getConflict(UUID id) {
        return conflicts.get(id);
    }

    /**
     * Null when the player has no index entry or the indexed nation no longer exists.
     */
    public Nation getPlayerNation(UUID playerUUID) {
        UUID nid = playerToNation.get(playerUUID);
        return nid != null ? nations.get(nid) : null;
    }

    /**
     * Comparison ignores case, so "Alpha" blocks "ALPHA"; createNation itself does not call this.
     */
    public boolean isNationNameTaken(String name) {
        return nations.values().stream()
                .anyMatch(n -> n.getName().equalsIgnoreCase(name));
    }

    /**
     * The leader's index entry is overwritten, so a leader who was in another nation now resolves
     * to the new one.
     */
    public Nation createNation(String name, UUID leaderId) {
        Nation n = new Nation(UUID.randomUUID(), name, leaderId);
        nations.put(n.getId(), n);
        playerToNation.put(leaderId, n.getId());
        m_77762_();
        MinecraftForge.EVENT_BUS.post(new NationEvent.Created(n));
        return n;
    }

    public void disbandNation(UUID nationId) {
        // Removing first means the forEach below runs only over the other nations.
        Nation n = nations.remove(nationId);
        if (n == null) {
            return;
        }
        for (UUID uid : n.getMembers().keySet()) {
            playerToNation.remove(uid);
        }
        // Remove from allies set and pending requests
        nations.values().forEach(other -> {
            allies.remove(NationsSavedData.pairKey(nationId, other.getId()));
            // getOrDefault with a throwaway set makes the removal a no-op when the receiver has no
            // requests.
            allyRequests.getOrDefault(other.getId(), new HashSet<>()).remove(nationId);
            peaceRequests.getOrDefault(other.getId(), new HashSet<>()).remove(nationId);
        });
        allyRequests.remove(nationId);
        peaceRequests.remove(nationId);
        // Remove from conflicts: strip from side sets; end side-empty conflicts.
        // Collect first to avoid concurrent modification on conflicts map.
        List<WarConflict> toRemove = new ArrayList<>();
        // Both pending and active conflicts are stripped; a conflict the nation was not part of
        // keeps its sides and is not ended.
        for (WarConflict c : conflicts.values()) {
            c.aggressorSide.remove(nationId);
            c.defenderSide.remove(nationId);
            if (c.aggressorSide.isEmpty() || c.defenderSide.isEmpty()) {
                toRemove.add(c);
            }
        }
        for (WarConflict c : toRemove) {
            // Removal happens after iteration so the map is not modified mid-loop; each ended
            // conflict gets its own NATION_DISBANDED event.
            conflicts.remove(c.id);
            MinecraftForge.EVENT_BUS.post(
                new WarEvent.Ended(c, WarEvent.Ended.Reason.NATION_DISBANDED));
        }
        m_77762_();
        MinecraftForge.EVENT_BUS.post(new NationEvent.Disbanded(n));
    }

    /**
     * An unknown nation id is silently ignored; the player's index entry is overwritten, and the
     * invite is cleared after the member is added.
     */
    public void addMemberToNation(UUID nationId, UUID playerUUID) {
        Nation n = nations.get(nationId);
        if (n == null) {
            return;
        }
        n.addMember(playerUUID);
        n.removeInvite(playerUUID);
        playerToNation.put(playerUUID, nationId);
        m_77762_();
    }

    /**
     * Only the index entry is removed, whatever nation it pointed to.
     */
    public void removeMemberFromNation(UUID nationId, UUID playerUUID) {
        Nation n = nations.get(nationId);
        if (n == null) {
            return;
        }
        n.removeMember(playerUUID);
        playerToNation.remove(playerUUID);
        m_77762_();
    }

    // -------------------------------------------------------------------------
    // Alliance
    // -------------------------------------------------------------------------

    private static String pairKey(UUID a, UUID b) {
        // Orders the two ids with UUID.compareTo so the key is the same for either argument order;
        // for example pairKey(B, A) and pairKey(A, B) both give "A:B" when A sorts first.
        return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
    }

    public boolean areAllies(UUID a, UUID b) {
        return allies.contains(pairKey(a, b));
    }

    // -------------------------------------------------------------------------
    // War — conflict lookup
    // -------------------------------------------------------------------------

    /** True iff there is an active conflict between these two nations. */
    public boolean areAtWar(UUID a, UUID b) {
        // Pending proposals do not count; only conflicts with active true do.
        return getActiveConflictBetween(a, b) != null;
    }

    public WarConflict getActiveConflictBetween(UUID a, UUID b) {
        for (WarConflict c : conflicts.values()) {
            // areEnemies checks both orientations, so argument order does not matter; allies on
            // the same side never match.
            if (c.active && c.areEnemies(a, b)) {
                return c;
            }
        }
        return null;
    }

    public WarConflict getPendingConflictBetween(UUID a, UUID b) {
        for (WarConflict c : conflicts.values()) {
            if (!c.active && c.areEnemies(a, b)) {
                return c;
            }
        }
        return null;
    }

    /** All conflicts (pending + active) where the nation is on either side. */
    public List<WarConflict> getConflictsInvolving(UUID nationId) {
        // Returns a new list, so callers may modify it; it includes both pending and active
        // conflicts.
        List<WarConflict> list = new ArrayList<>();
        for (WarConflict c : conflicts.values()) {
            if (c.isInvolved(nationId)) {
                list.add(c);
            }
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // Alliance mutations
    // -------------------------------------------------------------------------

    public boolean hasPendingAllyRequest(UUID receiver, UUID sender) {
        // Argument order is receiver first, then sender.
        return allyRequests.getOrDefault(receiver, Collections.emptySet()).contains(sender);
    }

    public void proposeAlly(UUID senderNation, UUID receiverNation) {
        // Adding an existing sender again has no effect beyond marking the data.
        allyRequests.computeIfAbsent(receiverNation, k -> new HashSet<>()).add(senderNation);
        m_77762_();
    }

    public void acceptAlly(UUID senderNation, UUID receiverNation) {
        // Requests are cleared in both directions so a crossed pair of proposals leaves nothing
        // behind.
        allyRequests.getOrDefault(receiverNation, new HashSet<>()).remove(senderNation);
        allyRequests.getOrDefault(senderNation, new HashSet<>()).remove(receiverNation);
        // Immediately end any active war between them
        WarConflict war = getActiveConflictBetween(senderNation, receiverNation);
        if (war != null) {
            conflicts.remove(war.id);
            MinecraftForge.EVENT_BUS.post(
                new WarEvent.Ended(war, WarEvent.Ended.Reason.ALLIANCE));
        }
        allies.add(pairKey(senderNation, receiverNation));
        m_77762_();
    }

    /**
     * Parameter order is receiver then sender, the reverse of proposeAlly.
     */
    public void declineAlly(UUID receiverNation, UUID senderNation) {
        Set<UUID> set = allyRequests.get(receiverNation);
        if (set != null) {
            set.remove(senderNation);
        }
        m_77762_();
    }

    /**
     * Only the alliance pair is removed; any pending requests between the nations stay.
     */
    public void breakAlliance(UUID a, UUID b) {
        allies.remove(pairKey(a, b));
        m_77762_();
    }

    // -------------------------------------------------------------------------
    // War mutations
    //
    // PROPOSED stage is represented by a WarConflict with active=false.
    // ACTIVE stage is a WarConflict with active=true.
    // -------------------------------------------------------------------------

    /**
     * Proposes war from aggressor to defender with a scheduled start time.
     * If a proposal already exists between these nations (either direction),
     * it is replaced so the new scheduled time takes effect.
     * @return the new conflict's UUID.
     */
    public UUID proposeWar(UUID aggressor, UUID defender, long scheduledStartMs) {
        // Only pending conflicts are replaced; an active conflict between the pair is left
        // untouched and a new pending one is added beside it.
        WarConflict existing = getPendingConflictBetween(aggressor, defender);
        if (existing != null) {
            conflicts.remove(existing.id);
        }
        // Cancel any alliance, ally or peace requests between these nations
        allies.remove(pairKey(aggressor, defender));
        allyRequests.getOrDefault(defender, new HashSet<>()).remove(aggressor);
        allyRequests.getOrDefault(aggressor, new HashSet<>()).remove(defender);
        peaceRequests.getOrDefault(defender, new HashSet<>()).remove(aggressor);
        peaceRequests.getOrDefault(aggressor, new HashSet<>()).remove(defender);

        WarConflict c = new WarConflict(UUID.randomUUID(), aggressor, defender, scheduledStartMs);
        // A new proposal starts with nextRetryMs 1 rather than the constructor's 0.
        c.nextRetryMs = 1L;
        conflicts.put(c.id, c);
        m_77762_();
        MinecraftForge.EVENT_BUS.post(new WarEvent.Declared(c));
        return c.id;
    }

    /**
     * Accepts a pending war proposal (defender calls this).
     * Does not activate the war; only sets nextRetryMs on the pending conflict.
     * @return the accepted conflict, or null if not found.
     */
    public WarConflict acceptWar(UUID aggressorNation, UUID defenderNation) {
        // Looks the conflict up in either direction, so swapping the arguments finds the same
        // record.
        WarConflict c = getPendingConflictBetween(aggressorNation, defenderNation);
        if (c == null) {
            return null;
        }
        // Writes only nextRetryMs; active stays false and no event is posted.
        c.nextRetryMs = 1L;
        m_77762_();
        return c;
    }

    /**
     * Declines a pending war proposal (defender calls this).
     * Only succeeds while the pending conflict's nextRetryMs is 0.
     * @return true if the war was declined, false otherwise.
     */
    public boolean declineWar(UUID aggressorNation, UUID defenderNation) {
        WarConflict c = getPendingConflictBetween(aggressorNation, defenderNation);
        // The conflict is removed only when nextRetryMs is exactly 0; otherwise nothing changes
        // and false is returned.
        if (c != null && c.nextRetryMs == 0) {
            conflicts.remove(c.id);
            m_77762_();
            return true;
        }
        return false;
    }

    /** Marks a conflict as active. */
    public void activateWar(UUID conflictId) {
        WarConflict c = conflicts.get(conflictId);
        // Unknown ids and already-active conflicts are ignored, so calling it twice posts Started
        // only once.
        if (c != null && !c.active) {
            c.markActivated();
            m_77762_();
            MinecraftForge.EVENT_BUS.post(new WarEvent.Started(c));
        }
    }

    /**
     * Nation withdraws from all active wars; conflicts left with an empty side end.
     * @return true if any active conflict was ended.
     */
    public boolean surrender(UUID nationId) {
        boolean ended = false;
        List<WarConflict> toEnd = new ArrayList<>();
        for (WarConflict c : conflicts.values()) {
            // Pending proposals are skipped, so surrendering never cancels a war that has not
            // started.
            if (!c.active || !c.isInvolved(nationId)) {
                continue;
            }
            c.aggressorSide.remove(nationId);
            c.defenderSide.remove(nationId);
            m_77762_();
            // Example: aggressors {A, C} against defenders {B}; if A surrenders, {C} against {B}
            // continues, while if B surrenders the defender side empties and the conflict ends.
            if (c.aggressorSide.isEmpty() || c.defenderSide.isEmpty()) {
                toEnd.add(c);
                ended = true;
            }
            // If both sides still have nations, the conflict continues.
        }
        for (WarConflict c : toEnd) {
            // Removal and events happen after the scan; listeners see the conflict already gone
            // from the map.
            conflicts.remove(c.id);
            MinecraftForge.EVENT_BUS.post(
                new WarEvent.Ended(c, WarEvent.Ended.Reason.SURRENDER));
        }
        if (ended) {
            m_77762_();
        }
        return ended;
    }

    /** Removes a conflict regardless of side state. */
    public void endConflict(UUID conflictId, WarEvent.Ended.Reason reason) {
        // The data is marked even when the id is unknown, but Ended is posted only if a conflict
        // was removed.
        WarConflict c = conflicts.remove(conflictId);
        m_77762_();
        if (c != null) {
            MinecraftForge.EVENT_BUS.post(new WarEvent.Ended(c, reason));
        }
    }

    // -------------------------------------------------------------------------
    // Peace treaty
    // -------------------------------------------------------------------------

    public boolean hasPendingPeaceRequest(UUID receiver, UUID sender) {
        return peaceRequests.getOrDefault(receiver, Collections.emptySet()).contains(sender);
    }

    public void proposePeace(UUID sender, UUID receiver) {
        // Parameter order is sender then receiver, matching proposeAlly.
        peaceRequests.computeIfAbsent(receiver, k -> new HashSet<>()).add(sender);
        m_77762_();
    }

    public void acceptPeace(UUID sender, UUID receiver) {
        // Clears requests both ways; ending the war does not create an alliance.
        peaceRequests.getOrDefault(receiver, new HashSet<>()).remove(sender);
        peaceRequests.getOrDefault(sender, new HashSet<>()).remove(receiver);
        WarConflict war = getActiveConflictBetween(sender, receiver);
        if (war != null) {
            conflicts.remove(war.id);
            MinecraftForge.EVENT_BUS.post(
                new WarEvent.Ended(war, WarEvent.Ended.Reason.PEACE_TREATY));
        }
        m_77762_();
    }

    /**
     * Parameter order is receiver then sender, the reverse of proposePeace.
     */
    public void declinePeace(UUID receiver, UUID sender) {
        Set<UUID> set = peaceRequests.get(receiver);
        if (set != null) {
            set.remove(sender);
        }
        m_77762_();
    }

    // -------------------------------------------------------------------------
    // Relation helper
    // -------------------------------------------------------------------------

    public enum Relation {
        NEUTRAL,
        ALLY_SENT,           // I sent ally request, they haven't accepted
        ALLY_INCOMING,       // They sent ally request, I haven't accepted
        ALLY,
        AT_WAR,
        PEACE_SENT,          // I proposed peace, they haven't responded
        PEACE_INCOMING,      // They proposed peace, I haven't responded
        WAR_PROPOSED_SENT,   // I proposed war, not confirmed yet
        WAR_PROPOSED_INCOMING // They proposed war, I haven't confirmed yet
    }

    /**
     * Checks run in a fixed precedence: alliance, then active war with peace requests, then
     * pending war, then ally requests, then neutral. Example: if the two nations are allied and an
     * ally request is also pending, the result is ALLY.
     */
    public Relation getRelation(UUID myNation, UUID otherNation) {
        if (areAllies(myNation, otherNation)) {
            return Relation.ALLY;
        }
        WarConflict active = getActiveConflictBetween(myNation, otherNation);
        if (active != null) {
            if (hasPendingPeaceRequest(otherNation, myNation)) {
                return Relation.PEACE_SENT;
            }
            if (hasPendingPeaceRequest(myNation, otherNation)) {
                return Relation.PEACE_INCOMING;
            }
            return Relation.AT_WAR;
        }
        WarConflict pending = getPendingConflictBetween(myNation, otherNation);
        if (pending != null) {
            // Being on the aggressor side, including as a later joiner, counts as having proposed.
            return pending.aggressorSide.contains(myNation)
                ? Relation.WAR_PROPOSED_SENT : Relation.WAR_PROPOSED_INCOMING;
        }
        if (hasPendingAllyRequest(otherNation, myNation)) {
            return Relation.ALLY_SENT;
        }
        if (hasPendingAllyRequest(myNation, otherNation)) {
            return Relation.ALLY_INCOMING;
        }
        return Relation.NEUTRAL;
    }

    // -------------------------------------------------------------------------
    // Claim lookup
    // -------------------------------------------------------------------------

    public Nation getChunkOwner(String dim, int chunkX, int chunkZ) {
        // Returns the first nation whose claims contain the chunk, or null if none does.
        for (Nation n : nations.values()) {
            if (n.isClaimed(dim, chunkX, chunkZ)) {
                return n;
            }
        }
        return null;
    }
}
