package com.rennelia.nation;

import com.rennelia.nation.NationsSavedData.Relation;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** NationsSavedData.getRelation: which state shows when several hold at once, from each side. */
class RelationPrecedenceTest {

    @Test
    void relationPrecedence() {
        NationsSavedData d = new NationsSavedData();
        UUID a = d.createNation("A", UUID.randomUUID()).getId();
        UUID b = d.createNation("B", UUID.randomUUID()).getId();
        assertRelation(d, a, b, Relation.NEUTRAL, Relation.NEUTRAL);

        d.proposeAlly(a, b);
        assertRelation(d, a, b, Relation.ALLY_SENT, Relation.ALLY_INCOMING);

        UUID first = d.proposeWar(a, b, 1_000L);
        d.proposeAlly(b, a); // an ally request beside the pending war
        assertRelation(d, a, b, Relation.WAR_PROPOSED_SENT, Relation.WAR_PROPOSED_INCOMING);

        d.activateWar(first);
        UUID second = d.proposeWar(b, a, 2_000L); // a pending war beside the active one
        assertRelation(d, a, b, Relation.AT_WAR, Relation.AT_WAR);
        d.proposePeace(a, b);
        assertRelation(d, a, b, Relation.PEACE_SENT, Relation.PEACE_INCOMING);

        d.acceptAlly(b, a); // ends the active war; the pending one stays
        d.activateWar(second); // now allied and at war at once
        d.proposePeace(b, a);
        assertRelation(d, a, b, Relation.ALLY, Relation.ALLY);
    }

    private static void assertRelation(NationsSavedData d, UUID a, UUID b, Relation fromA, Relation fromB) {
        assertEquals(fromA, d.getRelation(a, b), "seen from A");
        assertEquals(fromB, d.getRelation(b, a), "seen from B");
    }
}
