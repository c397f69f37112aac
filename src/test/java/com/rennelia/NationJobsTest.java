package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennelia.client.ClientNationCache;
import com.rennelia.nation.NationPermission;
import com.rennelia.nation.NationRole;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 9: a nation's life, started from the Nations screen. Default settings, no other mod. */
class NationJobsTest extends HostTest {
    @TempDir static Path dir;

    @BeforeAll
    static void boot() { start(dir); }

    @Test
    void job01_createNation() throws Exception {
        join("ann1", "bob1");
        open("ann1", "Nation");
        host.type("ann1", "Avalon");
        host.click("ann1", "Create Nation", 1);
        // The first test: the client sent CreateNation through the stand-in network and holds the nation.
        assertEquals("Avalon", ClientNationCache.currentData.nationName());
        assertTrue(shown().contains("ann1: Successfully created nation: Avalon"));
        assertEquals("Avalon", host.server().getScoreboard().getPlayersTeam("ann1").getDisplayName().getString());
        host.act("bob1");
        assertTrue(ClientNationCache.nationsList.nations().stream().anyMatch(n -> n.name().equals("Avalon")));

        open("bob1", "Nation");
        host.type("bob1", "AVALON");
        host.click("bob1", "Create Nation", 1);
        assertTrue(shown().contains("bob1: That nation name is already taken!"));
        send("bob1", "CreateNation", " ");
        send("bob1", "CreateNation", "x".repeat(33));
        assertNull(data().getPlayerNation(id("bob1")));
    }

    @Test
    void job02_invitePlayer() throws Exception {
        found("Bree", "ann2", "mem2", "co2");
        found("Cair", "cid2");
        join("bob2", "fay2");
        send("ann2", "SetRole", "co2", "CO_LEADER");
        open("ann2", "Invite");
        for (String target : new String[] {"bob2", "ghost2", "bob2", "cid2"}) {
            host.type("ann2", target);
            host.click("ann2", "Send Invite", 1);
        }
        send("mem2", "InvitePlayer", "bob2");
        String shown = shown();
        assertTrue(shown.contains("ann2: Invited bob2 to your nation!"));
        assertTrue(shown.contains("bob2: You have been invited to join Bree! Open the Nations GUI (N) to accept."));
        assertTrue(shown.contains("ann2: Player ghost2 is not online!"));
        assertTrue(shown.contains("ann2: That player is already invited!"));
        assertTrue(shown.contains("ann2: That player is already in a nation!"));
        assertTrue(shown.contains("mem2: You don't have permission to invite players!"));
        open("bob2", "Invites");
        assertTrue(screen("bob2").contains("Bree"));
        open("co2", "Invite");
        host.type("co2", "fay2");
        host.click("co2", "Send Invite", 1);
        assertTrue(shown().contains("co2: Invited fay2 to your nation!"));
    }

    @Test
    void job03_acceptOrDeclineInvite() throws Exception {
        found("Corin", "ann3", "eve3");
        join("bob3", "cid3");
        send("ann3", "InvitePlayer", "bob3");
        send("ann3", "InvitePlayer", "cid3");
        shown();
        open("bob3", "Invites");
        host.click("bob3", "Accept", 1);
        String shown = shown();
        assertTrue(shown.contains("bob3: Welcome to Corin!"));
        assertTrue(shown.contains("ann3: bob3 joined your nation!"));
        assertTrue(shown.contains("eve3: bob3 joined your nation!"));
        assertEquals("Corin", host.server().getScoreboard().getPlayersTeam("bob3").getDisplayName().getString());

        open("cid3", "Invites");
        host.click("cid3", "Decline", 1);
        assertFalse(nation("Corin").isInvited(id("cid3")));
        assertFalse(screen("cid3").contains("Corin"));
    }

    @Test
    void job04_kickMember() throws Exception {
        found("Dorn", "ann4", "bob4");
        open("ann4", "Members");
        host.click("ann4", "Kick", 1);
        assertFalse(nation("Dorn").hasMember(id("bob4")));
        assertTrue(shown().contains("bob4: You have been kicked from Dorn!"));

        found("Dorn", "ann4", "cid4", "dan4");
        send("cid4", "KickPlayer", "dan4");
        send("ann4", "SetRole", "cid4", "CO_LEADER");
        send("cid4", "KickPlayer", "ann4");
        assertTrue(nation("Dorn").hasMember(id("dan4")));
        assertTrue(nation("Dorn").hasMember(id("ann4")));
    }

    @Test
    void job05_promoteOrDemote() throws Exception {
        found("Elm", "ann5", "bob5");
        open("ann5", "Members");
        host.click("ann5", "Promote", 1);
        open("bob5", "Members");
        assertTrue(host.screenText("bob5").contains("Officer"));
        open("ann5", "Members");
        host.click("ann5", "Demote", 1);
        assertEquals(NationRole.MEMBER, nation("Elm").getRole(id("bob5")));

        found("Elm", "ann5", "cid5");
        send("ann5", "SetRole", "bob5", "LEADER");
        assertEquals(NationRole.MEMBER, nation("Elm").getRole(id("bob5")));
        send("ann5", "SetRole", "cid5", "CO_LEADER");
        send("cid5", "SetRole", "ann5", "MEMBER");
        send("cid5", "SetRole", "bob5", "CO_LEADER");
        assertEquals(NationRole.LEADER, nation("Elm").getRole(id("ann5")));
        assertEquals(NationRole.MEMBER, nation("Elm").getRole(id("bob5")));
    }

    @Test
    void job06_memberPermissions() throws Exception {
        found("Fen", "ann6", "bob6");
        send("bob6", "ClaimChunk", 600, 600, true);
        assertTrue(shown().contains("bob6: You don't have Claim permission!"));
        open("ann6", "Members");
        host.click("ann6", "Claim", 1);
        open("bob6", "Members");
        assertTrue(host.screenText("bob6").contains("Perms: Claim "));
        send("bob6", "ClaimChunk", 600, 600, true);
        assertTrue(shown().contains("bob6: Claimed [600, 600] for Fen!"));

        open("ann6", "Members");
        host.click("ann6", "Claim", 1);
        send("bob6", "ClaimChunk", 601, 600, true);
        assertTrue(shown().contains("bob6: You don't have Claim permission!"));
        assertFalse(nation("Fen").hasPermission(id("bob6"), NationPermission.CLAIM));
    }

    @Test
    void job07_leaveNation() throws Exception {
        found("Gale", "ann7", "bob7");
        open("bob7", "Nation");
        host.click("bob7", "Leave Nation", 1);
        send("ann7", "LeaveNation");
        String shown = shown();
        assertTrue(shown.contains("bob7: You left Gale."));
        assertTrue(shown.contains("ann7: As leader, you must disband the nation instead of leaving!"));
        assertFalse(nation("Gale").hasMember(id("bob7")));
        assertTrue(nation("Gale").hasMember(id("ann7")));
    }

    @Test
    void job08_disbandNation() throws Exception {
        found("Hale", "ann8", "bob8");
        found("Isle", "cid8");
        send("ann8", "ClaimChunk", 800, 800, true);
        send("ann8", "ToggleForceload", 800, 800);
        UUID war = war("Isle", "Hale");
        ServerLevel overworld = host.server().overworld();
        assertTrue(overworld.getForcedChunks().stream().anyMatch(k -> ServerLevel.chunkPos(k).x == 800));
        shown();

        open("ann8", "Nation");
        host.click("ann8", "Disband Nation", 1);
        assertTrue(shown().contains("bob8: Nation Hale has been disbanded!"));
        assertNull(nation("Hale"));
        Scoreboard sb = host.server().getScoreboard();
        assertNull(sb.getPlayersTeam("bob8"));
        assertTrue(sb.getPlayerTeams().stream().noneMatch(t -> t.getDisplayName().getString().equals("Hale")));
        assertTrue(overworld.getForcedChunks().stream().noneMatch(k -> ServerLevel.chunkPos(k).x == 800));
        assertNull(data().getConflict(war));
        host.act("cid8");
        assertTrue(ClientNationCache.claimsData.stream().noneMatch(c -> c.nationName().equals("Hale")));
    }

    @Test
    void job09_nationColour() throws Exception {
        found("Jade", "ann9");
        join("bob9");
        send("ann9", "ClaimChunk", 900, 900, true);
        open("ann9", "Color");
        host.click("ann9", "Red", 1);
        assertEquals("Red", ClientNationCache.currentData.nationColor());
        assertEquals(ChatFormatting.RED, host.server().getScoreboard().getPlayersTeam("ann9").getColor());
        host.act("bob9");
        assertTrue(ClientNationCache.claimsData.stream().anyMatch(c -> c.nationName().equals("Jade") && c.color().equals("Red")));

        send("ann9", "SetNationColor", "Pink");
        assertEquals("Red", nation("Jade").getColor());
    }
}
