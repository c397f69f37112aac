package com.rennelia;

import com.rennelia.client.ClientNationCache;
import com.rennelia.example.ExampleHost;
import com.rennelia.nation.Nation;
import com.rennelia.nation.NationManager;
import com.rennelia.nation.NationsSavedData;
import com.rennelia.net.Payloads;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * What the job tests share: one example host a test class (the loader, buses and client state are static, and
 * each class runs in its own JVM), and a few steps a player takes.
 */
abstract class HostTest {
    static ExampleHost host;
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    /** Loads the mod through the stand-in loader and starts the integrated server, world and config under dir. */
    static void start(Path dir, String... otherMods) {
        host = new ExampleHost(dir.resolve("world"), dir.resolve("config"), List.of(otherMods),
                new PrintStream(PRINTED, true, StandardCharsets.UTF_8));
    }

    /** What the players were shown since the last call: "name: line" for chat lines, notifications and sounds. */
    static String shown() {
        host.flush();
        String s = PRINTED.toString(StandardCharsets.UTF_8);
        PRINTED.reset();
        return s;
    }

    static NationsSavedData data() { return NationManager.getData(host.server()); }

    static Nation nation(String name) {
        return data().getAllNations().stream().filter(n -> n.getName().equals(name)).findFirst().orElse(null);
    }

    static UUID id(String player) { return ExampleHost.offlineId(player); }

    /** Logs the players in, those not online yet. */
    static void join(String... players) {
        for (String p : players)
            if (host.server().getPlayerList().getPlayerByName(p) == null) host.join(p, false);
    }

    /** A payload sent by the player's client; arguments as the host reads them (names for UUIDs, +N minutes). */
    static void send(String player, String payload, Object... args) throws Exception {
        host.send(player, payload, Arrays.stream(args).map(String::valueOf).toList());
    }

    /** A nation founded by its leader (or the leader's nation), the members invited and accepted, through the payloads. */
    static void found(String nation, String leader, String... members) throws Exception {
        join(leader);
        send(leader, "CreateNation", nation);
        for (String m : members) {
            join(m);
            send(leader, "InvitePlayer", m);
            send(m, "AcceptInvite", nation, true);
        }
    }

    /** An active war between two nations, set up in the saved data, as a war that has begun. */
    static UUID war(String aggressor, String defender) {
        UUID w = data().proposeWar(nation(aggressor).getId(), nation(defender).getId(), System.currentTimeMillis() - 1000);
        data().activateWar(w);
        return w;
    }

    static Minecraft mc() { return Minecraft.getInstance(); }

    /** Presses N with no screen open (Escape first), then clicks the tab. */
    static void open(String player, String tab) throws Exception {
        host.act(player);
        if (mc().screen != null) mc().screen.onClose();
        host.pressKey(player, 'N');
        host.tab(player, tab);
    }

    static String screen(String player) { return String.join("\n", host.screenText(player)); }

    static List<GuiGraphics.Text> drawn(String player) {
        host.act(player);
        GuiGraphics g = new GuiGraphics();
        mc().screen.render(g, -1, -1, 0f);
        return g.drawn();
    }

    /** Scrolls the open Nations tab to the nation's row and returns the height at which its name is drawn. */
    static int showRow(String player, String nation) {
        host.act(player);
        UUID own = ClientNationCache.currentData == null ? null : ClientNationCache.currentData.nationId();
        List<String> rows = ClientNationCache.nationsList.nations().stream()
                .filter(n -> !n.id().equals(own)).map(Payloads.NationEntry::name).toList();
        host.scroll(player, -rows.size());
        host.scroll(player, rows.indexOf(nation));
        return drawn(player).stream().filter(t -> t.text().startsWith(nation + "  ")).findFirst()
                .orElseThrow(() -> new AssertionError("no row for " + nation)).y();
    }

    /** The text drawn on the nation's row of the Nations tab. */
    static String row(String player, String nation) {
        int y = showRow(player, nation);
        return drawn(player).stream().filter(t -> t.y() >= y && t.y() < y + 30)
                .map(GuiGraphics.Text::text).collect(Collectors.joining(" | "));
    }

    /** Clicks the button with this label on the nation's row of the Nations tab. */
    static void clickOnRow(String player, String nation, String label) {
        int y = showRow(player, nation);
        List<AbstractWidget> same = mc().screen.children().stream()
                .filter(w -> w.getMessage().getString().equals(label)).toList();
        for (int i = 0; i < same.size(); i++) {
            if (same.get(i).getY() == y + 8) {
                host.click(player, label, i + 1);
                return;
            }
        }
        throw new AssertionError("no " + label + " on the row of " + nation);
    }
}
