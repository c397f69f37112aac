/*
 * Runs an ExampleHost on a temporary world and config directory shared by all tests, with alice
 * and bob joined so their nations count as online. One test checks WarConflict.nextBackoffMs
 * directly. The other two create nations and wars through NationsSavedData, call host.tick(20) and
 * read back which wars started, waited or ended, listening through NationEvents. Each test uses
 * its own nation names, since the data stays on the shared host.
 */
package com.rennelia.server;

import com.rennelia.api.NationEvents;
import com.rennelia.api.NationEvents.WarEndReason;
import com.rennelia.config.NationsConfig;
import com.rennelia.example.ExampleHost;
import com.rennelia.nation.NationManager;
import com.rennelia.nation.NationsSavedData;
import com.rennelia.nation.WarConflict;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Scheduled wars starting on the server tick, their retry back-off, and wars ending by themselves. */
class WarTickTest {
    @TempDir static Path tmp;
    static ExampleHost host;

    @BeforeAll
    static void start() {
        host = new ExampleHost(tmp.resolve("world"), tmp.resolve("config"), List.of(), System.out);
        host.join("alice", false);
        host.join("bob", false);
    }

    private static NationsSavedData data() { return NationManager.getData(host.server()); }

    private static UUID nation(String name, UUID leader) { return data().createNation(name, leader).getId(); }

    @Test
    void backoffDoublesFrom30sUpTo10Minutes() {
        WarConflict c = new WarConflict(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 0L);
        // The wait is 30 s doubled per attempt and capped at 600 s: attempt 4 gives 480 000, and
        // attempt 5 would give 960 000 but is cut to 600 000.
        long[] expected = {30_000, 60_000, 120_000, 240_000, 480_000, 600_000};
        for (int a = 0; a < expected.length; a++) {
            c.backoffAttempts = a;
            assertEquals(expected[a], c.nextBackoffMs(), "attempt " + a);
        }
        // a side that stays offline for hours keeps the 10-minute wait
        for (int a = 6; a <= 200; a++) {
            c.backoffAttempts = a;
            assertEquals(600_000L, c.nextBackoffMs(), "attempt " + a);
        }
    }

    @Test
    void dueWarStartsOnlyWithBothSidesOnline() {
        UUID a = nation("Alpha", ExampleHost.offlineId("alice"));
        UUID b = nation("Beta", ExampleHost.offlineId("bob"));
        UUID c = nation("Gamma", ExampleHost.offlineId("carol")); // carol never joins
        List<WarConflict> started = new ArrayList<>();
        NationEvents.WAR_STARTED.add(started::add);
        long now = System.currentTimeMillis();
        // Two wars became due a second ago; the third is due an hour ahead and must stay pending.
        UUID online = data().proposeWar(a, b, now - 1_000);
        UUID offline = data().proposeWar(a, c, now - 1_000);
        UUID later = data().proposeWar(b, c, now + 3_600_000);

        host.tick(20);
        long after = System.currentTimeMillis();
        WarConflict on = data().getConflict(online), off = data().getConflict(offline);
        assertTrue(on.active);
        assertTrue(on.startedAtMs >= now && on.startedAtMs <= after);
        // Only the war with both sides online fires WAR_STARTED, and it fires exactly once.
        assertEquals(List.of(on), started);
        assertFalse(off.active);
        assertEquals(1, off.backoffAttempts);
        // After one failed start backoffAttempts is 1, so nextBackoffMs() is 60 000. The retry
        // time must then fall 60 s after some moment between now and after.
        assertTrue(off.nextRetryMs >= now + off.nextBackoffMs() && off.nextRetryMs <= after + off.nextBackoffMs());
        assertFalse(data().getConflict(later).active);

        host.tick(20); // still waiting out the back-off
        assertEquals(1, off.backoffAttempts);
        assertFalse(off.active);
    }

    @Test
    void activeWarsEndByDurationAndInactivity() {
        UUID a = nation("Delta", UUID.randomUUID());
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        // Both limits come from the current config, so the test follows whatever hours the host
        // loaded.
        long maxDur = NationsConfig.get().war.maxDurationHours * hour, idle = NationsConfig.get().war.inactivityHours * hour;
        // This war is past the maximum duration by a minute yet was active a minute ago, so only
        // the duration rule can end it.
        UUID tooLong = activeWar(a, "Epsilon", now - maxDur - 60_000, now - 60_000);
        // This war has been idle one minute beyond the inactivity window.
        UUID idleWar = activeWar(a, "Zeta", now - idle - 120_000, now - idle - 60_000);
        // Zero last activity with a start twice the inactivity window ago: this war must stay
        // active, so zero is not read as idle since the epoch.
        UUID neverActive = activeWar(a, "Eta", now - idle * 2, 0L);
        Map<UUID, WarEndReason> ended = new HashMap<>();
        NationEvents.WAR_ENDED.add((w, r) -> ended.put(w.id, r));

        host.tick(20);
        // Map equality shows that both wars ended, each with its own reason, and the third did not
        // end at all.
        assertEquals(Map.of(tooLong, WarEndReason.MAX_DURATION, idleWar, WarEndReason.INACTIVITY), ended);
        assertNull(data().getConflict(tooLong));
        assertNull(data().getConflict(idleWar));
        assertTrue(data().getConflict(neverActive).active);
    }

    /**
     * Proposes with start 0 and activates at once. It then overwrites the timestamps the
     * activation set, so the war looks as old as the caller asks.
     */
    private static UUID activeWar(UUID aggressor, String defender, long startedAt, long lastActivity) {
        UUID id = data().proposeWar(aggressor, nation(defender, UUID.randomUUID()), 0L);
        data().activateWar(id);
        WarConflict c = data().getConflict(id);
        c.startedAtMs = startedAt;
        c.lastActivityMs = lastActivity;
        return id;
    }
}
