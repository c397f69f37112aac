/*
 * Drives one host world through founding six nations, roles, a member grant, an invite, a forced
 * claim, alliance, peace and war requests. It then saves, edits the saved nations file and
 * restarts to check that every piece comes back. Between save and restart the test rewrites the
 * NBT file on disk to add a "wars" string list naming Lorn and Quill, which no earlier command
 * puts at war. The host, its temporary directory and the helpers come from HostTest and are set up
 * once in boot, so the single test runs against a fresh world.
 */
package com.rennelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennelia.nation.Nation;
import com.rennelia.nation.NationPermission;
import com.rennelia.nation.NationRole;
import com.rennelia.nation.NationsSavedData;
import com.rennelia.nation.WarConflict;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: the world's nations saved and read back on the next start. Default settings, no other mod. */
class WorldSaveJobTest extends HostTest {
    @TempDir static Path dir;

    @BeforeAll
    static void boot() { start(dir); }

    @Test
    void job25_keepingTheWorldsNations() throws Exception {
        found("Lorn", "ann", "bob");
        found("Mire", "dan");
        found("Nox", "eve");
        found("Oak", "fay");
        found("Pike", "gus");
        found("Quill", "hal");
        join("cid");
        send("ann", "SetRole", "bob", "OFFICER");
        send("ann", "SetMemberPermission", "bob", "CLAIM", true);
        send("ann", "InvitePlayer", "cid");
        send("ann", "ClaimChunk", 2500, 2500, true);
        send("ann", "ToggleForceload", 2500, 2500);
        send("dan", "AllyAction", "Lorn", "PROPOSE");
        send("ann", "AllyAction", "Mire", "ACCEPT");
        send("eve", "AllyAction", "Lorn", "PROPOSE");
        send("ann", "DeclareWar", "Oak", "+30");
        war("Pike", "Lorn");
        send("gus", "AllyAction", "Lorn", "PROPOSE_PEACE");
        UUID lorn = nation("Lorn").getId(), oak = nation("Oak").getId(), quill = nation("Quill").getId();
        // The scheduled start of the Lorn–Oak pending war is read before saving. The check after
        // restart can then compare the exact stored millisecond instead of recomputing it from
        // "+30".
        long oakStart = data().getPendingConflictBetween(lorn, oak).scheduledStartMs;

        // The save must run first: the file is read, changed and written back before the restart
        // loads it.
        host.save();
        // A world saved by an older version kept its wars as "nationA:nationB" strings.
        Path file = dir.resolve("world/data/nations_data.dat");
        CompoundTag root = NbtIo.readCompressed(file);
        ListTag wars = new ListTag();
        wars.add(StringTag.valueOf(lorn + ":" + quill));
        // The saved nations sit in the "data" compound of the root, and put replaces any "wars"
        // entry the save wrote there.
        root.getCompound("data").put("wars", wars);
        NbtIo.writeCompressed(root, file);
        host.restart();

        NationsSavedData data = data();
        Nation n = data.getNation(lorn);
        assertEquals("Lorn", n.getName());
        assertEquals(NationRole.LEADER, n.getRole(id("ann")));
        assertEquals(NationRole.OFFICER, n.getRole(id("bob")));
        assertTrue(n.hasPermission(id("bob"), NationPermission.CLAIM));
        assertTrue(n.isInvited(id("cid")));
        assertTrue(n.isClaimed("minecraft:overworld", 2500, 2500) && n.isForced("minecraft:overworld", 2500, 2500));
        // Looks in the server's own forced-chunk set, not only the nation's record, so the chunk
        // at x 2500 must be forced on the world again after the restart.
        assertTrue(host.server().overworld().getForcedChunks().stream().anyMatch(k -> ServerLevel.chunkPos(k).x == 2500));
        assertEquals(n, data.getPlayerNation(id("bob")));
        assertTrue(data.areAllies(lorn, nation("Mire").getId()));
        assertTrue(data.hasPendingAllyRequest(lorn, nation("Nox").getId()));
        assertTrue(data.hasPendingPeaceRequest(lorn, nation("Pike").getId()));
        WarConflict pending = data.getPendingConflictBetween(lorn, oak);
        assertEquals(oakStart, pending.scheduledStartMs);
        assertFalse(pending.active);
        assertTrue(data.areAtWar(lorn, nation("Pike").getId()));
        // This war can come only from the string written into the file, so it proves the string
        // form is still read on load.
        assertTrue(data.areAtWar(lorn, quill));
    }
}
