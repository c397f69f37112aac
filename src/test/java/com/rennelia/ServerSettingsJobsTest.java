/*
 * Runs the jobs whose result depends on server settings, on one host whose settings file is
 * written before the server starts and with Xaero's World Map loaded for claiming by map click.
 * The file forbids nation creation and claiming to non-operators, so leaders join as operators
 * through foundAsOp. Tests run by @Order: the unannotated ones first, then job01, which fills the
 * server to its nation limit and would stop the others from founding nations. Player names end in
 * the job number to keep nations apart.
 */
package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennelia.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.neoforged.neoforge.server.permission.PermissionAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 24 and the refusals that depend on the server settings (jobs 1, 17, 23 and 26), with a settings file
 * written before the server starts; Xaero's World Map loaded for claiming. Leaders are operators, since the
 * file forbids creating nations and claiming to everyone else.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerSettingsJobsTest extends HostTest {
    @TempDir static Path dir;
    /**
     * Other tests found five nations before job01 runs (Tide, Vega, Wren, Xyl, Yarrow), so job01
     * has at least one nation left to create.
     */
    static final int MAX_NATIONS = 6;

    @BeforeAll
    static void boot() throws Exception {
        Path file = dir.resolve("config/rennelia/rennelia-server.json");
        Files.createDirectories(file.getParent());
        // Each setting is read back by one test: maxClaimsCap 1 gives "Claims 0/1" and the limit
        // message after one claim; allowNationCreation and restrictClaiming false refuse
        // non-operators; maxDurationHours 2 ends a three-hour-old war; showNationPrefix false
        // leaves the team prefix empty.
        Files.writeString(file, """
                {"chat": {"showNationPrefix": false},
                 "nations": {"allowNationCreation": false, "maxNations": %d},
                 "claims": {"baseClaimsPerNation": 0, "claimsPerMember": 10, "maxClaimsCap": 1, "restrictClaiming": true},
                 "war": {"maxDurationHours": 2}}
                """.formatted(MAX_NATIONS));
        start(dir, ExampleHost.XAERO);
    }

    /** A nation founded by an operator. */
    static void foundAsOp(String nation, String leader, String... members) throws Exception {
        // host.join is called directly with true so the leader is an operator; found() then sees
        // the leader online and does not log them in again.
        host.join(leader, true);
        found(nation, leader, members);
    }

    static void mapClick(String player, int chunkX, int blocksRight) {
        // The player stands in the middle of chunk [chunkX, 0], so an offset of 16 blocks clicks
        // chunk [chunkX + 1, 0].
        host.move(player, chunkX * 16 + 8, 64, 8, null);
        host.openMap(player, 1.0);
        host.rightClick(player, mc().screen.width / 2.0 + blocksRight, mc().screen.height / 2.0);
    }

    @Test
    @Order(Integer.MAX_VALUE) // fills the server up to its nation limit
    void job01_createRefusedOverMaxNations() throws Exception {
        // Founds Cap0, Cap1 and so on until the server holds exactly MAX_NATIONS, however many
        // nations the earlier tests left.
        for (int i = 0; data().getAllNations().size() < MAX_NATIONS; i++) foundAsOp("Cap" + i, "cap" + i);
        foundAsOp("Over", "over1");
        assertTrue(shown().contains("over1: This server has reached its limit of " + MAX_NATIONS + " nations."));
        assertNull(nation("Over"));
    }

    @Test
    void job17_claimLimit() throws Exception {
        foundAsOp("Tide", "ann17");
        // The first claim uses up the cap of 1; the second, one chunk east, is refused with the
        // count "1/1".
        mapClick("ann17", 1700, 0);
        mapClick("ann17", 1700, 16);
        String shown = shown();
        assertTrue(shown.contains("ann17: Claimed [1700, 0] for Tide!"));
        assertTrue(shown.contains("ann17: Claim limit reached! (1/1)"));
    }

    @Test
    void job23_permissionNodes() throws Exception {
        // The permission nodes must be registered with the active handler for the server to check
        // them.
        assertTrue(PermissionAPI.getActivePermissionHandler().getRegisteredNodes().stream().map(n -> n.getNodeName()).toList()
                .containsAll(List.of("rennelia.create_nation", "rennelia.claim")));
        join("bob23");
        // bob23 is no operator, so creation is refused; made co-leader of Vega later, he is still
        // refused claiming, while operator ann23 claims.
        send("bob23", "CreateNation", "Umbra");
        foundAsOp("Vega", "ann23", "bob23");
        send("ann23", "SetRole", "bob23", "CO_LEADER");
        mapClick("bob23", 2300, 0);
        mapClick("ann23", 2301, 0);
        String shown = shown();
        assertTrue(shown.contains("bob23: You don't have permission to create a nation on this server."));
        assertTrue(shown.contains("ann23: Successfully created nation: Vega"));
        assertTrue(shown.contains("bob23: You don't have permission to claim chunks on this server."));
        assertTrue(shown.contains("ann23: Claimed [2301, 0] for Vega!"));
    }

    @Test
    void job24_serverSettings() throws Exception {
        String written = Files.readString(dir.resolve("config/rennelia/rennelia-server.json"));
        // The file on disk now also holds inactivityHours, which the test never wrote, so the
        // server fills in missing settings and writes the file back.
        assertTrue(written.contains("\"maxNations\": " + MAX_NATIONS) && written.contains("\"inactivityHours\": 72"), written);
        foundAsOp("Wren", "ann24");
        foundAsOp("Xyl", "bob24");
        open("ann24", "Nation");
        assertTrue(host.screenText("ann24").contains("Claims 0/1"));
        UUID war = war("Wren", "Xyl");
        // Moving the start three hours back puts the war past the two-hour limit; twenty ticks let
        // the server end it.
        data().getConflict(war).startedAtMs = System.currentTimeMillis() - 3 * 3_600_000L;
        host.tick(20);
        assertTrue(shown().contains("ann24: [War] White peace — war has ended automatically (max duration reached)."));
    }

    @Test
    void job26_noPrefixWhenSettingOff() throws Exception {
        foundAsOp("Yarrow", "ann26");
        var team = host.server().getScoreboard().getPlayersTeam("ann26");
        assertEquals("Yarrow", team.getDisplayName().getString());
        // With the prefix setting off, the team still carries the nation's name but no prefix.
        assertEquals("", team.getPlayerPrefix().getString());
    }
}
