/*
 * Runs jobs 17, 21 and 28 against one host started with both Open Parties and Claims and Xaero's
 * World Map, shared by every test of the class. Each test founds its own nations with player names
 * ending in the job number, so the shared saved data and scoreboard never mix two tests. Actions
 * go in as map clicks, block actions or payloads. Results are read back from the chat lines in
 * shown(), from the saved nations, from the static client cache, or from the Open Parties and
 * Claims server API.
 */
package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennelia.client.ClientNationCache;
import com.rennelia.example.ExampleHost;
import com.rennelia.nation.Nation;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xaero.pac.common.parties.party.member.PartyMemberRank;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.player.config.api.PlayerConfigOptions;

/** Jobs 17, 21 and 28 with Open Parties and Claims and Xaero's World Map loaded. Default settings. */
class ModsLoadedJobsTest extends HostTest {
    /**
     * One directory for the whole class, because the host in start() lives for the class and keeps
     * its world and config under it.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void boot() { start(dir, ExampleHost.OPAC, ExampleHost.XAERO); }

    /**
     * Looked up again on each call, from the running server of the shared host.
     */
    static OpenPACServerAPI opac() { return OpenPACServerAPI.get(host.server()); }

    /**
     * The overworld's key as a ResourceLocation, which is the form the Open Parties and Claims
     * claim call takes.
     */
    static ResourceLocation overworld() { return host.server().overworld().dimension().location(); }

    /** Right-clicks Xaero's map, opened on the player at block (x, z), so many blocks right of its centre. */
    static void mapClick(String player, int x, int z, int blocksRight) {
        // Putting the player on the target block centres the opened map on it, so the screen
        // centre is that block.
        host.move(player, x, 64, z, null);
        host.openMap(player, 1.0);
        // The click lands at the screen's vertical middle and blocksRight to the right of it; job
        // 17 relies on 16 reaching the next chunk east.
        host.rightClick(player, mc().screen.width / 2.0 + blocksRight, mc().screen.height / 2.0);
    }

    @Test
    void job17_claimOnTheMap() throws Exception {
        found("Aria", "ann17", "cid17");
        found("Bly", "bob17");
        // 100 * 16 + 8 = 1608, the middle of chunk 100; it is used for both x and z, so the player
        // stands in chunk [100, 100].
        int x = 100 * 16 + 8;
        // These three clicks toggle: the first claims [100, 100], the second claims [101, 100]
        // sixteen blocks east, and the third, on the first chunk again, unclaims it.
        mapClick("ann17", x, x, 0);
        mapClick("ann17", x, x, 16);
        mapClick("ann17", x, x, 0);
        assertTrue(nation("Aria").isClaimed("minecraft:overworld", 101, 100));
        assertFalse(nation("Aria").isClaimed("minecraft:overworld", 100, 100));
        // The client cache is static, so bob17's client has to be made current before its claims
        // are read.
        host.act("bob17");
        assertTrue(ClientNationCache.claimsData.stream().anyMatch(c -> c.nationName().equals("Aria")
                && c.claims().get("minecraft:overworld").contains(Nation.encodeChunk(101, 100))));
        // bob17 of Bly clicks Aria's chunk [101, 100] and is refused; cid17 clicks the now
        // unclaimed [100, 100] but lacks Claim permission.
        mapClick("bob17", x, x, 16);
        mapClick("cid17", x, x, 0);
        String shown = shown();
        assertTrue(shown.contains("ann17: Claimed [100, 100] for Aria!"));
        assertTrue(shown.contains("ann17: Claimed [101, 100] for Aria!"));
        assertTrue(shown.contains("ann17: Unclaimed [100, 100]."));
        assertTrue(shown.contains("bob17: This chunk belongs to Aria!"));
        assertTrue(shown.contains("cid17: You don't have Claim permission!"));
        // Bly has no overworld entry at all, so neither refusal left a claim behind.
        assertNull(nation("Bly").getClaims().get("minecraft:overworld"));
    }

    @Test
    void job21_claimProtection() throws Exception {
        found("Fjord", "ann21");
        found("Glen", "bob21");
        found("Hume", "eve21");
        send("ann21", "ClaimChunk", 2100, 2100, true);
        // 2100 * 16 + 3 = 33603 lies inside chunk 2100, so (b, b) is in the chunk that Fjord just
        // claimed.
        int b = 2100 * 16 + 3;
        for (String action : new String[] {"break", "place", "use"}) {
            // host.block reports whether the action was allowed: an outsider is refused and the
            // claiming leader is not.
            assertFalse(host.block("bob21", action, b, 64, b), action);
            assertTrue(host.block("ann21", action, b, 64, b), action);
        }
        assertTrue(shown().contains("bob21: This chunk is claimed by Fjord!"));
        // Once Glen is at war with Fjord, its member may break, place and use in Fjord's chunk.
        war("Glen", "Fjord");
        for (String action : new String[] {"break", "place", "use"}) assertTrue(host.block("bob21", action, b, 64, b), action);

        // This chunk is claimed through Open Parties and Claims for ann21 directly, not through a
        // nation payload; the same rules hold there, refusing Hume and letting Glen, at war with
        // Fjord, in.
        opac().getServerClaimsManager().claim(overworld(), id("ann21"), 2110, 2110);
        int o = 2110 * 16 + 3;
        assertFalse(host.block("eve21", "break", o, 64, o));
        for (String action : new String[] {"break", "place", "use"}) assertTrue(host.block("bob21", action, o, 64, o), action);
    }

    @Test
    void job28_openPartiesAndClaims() throws Exception {
        found("Rask", "ann28", "bob28", "cid28");
        // The role and colour are set through payloads only; the assertions after it show them
        // carried over to the party ranks (LEADER to ADMIN, MEMBER to MEMBER, OFFICER to
        // MODERATOR) and to the leader's claims name and colour, Red being 0xFF5555.
        send("ann28", "SetRole", "cid28", "OFFICER");
        send("ann28", "SetNationColor", "Red");
        var party = opac().getPartyManager().getPartyByOwner(id("ann28"));
        assertEquals(PartyMemberRank.ADMIN, party.getMemberInfo(id("ann28")).getRank());
        assertEquals(PartyMemberRank.MEMBER, party.getMemberInfo(id("bob28")).getRank());
        assertEquals(PartyMemberRank.MODERATOR, party.getMemberInfo(id("cid28")).getRank());
        var config = opac().getPlayerConfigs().getLoadedConfig(id("ann28"));
        assertEquals("Rask", config.get(PlayerConfigOptions.CLAIMS_NAME));
        assertEquals(0xFF5555, config.get(PlayerConfigOptions.CLAIMS_COLOR));

        // Two chunks claimed through Open Parties and Claims count towards the nation: bob28's
        // Nation tab shows 2 against the base claim limit.
        opac().getServerClaimsManager().claim(overworld(), id("ann28"), 2800, 2800);
        opac().getServerClaimsManager().claim(overworld(), id("ann28"), 2801, 2800);
        open("bob28", "Nation");
        assertTrue(host.screenText("bob28").contains("Claims 2/" + OpenPACServerAPI.ClaimsManager.BASE_CLAIM_LIMIT));

        // Leaving drops the member from the party, and disbanding removes the party itself.
        send("bob28", "LeaveNation");
        assertNull(party.getMemberInfo(id("bob28")));
        send("ann28", "DisbandNation");
        assertFalse(opac().getPartyManager().partyExistsForOwner(id("ann28")));
    }
}
