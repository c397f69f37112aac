/*
 * JUnit tests for alliances, wars, peace, surrender and PvP, run against one host that is started
 * once for the whole class. Each test uses its own nation names and player names ending in its job
 * number, so tests sharing the one world do not collide. Each acts through GUI clicks or raw
 * payloads, then checks the text players were shown, the relation and conflict data, and whether
 * attacks go through.
 */
package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennelia.nation.NationsSavedData.Relation;
import com.rennelia.nation.WarConflict;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 to 16 and 22: alliances, wars, peace and PvP. Default settings, no other mod. */
class DiplomacyJobsTest extends HostTest {
    /**
     * Static, so one directory, and the one world in it, serve every test of the class.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void boot() { start(dir); }

    static UUID nid(String nation) { return nation(nation).getId(); }

    /**
     * Reads the relation as seen from a toward b; the order matters for one-sided states such as
     * WAR_PROPOSED_INCOMING.
     */
    static Relation relation(String a, String b) { return data().getRelation(nid(a), nid(b)); }

    /**
     * The proposal travels through the GUI and shows as sent on one side and incoming on the
     * other. While allied, the attack is refused; once the alliance is broken, the same attack
     * hits.
     */
    @Test
    void job10_alliances() throws Exception {
        found("Kent", "ann10");
        found("Lyon", "bob10");
        found("Mont", "cid10");
        open("ann10", "Nations");
        clickOnRow("ann10", "Lyon", "Ally");
        assertTrue(row("ann10", "Lyon").contains("→ Ally Sent"));
        open("bob10", "Nations");
        assertTrue(row("bob10", "Kent").contains("← Ally!"));
        clickOnRow("bob10", "Kent", "Accept");
        assertTrue(row("bob10", "Kent").contains("● Ally"));
        String shown = shown();
        assertTrue(shown.contains("ann10: Alliance proposal sent to Lyon."));
        assertTrue(shown.contains("bob10: Kent proposes an alliance! Open Nations GUI to respond."));
        assertTrue(shown.contains("bob10: You are now allied with Kent!"));
        assertTrue(shown.contains("ann10: Lyon accepted your alliance!"));
        assertTrue(shown.contains("ann10: [notification ALLY] Lyon"));
        assertTrue(shown.contains("bob10: [notification ALLY] Kent"));
        assertFalse(host.attack("ann10", "bob10"));

        // Mont proposes by raw payload. Declining it must leave Kent and Mont neutral, just as
        // breaking leaves Kent and Lyon neutral.
        send("cid10", "AllyAction", "Kent", "PROPOSE");
        open("ann10", "Nations");
        clickOnRow("ann10", "Mont", "Decline");
        clickOnRow("ann10", "Lyon", "Break");
        shown = shown();
        assertTrue(shown.contains("ann10: Alliance request from Mont declined."));
        assertTrue(shown.contains("ann10: Alliance with Lyon broken."));
        assertTrue(shown.contains("bob10: Kent broke the alliance!"));
        assertEquals(Relation.NEUTRAL, relation("Kent", "Mont"));
        assertEquals(Relation.NEUTRAL, relation("Kent", "Lyon"));
        assertTrue(host.attack("ann10", "bob10"));
    }

    @Test
    void job11_declareWar() throws Exception {
        found("Nord", "ann11");
        found("Oslo", "bob11");
        found("Pisa", "cid11");
        open("ann11", "Nations");
        clickOnRow("ann11", "Oslo", "Declare War");
        long clicked = System.currentTimeMillis();
        // The "15 min" choice must schedule the start 15 × 60,000 ms after the click, within one
        // second either way.
        host.click("ann11", "15 min", 1);
        WarConflict war = data().getPendingConflictBetween(nid("Nord"), nid("Oslo"));
        assertTrue(war.scheduledStartMs >= clicked + 15 * 60_000L - 1000 && war.scheduledStartMs <= clicked + 15 * 60_000L + 1000);
        // The expected HH:mm is built in the system zone from the stored start, matching what the
        // row and the messages display.
        String at = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(war.scheduledStartMs));
        assertTrue(row("ann11", "Oslo").contains("⚔ War @ " + at));
        open("ann11", "Nation");
        // Shows 14m rather than 15 because a few milliseconds have passed since scheduling, so the
        // remaining whole minutes drop to 14.
        assertTrue(screen("ann11").contains("⚔ War vs Oslo  in 14m"));
        String shown = shown();
        assertTrue(shown.contains("ann11: ⚔ War declared against Oslo! War begins at " + at + "."));
        assertTrue(shown.contains("bob11: ⚔ Nord has declared war on you! War begins at " + at + "."));
        assertTrue(shown.contains("bob11: [notification WAR] Nord"));

        long sent = System.currentTimeMillis();
        // "+0" asks for an immediate start, yet the stored start is at least 5 × 60,000 ms later.
        send("ann11", "DeclareWar", "Pisa", "+0");
        assertTrue(data().getPendingConflictBetween(nid("Nord"), nid("Pisa")).scheduledStartMs >= sent + 5 * 60_000L);
    }

    @Test
    void job12_answerWarDeclaration() throws Exception {
        found("Quay", "ann12");
        found("Rhod", "bob12");
        send("ann12", "DeclareWar", "Rhod", "+10");
        UUID war = data().getPendingConflictBetween(nid("Quay"), nid("Rhod")).id;
        shown();
        // The false answer is refused with a message. The true answer prints nothing to either
        // player and leaves the conflict pending.
        send("bob12", "RespondWar", "Quay", false);
        assertTrue(shown().contains("bob12: This war is already scheduled and cannot be declined."));
        send("bob12", "RespondWar", "Quay", true);
        String shown = shown();
        assertFalse(shown.contains("ann12:") || shown.contains("bob12:"));
        assertFalse(data().getConflict(war).active);
        assertEquals(Relation.WAR_PROPOSED_INCOMING, relation("Rhod", "Quay"));
    }

    @Test
    void job13_warsStartOnTime() throws Exception {
        found("Sado", "ann13");
        found("Tula", "bob13");
        found("Ural", "cid13");
        found("Vaal", "dan13");
        host.quit("dan13");
        // Three wars built directly in the data. One is due with both sides online, one is due
        // against Vaal after its only player quit, and one is due in a minute.
        long past = System.currentTimeMillis() - 1000;
        UUID ready = data().proposeWar(nid("Sado"), nid("Tula"), past);
        UUID waiting = data().proposeWar(nid("Ural"), nid("Vaal"), past);
        UUID later = data().proposeWar(nid("Ural"), nid("Sado"), System.currentTimeMillis() + 60_000);
        shown();
        // After 20 ticks, only the first starts. The second is retried later with one backoff
        // attempt, and the third is untouched with zero attempts.
        host.tick(20);
        String shown = shown();
        assertTrue(shown.contains("ann13: ⚔ WAR HAS BEGUN! ⚔"));
        assertTrue(shown.contains("bob13: ⚔ WAR HAS BEGUN! ⚔"));
        assertTrue(shown.contains("bob13: [notification WAR] Active War"));
        assertEquals(Relation.AT_WAR, relation("Sado", "Tula"));
        WarConflict retried = data().getConflict(waiting);
        assertFalse(retried.active);
        assertEquals(1, retried.backoffAttempts);
        assertTrue(retried.nextRetryMs > System.currentTimeMillis());
        assertTrue(data().getConflict(ready).active);
        assertFalse(data().getConflict(later).active);
        assertEquals(0, data().getConflict(later).backoffAttempts);
    }

    @Test
    void job14_warsEndByThemselves() throws Exception {
        found("Wolo", "ann14");
        found("Xeno", "bob14");
        found("Yola", "cid14");
        found("Zama", "dan14");
        long hour = 3_600_000L;
        UUID old = war("Wolo", "Xeno");
        // 169 hours is one more than a week. The second war is instead idle for 73 hours, and the
        // message for each names its own reason.
        data().getConflict(old).startedAtMs = System.currentTimeMillis() - 169 * hour;
        UUID idle = war("Yola", "Zama");
        data().getConflict(idle).lastActivityMs = System.currentTimeMillis() - 73 * hour;
        shown();
        host.tick(20);
        String shown = shown();
        assertTrue(shown.contains("ann14: [War] White peace — war has ended automatically (max duration reached)."));
        assertTrue(shown.contains("bob14: [notification PEACE] White Peace"));
        assertTrue(shown.contains("cid14: [War] White peace — war has ended automatically (73h of inactivity)."));
        assertTrue(shown.contains("dan14: [notification PEACE] White Peace"));
        assertNull(data().getConflict(old));
        assertNull(data().getConflict(idle));
    }

    @Test
    void job15_peace() throws Exception {
        found("Abel", "ann15");
        found("Bern", "bob15");
        found("Cato", "cid15");
        // Abel is at war with both Bern and Cato. The test checks that accepting ends only the
        // Bern war, while declining leaves the Cato war and the AT_WAR relation in place.
        UUID war = war("Bern", "Abel");
        UUID other = war("Cato", "Abel");
        open("ann15", "Nations");
        clickOnRow("ann15", "Bern", "Ask Peace");
        clickOnRow("ann15", "Cato", "Ask Peace");
        open("bob15", "Nations");
        clickOnRow("bob15", "Abel", "Accept Peace");
        open("cid15", "Nations");
        clickOnRow("cid15", "Abel", "Decline");
        String shown = shown();
        assertTrue(shown.contains("ann15: Peace proposal sent to Bern."));
        assertTrue(shown.contains("bob15: Abel proposes peace! Open Nations GUI to respond."));
        assertTrue(shown.contains("bob15: Peace made with Abel!"));
        assertTrue(shown.contains("ann15: Bern accepted your peace proposal!"));
        assertTrue(shown.contains("ann15: [notification PEACE] Bern"));
        assertTrue(shown.contains("bob15: [notification PEACE] Abel"));
        assertTrue(shown.contains("cid15: Peace proposal from Abel declined."));
        assertNull(data().getConflict(war));
        assertNotNull(data().getConflict(other));
        assertEquals(Relation.AT_WAR, relation("Abel", "Cato"));
    }

    @Test
    void job16_surrender() throws Exception {
        found("Dace", "ann16");
        found("Edda", "bob16");
        found("Fife", "cid16");
        found("Gard", "dan16");
        found("Hest", "eve16");
        UUID war = war("Edda", "Dace");
        UUID other = war("Gard", "Hest");
        open("ann16", "Nations");
        // One surrender goes through the GUI and one by payload. The message reaches cid16 too,
        // though Fife takes no part in that war.
        clickOnRow("ann16", "Edda", "Surrender");
        send("dan16", "AllyAction", "Hest", "SURRENDER");
        String shown = shown();
        for (String p : new String[] {"ann16", "bob16", "cid16"})
            assertTrue(shown.contains(p + ": Dace has surrendered. The war is over."));
        assertTrue(shown.contains("eve16: Gard has surrendered. The war is over."));
        assertNull(data().getConflict(war));
        assertNull(data().getConflict(other));
        // A coalition war goes on without the nation that surrenders, and the world keeps that.
        UUID coalition = war("Fife", "Dace");
        data().getConflict(coalition).defenderSide.add(nid("Edda"));
        // Saving clears the dirty flag, so the final check shows that the surrender alone marked
        // the data for saving.
        host.save();
        send("bob16", "Surrender");
        assertFalse(data().getConflict(coalition).isInvolved(nid("Edda")));
        assertTrue(data().isDirty());
    }

    @Test
    void job22_pvpProtection() throws Exception {
        // Hoth has two members. Same nation and allies cannot attack each other, a neutral nation
        // can, and eve22, who has no nation, can attack.
        found("Hoth", "ann22", "bob22");
        found("Ives", "cid22");
        found("Jura", "dan22");
        join("eve22");
        send("ann22", "AllyAction", "Ives", "PROPOSE");
        send("cid22", "AllyAction", "Hoth", "ACCEPT");
        assertFalse(host.attack("ann22", "bob22"));
        assertFalse(host.attack("ann22", "cid22"));
        assertTrue(host.attack("ann22", "dan22"));
        assertTrue(host.attack("eve22", "ann22"));
        UUID war = war("Hoth", "Jura");
        // An attack between warring nations must move lastActivityMs from 1 to within the last
        // minute.
        data().getConflict(war).lastActivityMs = 1;
        assertTrue(host.attack("dan22", "bob22"));
        assertTrue(data().getConflict(war).lastActivityMs > System.currentTimeMillis() - 60_000);
    }
}
