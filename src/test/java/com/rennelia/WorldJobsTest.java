/*
 * Runs jobs 18 to 31 about the world, the client and the screen on one host with default settings
 * and no other mod, shared by every test of the class. Tests found their own nations with names
 * ending in the job number, send payloads as the players' clients, and then read the results from
 * forced chunks, rendered border meshes, chat lines, HUD text, played sounds, scoreboard teams,
 * event listeners and the drawn Nations screen. Because the client cache is static, a player's
 * client is made current (act, open, renderFrame) before its cached data is read.
 */
package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.MeshData;
import com.rennelia.api.NationEvents;
import com.rennelia.client.ClientNationCache;
import com.rennelia.neoforge.KubeJSEventBridge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18, 19, 20, 26, 27, 29, 30 and 31: the world, the client and the screen. Default settings, no other mod. */
class WorldJobsTest extends HostTest {
    @TempDir static Path dir;

    @BeforeAll
    static void boot() { start(dir); }

    /**
     * getForcedChunks holds packed chunk longs; each is unpacked with ServerLevel.chunkPos and
     * compared on both x and z.
     */
    static boolean forced(int cx, int cz) {
        return host.server().overworld().getForcedChunks().stream()
                .anyMatch(k -> ServerLevel.chunkPos(k).x == cx && ServerLevel.chunkPos(k).z == cz);
    }

    /** The colours of the border vertices drawn, as "r g b" rounded to two digits. */
    static Set<String> colours(MeshData mesh) {
        // The test reads each vertex as position in 0 to 2 and colour in 3 to 5; two-digit
        // rounding lets 1/3 compare as 0.33.
        return mesh.vertices().stream().map(v -> String.format("%.2f %.2f %.2f", v[3], v[4], v[5])).collect(Collectors.toSet());
    }

    @Test
    void job18_toggleForceload() throws Exception {
        found("Brix", "ann18", "bob18");
        send("ann18", "SetNationColor", "Red");
        send("ann18", "ClaimChunk", 1800, 1800, true);
        // While force-loaded the claim's border is drawn white; once the force-load is removed it
        // turns back to the nation's Red, 1.00 0.33 0.33.
        send("ann18", "ToggleForceload", 1800, 1800);
        assertTrue(forced(1800, 1800));
        host.move("ann18", 1800 * 16 + 8, 64, 1800 * 16 + 8, null);
        assertEquals(Set.of("1.00 1.00 1.00"), colours(host.renderFrame("ann18")));
        send("ann18", "ToggleForceload", 1800, 1800);
        assertFalse(forced(1800, 1800));
        assertEquals(Set.of("1.00 0.33 0.33"), colours(host.renderFrame("ann18")));

        // A member who is not the leader is refused, and so is the leader on the unclaimed chunk
        // [1801, 1800]; neither ends up force-loaded.
        send("bob18", "ToggleForceload", 1800, 1800);
        send("ann18", "ToggleForceload", 1801, 1800);
        String shown = shown();
        assertTrue(shown.contains("ann18: Chunk [1800, 1800] is now force-loaded!"));
        assertTrue(shown.contains("ann18: Chunk [1800, 1800] force-load removed."));
        assertTrue(shown.contains("bob18: Only the nation leader can forceload chunks!"));
        assertTrue(shown.contains("ann18: This chunk is not claimed by your nation."));
        assertFalse(forced(1800, 1800) || forced(1801, 1800));
    }

    @Test
    void job19_nationsScreenOnKey() throws Exception {
        found("Cove", "ann19", "bob19");
        send("ann19", "SetRole", "bob19", "CO_LEADER");
        // Only bob's client hears of his claim: ann's still holds "Claims 0/70" until N asks for fresh data.
        send("bob19", "ClaimChunk", 1900, 1900, true);
        host.pressKey("ann19", 'N');
        assertTrue(host.screenText("ann19").contains("Claims 1/70"));
        // Pressing N again with the screen open closes it.
        host.pressKey("ann19", 'N');
        assertNull(mc().screen);
    }

    @Test
    void job20_joinServer() throws Exception {
        found("Dune", "ann20", "bob20");
        found("Eyre", "cid20");
        send("ann20", "SetRole", "bob20", "CO_LEADER");
        // While ann is away: her scoreboard entry is lost, her co-leader claims a chunk and declares a war.
        host.quit("ann20");
        // Removing ann20 from her team while she is away lets the join show that her team is
        // restored.
        host.server().getScoreboard().removePlayerFromTeam("ann20");
        send("bob20", "ClaimChunk", 2000, 2000, true);
        // "+30" schedules the war 30 minutes ahead, so on joining ann20 is told when it begins, as
        // hours and minutes.
        send("bob20", "DeclareWar", "Eyre", "+30");
        shown();
        host.join("ann20", false);
        assertEquals("Dune", host.server().getScoreboard().getPlayersTeam("ann20").getDisplayName().getString());
        // The cache already holds the claim her co-leader made while she was away.
        assertEquals(1, ClientNationCache.currentData.totalClaims());
        assertTrue(ClientNationCache.claimsData.stream().anyMatch(c -> c.nationName().equals("Dune")));
        assertTrue(shown().matches("(?s).*ann20: \\[War] War against Eyre is scheduled to begin at \\d\\d:\\d\\d\\..*"));
    }

    @Test
    void job26_nationTeams() throws Exception {
        found("Fell", "ann26", "bob26");
        send("ann26", "SetNationColor", "Gold");
        PlayerTeam team = host.server().getScoreboard().getPlayersTeam("bob26");
        // Both members share one team, which takes the nation's name, colour and bracketed prefix
        // and turns friendly fire off.
        assertEquals(team, host.server().getScoreboard().getPlayersTeam("ann26"));
        assertEquals("Fell", team.getDisplayName().getString());
        assertEquals(ChatFormatting.GOLD, team.getColor());
        assertEquals("[Fell] ", team.getPlayerPrefix().getString());
        assertFalse(team.isAllowFriendlyFire());
    }

    @Test
    void job27_eventsForOtherMods() throws Exception {
        // The API event and the bus events are registered before any nation is made here; the
        // check uses containsAll, so it ignores order and any events from earlier tests.
        List<String> seen = new ArrayList<>();
        NationEvents.NATION_CREATED.add(n -> seen.add("api created " + n.getName()));
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(KubeJSEventBridge.NationCreated.class, e -> seen.add("created " + e.getNation().getName()));
        bus.addListener(KubeJSEventBridge.NationDisbanded.class, e -> seen.add("disbanded " + e.getNation().getName()));
        bus.addListener(KubeJSEventBridge.WarDeclared.class, e -> seen.add("declared " + e.getWar().id));
        bus.addListener(KubeJSEventBridge.WarStarted.class, e -> seen.add("started " + e.getWar().id));
        bus.addListener(KubeJSEventBridge.WarEnded.class, e -> seen.add("ended " + e.getWar().id + " " + e.getReason()));
        bus.addListener(KubeJSEventBridge.ChunkClaimed.class, e -> seen.add("claimed " + e.getDimension() + " " + e.getChunkX() + " " + e.getChunkZ()));
        bus.addListener(KubeJSEventBridge.ChunkUnclaimed.class, e -> seen.add("unclaimed " + e.getDimension() + " " + e.getChunkX() + " " + e.getChunkZ()));

        found("Gorm", "ann27");
        found("Holm", "bob27");
        send("ann27", "ClaimChunk", 2700, 2701, true);
        // The false argument makes the same payload unclaim the chunk.
        send("ann27", "ClaimChunk", 2700, 2701, false);
        send("ann27", "DeclareWar", "Holm", "+10");
        // DeclareWar only creates a pending conflict; its id is read back for the "declared"
        // event.
        UUID declared = data().getPendingConflictBetween(nation("Gorm").getId(), nation("Holm").getId()).id;
        // A war proposed with a start time in the past begins on the next ticks without
        // activateWar, which gives the "started" event; bob27 then surrenders it.
        UUID war = data().proposeWar(nation("Holm").getId(), nation("Gorm").getId(), System.currentTimeMillis() - 1000);
        host.tick(20);
        send("bob27", "Surrender");
        send("ann27", "DisbandNation");
        assertTrue(seen.containsAll(List.of("api created Gorm", "created Gorm", "created Holm",
                "claimed minecraft:overworld 2700 2701", "unclaimed minecraft:overworld 2700 2701",
                "declared " + declared, "started " + war, "ended " + war + " SURRENDER", "disbanded Gorm")), seen.toString());
    }

    @Test
    void job29_notificationOverlay() throws Exception {
        found("Ilse", "ann29");
        found("Jorn", "bob29");
        send("ann29", "AllyAction", "Jorn", "PROPOSE");
        send("bob29", "AllyAction", "Ilse", "ACCEPT");
        Thread.sleep(30);
        List<String> hud = host.hudText("bob29");
        assertTrue(hud.contains("✦ ALLIANCE FORMED ✦") && hud.contains("You are now allies with Ilse!"), hud.toString());
        // Backdating the expiry removes the notification from the HUD without waiting.
        ClientNationCache.notifExpireMs = System.currentTimeMillis() - 1; // its five seconds are over
        assertTrue(host.hudText("bob29").isEmpty());

        UUID war = data().proposeWar(nation("Ilse").getId(), nation("Jorn").getId(), System.currentTimeMillis() - 1000);
        host.tick(20); // the war begins
        // A start time of 1 ms puts the war far past its maximum duration, so the next ticks end
        // it.
        data().getConflict(war).startedAtMs = 1;
        host.tick(20); // and ends in a white peace
        LocalPlayer client = host.act("bob29");
        // The expected list is exact and in order, so the sounds of the alliance, the war start
        // and the war end must each play once.
        assertEquals(List.of("minecraft:block.note_block.pling volume 0.8 pitch 1.5", "minecraft:event.raid.horn volume 1.0 pitch 1.0",
                "minecraft:block.note_block.pling volume 0.6 pitch 0.9"), client.playedSounds());
    }

    @Test
    void job30_claimBorders() throws Exception {
        found("Kalm", "ann30");
        join("bob30");
        send("ann30", "SetNationColor", "Blue");
        // 3000 and 3001 are neighbours and 3011 is far off; 3001 is force-loaded, so borders show
        // in the nation's Blue and in white.
        for (int cx : new int[] {3000, 3001, 3011}) send("ann30", "ClaimChunk", cx, 3000, true);
        send("ann30", "ToggleForceload", 3001, 3000);
        host.move("bob30", 3000 * 16 + 8, 64, 3000 * 16 + 8, null);
        MeshData mesh = host.renderFrame("bob30");
        // Only the borders near the camera are drawn, which gives exactly 64 vertices here.
        assertEquals(64, mesh.vertices().size());
        assertEquals(Set.of("0.33 0.33 1.00", "1.00 1.00 1.00"), colours(mesh));
        // Drawn relative to the camera, which stands in the middle of chunk [3000, 3000]: only that chunk and the next.
        assertTrue(mesh.vertices().stream().allMatch(v -> v[0] >= -8 && v[0] <= 24 && v[2] >= -8 && v[2] <= 8));
    }

    @Test
    void job31_nationsScreen() throws Exception {
        found("Lund", "ann31", "bob31");
        found("Mora", "cid31");
        // Six extra nations make the Nations tab long enough to scroll.
        for (int i = 0; i < 6; i++) found("Extra" + i, "ext31" + i);
        send("ann31", "ClaimChunk", 3100, 3100, true);
        send("ann31", "DeclareWar", "Mora", "+10");
        open("ann31", "Nation");
        List<String> nation = host.screenText("ann31");
        assertTrue(nation.containsAll(List.of("Nation", "Members", "Invite", "Invites", "Nations", "Color")));
        assertTrue(nation.containsAll(List.of("Lund", "Leader", "Members: 2", "Claims 1/70")));
        // The war was set 10 minutes ahead; by the time the tab is drawn less than that is left,
        // and it shows "in 9m".
        assertTrue(nation.stream().anyMatch(s -> s.startsWith("⚔ War vs Mora  in 9m")));

        host.tab("ann31", "Members");
        List<String> members = host.screenText("ann31");
        assertTrue(members.containsAll(List.of("Members (2)", "ann31 (you)", "bob31", "Perms: Claim Unclaim Force ",
                "Claim", "Unclaim", "Force", "Kick", "Promote")));

        host.tab("ann31", "Nations");
        // row() scrolls each nation into view first, so rows off screen can still be read.
        assertTrue(row("ann31", "Mora").contains("⚔ War @ "));
        assertTrue(row("ann31", "Extra0").contains("Neutral"));
        // Scrolling 20 up brings the list to its top; after one step down the first row showing
        // minutes is no longer on screen.
        host.scroll("ann31", -20);
        String first = drawn("ann31").stream().filter(t -> t.text().matches(".*  \\d+m")).findFirst().orElseThrow().text();
        host.scroll("ann31", 1);
        assertFalse(host.screenText("ann31").contains(first));

        host.tab("ann31", "Color");
        // With the Color tab open the screen holds exactly 15 widgets, and a preview shows the
        // nation's name after a square.
        assertEquals(15, mc().screen.children().size());
        assertTrue(host.screenText("ann31").contains("■ Lund"));
    }
}
