package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennelia.example.ExampleHost;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17 when the fields of Xaero's map cannot be read (its scale is out of the expected range): the click
 * claims the player's own chunk. The hook remembers the failure for the process, hence a class of its own.
 */
class MapFallbackJobTest extends HostTest {
    @TempDir static Path dir;

    @BeforeAll
    static void boot() { start(dir, ExampleHost.XAERO); }

    @Test
    void job17_claimOwnChunkWhenMapUnreadable() throws Exception {
        found("Umber", "ann17");
        host.move("ann17", 170 * 16 + 3, 64, -5 * 16 + 3, null);
        host.openMap("ann17", 100);
        host.rightClick("ann17", 600, 20);
        String shown = shown();
        assertTrue(shown.contains("ann17: [RenneLia] Map coordinate detection failed - claiming your current chunk instead."));
        assertTrue(shown.contains("ann17: Claimed [170, -5] for Umber!"));
        assertTrue(nation("Umber").isClaimed("minecraft:overworld", 170, -5));
        // The fallback claims again on the next click; it never unclaims.
        host.rightClick("ann17", 600, 20);
        assertTrue(shown().contains("ann17: Already claimed by your nation."));
        assertTrue(nation("Umber").isClaimed("minecraft:overworld", 170, -5));
    }
}
