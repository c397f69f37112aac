/*
 * Checks the NationRole rank order and invite right, how Nation grants and revokes member
 * permissions, the claim limit from NationsConfig.calcMaxClaims, and Nation's packing of a chunk's
 * x and z into one long.
 */
package com.rennelia.nation;

import com.rennelia.config.NationsConfig;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Role ranks, member permissions, the claim limit formula and the chunk encoding. */
class NationRulesTest {

    @Test
    void rolesAndMemberPermissions() {
        assertTrue(NationRole.LEADER.canManage(NationRole.CO_LEADER));
        assertTrue(NationRole.CO_LEADER.canManage(NationRole.OFFICER));
        assertTrue(NationRole.OFFICER.canManage(NationRole.MEMBER));
        assertFalse(NationRole.MEMBER.canManage(NationRole.OFFICER));
        assertFalse(NationRole.CO_LEADER.canManage(NationRole.LEADER));
        // No role manages its own rank, so, for example, two officers cannot act on each other.
        for (NationRole r : NationRole.values()) assertFalse(r.canManage(r), r + " manages itself");
        Set<NationRole> inviters = EnumSet.noneOf(NationRole.class);
        for (NationRole r : NationRole.values()) if (r.canInvite()) inviters.add(r);
        assertEquals(EnumSet.of(NationRole.LEADER, NationRole.CO_LEADER, NationRole.OFFICER), inviters);

        UUID leader = UUID.randomUUID(), co = UUID.randomUUID(), member = UUID.randomUUID(), outsider = UUID.randomUUID();
        Nation n = new Nation(UUID.randomUUID(), "Rome", leader);
        n.addMember(co);
        n.setRole(co, NationRole.CO_LEADER);
        n.addMember(member);
        // The grant goes to someone who is not a member, and it must have no effect.
        n.grantPermission(outsider, NationPermission.CLAIM);
        for (NationPermission p : NationPermission.values()) {
            // Leader and co-leader hold every permission by role without any grant; a plain member
            // holds none until granted.
            assertTrue(n.hasPermission(leader, p));
            assertTrue(n.hasPermission(co, p));
            assertFalse(n.hasPermission(member, p));
            assertFalse(n.hasPermission(outsider, p));
        }
        n.grantPermission(member, NationPermission.CLAIM);
        n.grantPermission(member, NationPermission.UNCLAIM);
        n.revokePermission(member, NationPermission.UNCLAIM);
        assertTrue(n.hasPermission(member, NationPermission.CLAIM));
        assertFalse(n.hasPermission(member, NationPermission.UNCLAIM));
        assertEquals(EnumSet.allOf(NationPermission.class), n.getPermissions(leader));
        assertEquals(Set.of(NationPermission.CLAIM), n.getPermissions(member));
        assertEquals(Set.of(), n.getPermissions(outsider));
        // a member who leaves and comes back starts without grants
        n.removeMember(member);
        n.addMember(member);
        assertFalse(n.hasPermission(member, NationPermission.CLAIM));
    }

    @Test
    void claimLimitFormula() {
        // The claims section of the shared static config is swapped for a fresh object and put
        // back in finally, so the changed values do not leak into other tests.
        NationsConfig.Claims saved = NationsConfig.get().claims;
        NationsConfig.Claims c = new NationsConfig.Claims();
        NationsConfig.get().claims = c;
        try {
            // With base 50, 10 per member and cap 500, 8 members give 50 + 80 = 130, and 50
            // members give 550 cut to 500. A cap of -1 leaves 550 uncut, and a cap of 0 gives 0
            // even for 3 members.
            c.baseClaimsPerNation = 50;
            c.claimsPerMember = 10;
            c.maxClaimsCap = 500;
            assertEquals(130, NationsConfig.calcMaxClaims(8));
            assertEquals(500, NationsConfig.calcMaxClaims(50));
            c.maxClaimsCap = -1;
            assertEquals(550, NationsConfig.calcMaxClaims(50));
            c.maxClaimsCap = 0;
            assertEquals(0, NationsConfig.calcMaxClaims(3));
        } finally {
            NationsConfig.get().claims = saved;
        }
    }

    @Test
    void chunkEncodingWithNegativeCoordinates() {
        // Fixes the exact long for one pair with a negative z, so a change to the layout fails
        // here and not only in the round trip below.
        assertEquals(0x00000001_FFFFFFFFL, Nation.encodeChunk(1, -1));
        // The samples cover each sign mix, large world coordinates and both int extremes.
        int[][] samples = {{1, -1}, {-1, 1}, {-1, -1}, {-1875000, -1875000}, {-7, 123456},
                {Integer.MIN_VALUE, Integer.MAX_VALUE}, {Integer.MAX_VALUE, Integer.MIN_VALUE}};
        for (int[] s : samples) {
            long e = Nation.encodeChunk(s[0], s[1]);
            assertEquals(s[0], Nation.decodeChunkX(e), "x of " + s[0] + "," + s[1]);
            assertEquals(s[1], Nation.decodeChunkZ(e), "z of " + s[0] + "," + s[1]);
        }
        // Swapping which coordinate is -1 must give different keys, so a negative z cannot spread
        // into the x half.
        assertNotEquals(Nation.encodeChunk(0, -1), Nation.encodeChunk(-1, 0));
    }
}
