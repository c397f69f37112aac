/*
 * Round-trips Nation, WarConflict and NationsSavedData through a compressed NBT file and compares
 * each field after load. The second test also builds a world tag by hand that keeps wars as
 * "nationA:nationB" strings beside a "conflicts" list. It checks that load turns each string pair
 * into an active conflict unless the two nations already have one.
 */
package com.rennelia.nation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Saving and loading a nation, a war and the world's nation data, through an NBT file as the world does. */
class NationPersistenceTest {
    private static final String OW = "minecraft:overworld", NETHER = "minecraft:the_nether";

    @TempDir Path dir;

    /**
     * Every call writes and reads the same t.dat, so each round trip replaces the last. Going
     * through the file, not just the tag, catches values that do not survive compressed NBT.
     */
    private CompoundTag viaFile(CompoundTag tag) throws IOException {
        Path f = dir.resolve("t.dat");
        NbtIo.writeCompressed(tag, f);
        return NbtIo.readCompressed(f);
    }

    @Test
    void nationAndWarRoundTrip() throws IOException {
        UUID leader = UUID.randomUUID(), member = UUID.randomUUID(), officer = UUID.randomUUID(), invited = UUID.randomUUID();
        Nation n = new Nation(UUID.randomUUID(), "Rome", leader);
        n.setColor("Gold");
        n.addMember(member);
        n.setRole(officer, NationRole.OFFICER);
        n.addInvite(invited);
        // The claims mix two dimensions and negative coordinates, so the saved form must keep the
        // dimension with each chunk.
        n.claimChunk(OW, -5, 7);
        n.claimChunk(OW, 2, -300);
        n.claimChunk(NETHER, -1, -1);
        // Only one of the three claims is forced, so the forced set is checked as its own subset
        // of the claims.
        n.setChunkForced(OW, -5, 7, true);
        n.grantPermission(member, NationPermission.CLAIM);
        n.grantPermission(member, NationPermission.FORCELOAD);

        Nation l = Nation.load(viaFile(n.save()));
        assertEquals(n.getId(), l.getId());
        assertEquals("Rome", l.getName());
        assertEquals(leader, l.getLeaderId());
        assertEquals("Gold", l.getColor());
        assertEquals(n.getMembers(), l.getMembers());
        assertEquals(Set.of(invited), l.getPendingInvites());
        assertEquals(n.getClaims(), l.getClaims());
        assertEquals(n.getForcedChunks(), l.getForcedChunks());
        assertEquals(Set.of(NationPermission.CLAIM, NationPermission.FORCELOAD), l.getPermissions(member));
        // The officer was given no grants, so the loaded nation must hold an empty set for it.
        assertEquals(Set.of(), l.getPermissions(officer));

        WarConflict c = new WarConflict(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 123_456L);
        // Adds six extra nations per side; comparing the sides as lists checks that their order
        // survives, not only their membership.
        for (int i = 0; i < 6; i++) { c.aggressorSide.add(UUID.randomUUID()); c.defenderSide.add(UUID.randomUUID()); }
        c.active = true;
        c.backoffAttempts = 3;
        c.nextRetryMs = 7L;
        c.startedAtMs = 1_700_000_000_000L;
        c.lastActivityMs = 1_700_000_500_000L;
        WarConflict w = WarConflict.load(viaFile(c.save()));
        assertEquals(c.id, w.id);
        assertEquals(new ArrayList<>(c.aggressorSide), new ArrayList<>(w.aggressorSide));
        assertEquals(new ArrayList<>(c.defenderSide), new ArrayList<>(w.defenderSide));
        assertEquals(c.originalAggressor(), w.originalAggressor());
        assertEquals(c.originalDefender(), w.originalDefender());
        // Packing six fields into one list compares them in a single assert. With boxing, 3
        // matches only an int field and 7L only a long one.
        assertEquals(List.of(123_456L, true, 3, 7L, 1_700_000_000_000L, 1_700_000_500_000L),
                List.of(w.scheduledStartMs, w.active, w.backoffAttempts, w.nextRetryMs, w.startedAtMs, w.lastActivityMs));
    }

    @Test
    void worldDataRoundTripAndLegacyWars() throws IOException {
        NationsSavedData d = new NationsSavedData();
        UUID member = UUID.randomUUID();
        Nation a = d.createNation("A", UUID.randomUUID()), b = d.createNation("B", UUID.randomUUID()),
                c = d.createNation("C", UUID.randomUUID());
        d.addMemberToNation(a.getId(), member);
        d.acceptAlly(a.getId(), b.getId());
        d.proposeWar(a.getId(), c.getId(), 999L);
        d.proposeAlly(c.getId(), a.getId());
        // b's war on c is proposed with start 0 and activated at once, so one conflict is active
        // while a's war on c stays pending at 999.
        d.activateWar(d.proposeWar(b.getId(), c.getId(), 0L));
        d.proposePeace(c.getId(), b.getId());

        NationsSavedData l = NationsSavedData.load(viaFile(d.save(new CompoundTag(), null)));
        assertEquals(3, l.getAllNations().size());
        assertEquals(a.getId(), l.getPlayerNation(member).getId());
        assertEquals(a.getId(), l.getPlayerNation(a.getLeaderId()).getId());
        assertEquals(c.getId(), l.getPlayerNation(c.getLeaderId()).getId());
        assertTrue(l.areAllies(b.getId(), a.getId()));
        assertTrue(l.hasPendingAllyRequest(a.getId(), c.getId()));
        // Requests keep their direction: c proposed to a, so the query with a first is true and
        // the reverse is false. The peace request from c to b works the same way.
        assertFalse(l.hasPendingAllyRequest(c.getId(), a.getId()));
        assertTrue(l.hasPendingPeaceRequest(b.getId(), c.getId()));
        assertFalse(l.hasPendingPeaceRequest(c.getId(), b.getId()));
        assertEquals(2, l.getAllConflicts().size());
        // The pending war is found with c first although a declared it, so the lookup ignores
        // argument order.
        assertEquals(999L, l.getPendingConflictBetween(c.getId(), a.getId()).scheduledStartMs);
        assertEquals(b.getId(), l.getActiveConflictBetween(c.getId(), b.getId()).originalAggressor());

        // An old world: a "wars" list of "nationA:nationB" strings, one pair already at war in "conflicts".
        CompoundTag old = new CompoundTag();
        ListTag nations = new ListTag(), wars = new ListTag(), conflicts = new ListTag();
        for (Nation n : new Nation[]{a, b, c}) nations.add(n.save());
        WarConflict existing = new WarConflict(UUID.randomUUID(), a.getId(), c.getId(), 0L);
        // markActivated turns this into a war already running between a and c.
        existing.markActivated();
        conflicts.add(existing.save());
        wars.add(StringTag.valueOf(a.getId() + ":" + b.getId()));
        // This pair is written c first, the reverse of the existing conflict.
        wars.add(StringTag.valueOf(c.getId() + ":" + a.getId()));
        old.put("nations", nations);
        old.put("conflicts", conflicts);
        old.put("wars", wars);
        // Taken before load, so the timestamps on the conflict built from a string must be set
        // during load.
        long before = System.currentTimeMillis();
        NationsSavedData m = NationsSavedData.load(viaFile(old));
        WarConflict ab = m.getActiveConflictBetween(a.getId(), b.getId());
        assertNotNull(ab);
        assertEquals(a.getId(), ab.originalAggressor());
        assertTrue(ab.startedAtMs >= before && ab.lastActivityMs >= before);
        // There are two conflicts: the existing a–c one and the new a–b one. The c:a string adds
        // nothing because a and c are already at war.
        assertEquals(2, m.getAllConflicts().size());
        assertTrue(m.areAtWar(a.getId(), c.getId()));
    }
}
