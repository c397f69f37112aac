/*
 * Runs a line-based console that drives the mod as players would, one command per line. Each
 * command names a player, and act switches the one shared Minecraft client to that player's
 * LocalPlayer. The command then does one thing: a key press, a click, typed text, a payload, or a
 * block or attack event. After every command, flush prints what reached each joined player. Server
 * state lives in one MinecraftServer, which restart replaces. Client state is the per-name
 * LocalPlayer map plus the shared client, so input methods mostly call act first and
 * mc.runAllTasks after, letting queued work finish before the next command reads a screen or
 * prints.
 */
package com.rennelia.example;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.rennelia.client.ClientNationCache;
import com.rennelia.nation.Nation;
import com.rennelia.nation.NationManager;
import com.rennelia.net.Payloads;
import com.rennelia.neoforge.RenneLiaNeoForge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import xaero.map.gui.GuiMap;
import xaero.pac.common.server.api.OpenPACServerAPI;

/**
 * The example host: it does the part of Minecraft with NeoForge, a client with an integrated server in one
 * process, through the stand-ins in stubs/. It loads the mod through the stand-in loader, reads one command a
 * line, and prints what each player is shown. The mod's client state is static, as a real client has one
 * player: before it acts for another player it resets the client side and gives that player's client again
 * the last of each payload the server sent to it.
 */
public class ExampleHost {
    /**
     * Mod ids used both to load the optional mods and, in the mods command, to ask ModList whether
     * they are loaded.
     */
    public static final String OPAC = "openpartiesandclaims";
    public static final String XAERO = "xaerosworldmap";

    /** A screen may slide in as it opens; a person clicks once it stands still. */
    private static final long OPENING_MS = 350;

    private final Path world;
    private final PrintStream out;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Keyed by key(name), so commands may spell a name in any case; insertion order makes flush
     * print players in join order.
     */
    private final Map<String, LocalPlayer> clients = new LinkedHashMap<>();
    /**
     * Outlives quit and restart: join re-applies operator level 4 for any id here, even when it is
     * called with op false.
     */
    private final Set<UUID> ops = new LinkedHashSet<>();
    /**
     * The Notification object flush last printed for each player; the check is by identity, so one
     * payload object prints once, however often flush runs.
     */
    private final Map<UUID, CustomPacketPayload> shownNotifications = new HashMap<>();
    /**
     * Replaced by startServer on each restart, so callers should fetch it through server() rather
     * than keep an old reference.
     */
    private MinecraftServer server;

    /** Loads the mod (once a process, as a game does) and starts the integrated server on the world folder. */
    public ExampleHost(Path world, Path config, Collection<String> otherMods, PrintStream out) {
        this.world = world;
        this.out = out;
        // The extra mod ids go to the loader with the mod itself; the mods command later asks
        // ModList about the same ids.
        FMLLoader.loadMod(RenneLiaNeoForge.class, Dist.CLIENT, config, otherMods);
        // Open Parties and Claims protects its claims through its own listeners.
        if (otherMods.contains(OPAC)) NeoForge.EVENT_BUS.register(OpenPACServerAPI.Protection.class);
        // Started last, so the server exists as soon as the constructor returns.
        startServer();
    }

    public MinecraftServer server() { return server; }

    private void startServer() {
        server = new MinecraftServer(world);
        server.start();
    }

    // ── players and their clients ────────────────────────────────────────────

    public static UUID offlineId(String name) {
        // A name-based UUID, so the same name always yields the same id, across quit, rejoin and
        // restart; ops and any server data keyed by UUID therefore stay with the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks only at online players and throws for anyone else, so every method built on it fails
     * for a player who has quit.
     */
    public ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public ServerPlayer join(String name, boolean op) {
        // A second login under the same name is refused before anything changes; otherwise the
        // clients entry would be replaced.
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is online already");
        UUID id = offlineId(name);
        if (op) ops.add(id);
        // Checked against the set, not the flag, so an operator who quits and joins again without
        // op keeps level 4.
        if (ops.contains(id)) server.setOpLevel(id, 4);
        ServerPlayer sp = new ServerPlayer(server, server.overworld(), id, name);
        // The client always starts in an overworld client level; move changes it later.
        clients.put(key(name), new LocalPlayer(new Level(Level.OVERWORLD), id, name));
        // The new client becomes the running one before the server places the player, so the
        // login's queued work is handled under it when runAllTasks drains the queue.
        act(name);
        server.getPlayerList().placeNewPlayer(sp);
        mc.runAllTasks();
        return sp;
    }

    public void quit(String name) {
        // Looked up first, so an offline name throws before the client entry is removed.
        ServerPlayer sp = player(name);
        LocalPlayer lp = clients.remove(key(name));
        // The client state is reset only when the leaving player was the running one. Setting
        // mc.player to null makes the next act of any player do a full switch.
        if (mc.player == lp) {
            mc.setScreen(null);
            ClientNationCache.clear();
            mc.player = null;
        }
        server.getPlayerList().remove(sp);
    }

    /** Makes the player's client the running one; a switch resets the client and hands it what the server sent it. */
    public LocalPlayer act(String name) {
        LocalPlayer lp = clients.get(key(name));
        if (lp == null) throw new IllegalArgumentException(name + " has not joined");
        // Drains tasks before switching, so work queued for the previous client still runs while
        // that client is current.
        mc.runAllTasks();
        // Switching to the client that is already running does nothing, so repeated commands by
        // one player keep its open screen and cache.
        if (mc.player != lp) {
            mc.setScreen(null);
            ClientNationCache.clear();
            mc.player = lp;
            // Notification payloads are left out of the replay; flush reports them from lastSentTo
            // instead.
            for (CustomPacketPayload p : NetworkRegistry.lastSentTo(lp.getUUID()))
                if (!(p instanceof Payloads.Notification)) NetworkRegistry.deliverToClient(p);
        }
        return lp;
    }

    /**
     * Locale.ROOT keeps the case folding independent of the system locale; the Turkish dotted i is
     * the well-known case.
     */
    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    // ── what a player does ───────────────────────────────────────────────────

    public void pressKey(String name, char key) {
        act(name);
        // Key mappings are addressed by upper-case letter, so "n" and "N" press the same key; the
        // tick that follows lets the client act on the click.
        KeyMapping.click(Character.toUpperCase(key));
        mc.tick();
        mc.runAllTasks();
    }

    /** Clicks the n-th widget (from 1) of the open screen whose label is the given text. */
    public void click(String name, String label, int n) {
        act(name);
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        // Labels match ignoring case. Widgets are counted in the screen's children order, so n=2
        // means the second matching widget in that order.
        List<AbstractWidget> found = mc.screen.children().stream()
                .filter(w -> w.getMessage().getString().equalsIgnoreCase(label)).toList();
        // An n of 0 or less gets past this check, and found.get then throws an index exception.
        if (found.size() < n) throw new IllegalArgumentException("no button \"" + label + "\"" + (n > 1 ? " #" + n : ""));
        AbstractWidget w = found.get(n - 1);
        // Clicks the centre with button 0 (left). For example, a widget at x=10 with width 60 is
        // clicked at x=40.
        mc.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        mc.runAllTasks();
    }

    /** Clicks the text field of the open screen, selects what it holds and types the text over it. */
    public void type(String name, String text) {
        act(name);
        AbstractWidget field = mc.screen == null ? null : mc.screen.children().stream()
                .filter(w -> w instanceof net.minecraft.client.gui.components.EditBox).findFirst().orElse(null);
        if (field == null) throw new IllegalStateException("no text field is open");
        // A click one pixel inside the top-left corner focuses the box. The value is then emptied,
        // and each character goes through charTyped, so the box's own filtering and length limit
        // apply as if typed.
        mc.mouseClicked(field.getX() + 1, field.getY() + 1, 0);
        ((net.minecraft.client.gui.components.EditBox) field).setValue("");
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
    }

    /** Clicks a label the screen draws in a row of labels (a tab), where it stands once the screen has opened. */
    public void tab(String name, String label) throws InterruptedException {
        act(name);
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        // The first render starts any opening animation; the sleep lets it settle before the
        // render that records where text lands.
        mc.screen.render(new GuiGraphics(), -1, -1, 0f);
        Thread.sleep(OPENING_MS);
        GuiGraphics g = new GuiGraphics();
        mc.screen.render(g, -1, -1, 0f);
        GuiGraphics.Text best = null;
        long bestRow = 0;
        // A label can be drawn more than once, for example as a title and as a tab. The one kept
        // is the copy whose y row holds the most drawn texts: a tab in a row of 3 labels beats a
        // title alone on its row. On a tie, the first found stays, because the test is strict.
        for (GuiGraphics.Text t : g.drawn()) {
            if (!t.text().equalsIgnoreCase(label)) continue;
            long row = g.drawn().stream().filter(o -> o.y() == t.y()).count();
            if (row > bestRow) { best = t; bestRow = row; }
        }
        if (best == null) throw new IllegalArgumentException("no tab \"" + label + "\"");
        // Clicks the horizontal middle of the text and 4 pixels below its top.
        mc.mouseClicked(best.x() + mc.font.width(best.text()) / 2.0, best.y() + 4, 0);
        mc.runAllTasks();
    }

    public void scroll(String name, int rows) {
        act(name);
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        // Each row sends one wheel step at the screen centre: rows of -3 send +1 three times (up),
        // rows of 3 send -1 three times, and 0 sends nothing.
        for (int i = 0; i < Math.abs(rows); i++)
            mc.screen.mouseScrolled(mc.screen.width / 2.0, mc.screen.height / 2.0, 0, rows < 0 ? 1 : -1);
    }

    /** The text the open screen draws, in order. */
    public List<String> screenText(String name) {
        act(name);
        if (mc.screen == null) return List.of();
        GuiGraphics g = new GuiGraphics();
        // Mouse at -1,-1 so no widget draws a hover state into the recorded text.
        mc.screen.render(g, -1, -1, 0f);
        return g.drawnText();
    }

    /** The text the HUD draws over the game. */
    public List<String> hudText(String name) {
        act(name);
        // Posting returns the event, and its GuiGraphics holds whatever the HUD listeners drew.
        return NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics())).getGuiGraphics().drawnText();
    }

    /** Renders one frame and returns the claim border mesh drawn (null when none). */
    public MeshData renderFrame(String name) {
        act(name);
        // The first take discards any count left from earlier drawing, so the second counts only
        // this frame.
        BufferUploader.takeVerticesDrawn();
        mc.renderFrame(-1, -1);
        return BufferUploader.takeVerticesDrawn() > 0 ? BufferUploader.lastMesh() : null;
    }

    /** Opens Xaero's World Map centred on the player. */
    public void openMap(String name, double scale) {
        LocalPlayer lp = act(name);
        // Centres the map on the player's block X and Z; the scale is passed through unchanged.
        mc.setScreen(new GuiMap(lp.blockPosition().getX(), lp.blockPosition().getZ(), scale));
    }

    public void rightClick(String name, double x, double y) {
        act(name);
        // Button 1 is the right mouse button.
        mc.mouseClicked(x, y, 1);
        mc.runAllTasks();
    }

    /**
     * Sets both the server player and the client player, so each side sees the same position and
     * dimension; it does not call act, so the running client stays as it was.
     */
    public void move(String name, double x, double y, double z, String dimension) {
        ServerPlayer sp = player(name);
        LocalPlayer lp = clients.get(key(name));
        if (dimension != null) {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(dimension));
            ServerLevel level = server.getLevel(dim);
            // An unknown dimension throws before either side is changed.
            if (level == null) throw new IllegalArgumentException("no dimension " + dimension);
            sp.setLevel(level);
            lp.setLevel(new Level(dim));
        }
        sp.setPos(x, y, z);
        lp.setPos(x, y, z);
    }

    /** Posts the block event as the server does; true when the action goes through. */
    public boolean block(String name, String action, int x, int y, int z) {
        ServerPlayer sp = player(name);
        BlockPos pos = new BlockPos(x, y, z);
        Event e = switch (action) {
            case "break" -> new BlockEvent.BreakEvent(sp.level(), pos, sp);
            case "place" -> new BlockEvent.EntityPlaceEvent(sp.level(), pos, sp);
            // Any action other than "break" and "place" becomes a right-click interaction, so
            // "use" and any unknown word take this path.
            default -> new PlayerInteractEvent.RightClickBlock(sp, pos);
        };
        // All three events are cancellable, so the cast holds. A listener that cancels makes this
        // return false.
        return !((ICancellableEvent) NeoForge.EVENT_BUS.post(e)).isCanceled();
    }

    /** True when the attack goes through. */
    public boolean attack(String name, String target) {
        // Both players must be online, because player throws for either name otherwise.
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player(name), player(target))).isCanceled();
    }

    /** Sends a Payloads record from the player's client, its arguments given as text. */
    public void send(String name, String payload, List<String> args) throws ReflectiveOperationException {
        act(name);
        // Payloads' nested records are matched by simple name, ignoring case, so "allyaction"
        // finds AllyAction.
        Class<?> type = Arrays.stream(Payloads.class.getClasses())
                .filter(c -> c.isRecord() && c.getSimpleName().equalsIgnoreCase(payload)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no payload " + payload));
        RecordComponent[] parts = type.getRecordComponents();
        // With a wrong argument count the error lists the record's components as type and name, so
        // the console shows what the payload takes.
        if (parts.length != args.size())
            throw new IllegalArgumentException(type.getSimpleName() + " takes: " + Arrays.stream(parts)
                    .map(p -> p.getType().getSimpleName() + " " + p.getName()).collect(Collectors.joining(", ")));
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = parse(parts[i].getType(), args.get(i));
        Class<?>[] types = Arrays.stream(parts).map(RecordComponent::getType).toArray(Class<?>[]::new);
        // The canonical constructor is found by the component types in order. The queue is drained
        // after sending, so the server's answer is handled before flush runs.
        PacketDistributor.sendToServer((CustomPacketPayload) type.getDeclaredConstructor(types).newInstance(values));
        mc.runAllTasks();
    }

    /** A UUID may be given as a nation's or an online player's name; a long as "+N" minutes from now. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object parse(Class<?> t, String s) {
        // Only String, int, boolean, long, enums and UUID can be read; any other component type
        // reaches the final throw.
        if (t == String.class) return s;
        if (t == int.class) return Integer.parseInt(s);
        // parseBoolean gives true only for "true" in any case; every other text, typos included,
        // becomes false.
        if (t == boolean.class) return Boolean.parseBoolean(s);
        // "+15" gives now plus 15 × 60,000 = 900,000 ms, an epoch time; without "+" the text is
        // taken as a raw long.
        if (t == long.class) return s.startsWith("+") ? System.currentTimeMillis() + Long.parseLong(s.substring(1)) * 60_000L : Long.parseLong(s);
        // Enum constants match after upper-casing, so "propose" reads as PROPOSE.
        if (t.isEnum()) return Enum.valueOf((Class<Enum>) t, s.toUpperCase(Locale.ROOT));
        if (t == UUID.class) {
            // Nation names are tried before online players' names, so a nation and a player with
            // the same name resolve to the nation; text matching neither must be a literal UUID.
            for (Nation n : NationManager.getData(server).getAllNations()) if (n.getName().equalsIgnoreCase(s)) return n.getId();
            ServerPlayer p = server.getPlayerList().getPlayerByName(s);
            return p != null ? p.getUUID() : UUID.fromString(s);
        }
        throw new IllegalArgumentException("cannot read a " + t.getSimpleName());
    }

    public void tick(int n) {
        // Each server tick is followed by one client tick, so the client sees each step. An n of 0
        // or less only drains the task queue.
        for (int i = 0; i < n; i++) {
            server.tickServer();
            mc.tick();
        }
        mc.runAllTasks();
    }

    public void save() { server.saveEverything(); }

    /** Stops the server (saving the world) and starts it again on the same world; the players join again. */
    public void restart() {
        // The names are collected first, because quit changes the player list being read.
        List<String> online = server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
        for (String name : online) quit(name);
        server.stopServer();
        startServer();
        // Joins with op false; the ops set restores operator level for those who had it.
        for (String name : online) join(name, false);
    }

    // ── output ───────────────────────────────────────────────────────────────

    /** Prints, after each player's name, the chat lines, notifications and sounds that reached the player. */
    public void flush() {
        for (LocalPlayer lp : clients.values()) {
            String name = lp.getScoreboardName();
            ServerPlayer sp = server.getPlayerList().getPlayer(lp.getUUID());
            List<Component> lines = new ArrayList<>();
            // Server-side messages come before client-side ones. sp is null when the server no
            // longer lists the player, and then only the client lines print.
            if (sp != null) lines.addAll(sp.receivedMessages());
            lines.addAll(lp.receivedMessages());
            // Both lists are cleared after copying, so each line prints once.
            if (sp != null) sp.receivedMessages().clear();
            lp.receivedMessages().clear();
            for (Component c : lines) out.println(name + ": " + plain(c.getString()));
            for (CustomPacketPayload p : NetworkRegistry.lastSentTo(lp.getUUID())) {
                // put returns the previous Notification; a line prints only when the latest one
                // differs, by identity, from what was printed last.
                if (p instanceof Payloads.Notification n && shownNotifications.put(lp.getUUID(), p) != p)
                    out.println(name + ": [notification " + n.notificationType() + "] " + n.name());
            }
            for (String s : lp.playedSounds()) out.println(name + ": (sound " + s + ")");
            lp.playedSounds().clear();
        }
    }

    /** Text without Minecraft's section-sign formatting codes. */
    public static String plain(String s) { return s.replaceAll("\u00a7.", ""); }

    // ── the console ──────────────────────────────────────────────────────────

    private static final String HELP = """
            Commands (a player's name first where one acts):
              help | mods | tick [n] | save | restart | exit
              <name> join [op]            log in (op: with operator rights)
              <name> quit                 log out
              <name> key <letter>         press a key (N opens and closes the Nations screen)
              <name> click <label> [n]    click the n-th button with that label on the open screen
              <name> type <text>          click the text field and type into it
              <name> tab <label>          click a tab of the open screen
              <name> scroll <rows>        scroll the open screen (negative: up)
              <name> close                close the open screen (Escape)
              <name> screen | hud         print the text of the open screen / of the HUD
              <name> render               render a frame; print the claim border vertices drawn
              <name> map [scale]          open Xaero's World Map centred on the player
              <name> mapclick [x y]       right-click the map at a screen point (default: its centre)
              <name> move <x> <y> <z> [dimension]
              <name> break|place|use <x> <y> <z>
              <name> attack <other>
              <name> send <Payload> [args...]   send a Payloads record (UUIDs by nation or player name, +N = N minutes from now)
              <name> opacclaim <chunkX> <chunkZ> claim a chunk in Open Parties and Claims
            """;

    /**
     * Returns false only for exit, which ends the console loop. Blank lines and lines starting
     * with "#" are skipped.
     */
    public boolean run(String line) throws Exception {
        List<String> w = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        // Splitting an empty trimmed line yields one empty word, which is why the first word is
        // tested for emptiness.
        if (w.isEmpty() || w.get(0).isEmpty() || w.get(0).startsWith("#")) return true;
        switch (w.get(0).toLowerCase(Locale.ROOT)) {
            case "help" -> { out.print(HELP); return true; }
            case "exit" -> { return false; }
            case "mods" -> {
                out.println("Open Parties and Claims: " + (ModList.get().isLoaded(OPAC) ? "loaded" : "not loaded"));
                out.println("Xaero's World Map: " + (ModList.get().isLoaded(XAERO) ? "loaded" : "not loaded"));
                return true;
            }
            case "tick" -> { tick(w.size() > 1 ? Integer.parseInt(w.get(1)) : 1); flush(); return true; }
            case "save" -> { save(); out.println("saved"); return true; }
            case "restart" -> { restart(); out.println("server restarted"); flush(); return true; }
            default -> {}
        }
        if (w.size() < 2) throw new IllegalArgumentException("unknown command; type help");
        // The name keeps its case, because key lower-cases it wherever players are looked up; the
        // command word is lower-cased here.
        String name = w.get(0), cmd = w.get(1).toLowerCase(Locale.ROOT);
        List<String> a = w.subList(2, w.size());
        // Arguments rejoined with single spaces; labels, tabs and attack targets are read from
        // this.
        String rest = String.join(" ", a);
        switch (cmd) {
            case "join" -> join(name, a.contains("op"));
            case "quit" -> quit(name);
            case "key" -> pressKey(name, rest.charAt(0));
            case "click" -> {
                // A trailing number picks the n-th match only when more words precede it: "click
                // 15 min" clicks the label "15 min", and "click 15" clicks the label "15".
                boolean numbered = a.size() > 1 && a.get(a.size() - 1).matches("\\d+");
                click(name, numbered ? String.join(" ", a.subList(0, a.size() - 1)) : rest,
                        numbered ? Integer.parseInt(a.get(a.size() - 1)) : 1);
            }
            // The original line is split with a limit of 3, so the typed text keeps its own
            // spacing; missing text throws an index exception.
            case "type" -> type(name, line.trim().split("\\s+", 3)[2]);
            case "tab" -> tab(name, rest);
            case "scroll" -> scroll(name, Integer.parseInt(rest));
            case "screen" -> screenText(name).forEach(s -> out.println("  " + plain(s)));
            case "hud" -> hudText(name).forEach(s -> out.println("  " + plain(s)));
            case "render" -> {
                MeshData mesh = renderFrame(name);
                out.println("  claim border vertices drawn: " + (mesh == null ? 0 : mesh.vertices().size()));
                if (mesh != null) out.println("  colours: " + mesh.vertices().stream()
                        .map(v -> String.format("%02X%02X%02X", (int) (v[3] * 255), (int) (v[4] * 255), (int) (v[5] * 255)))
                        .distinct().collect(Collectors.joining(", ")));
            }
            case "close" -> { act(name); if (mc.screen != null) mc.screen.onClose(); }
            case "map" -> openMap(name, a.isEmpty() ? 1.0 : Double.parseDouble(a.get(0)));
            case "mapclick" -> {
                // Reads the screen of the client that is running before rightClick switches, and
                // takes its centre as the default point.
                if (mc.screen == null) throw new IllegalStateException("no screen is open");
                rightClick(name, a.isEmpty() ? mc.screen.width / 2.0 : Double.parseDouble(a.get(0)),
                        a.isEmpty() ? mc.screen.height / 2.0 : Double.parseDouble(a.get(1)));
            }
            case "move" -> move(name, Double.parseDouble(a.get(0)), Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2)),
                    a.size() > 3 ? a.get(3) : null);
            case "break", "place", "use" -> out.println("  " + cmd + " at " + rest + ": " + (block(name, cmd,
                    Integer.parseInt(a.get(0)), Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2))) ? "done" : "refused"));
            case "attack" -> out.println("  attack on " + rest + ": " + (attack(name, rest) ? "hits" : "cancelled"));
            case "send" -> send(name, a.get(0), a.subList(1, a.size()));
            case "opacclaim" -> {
                ServerPlayer sp = player(name);
                boolean ok = OpenPACServerAPI.get(server).getServerClaimsManager().claim(sp.level().dimension().location(),
                        sp.getUUID(), Integer.parseInt(a.get(0)), Integer.parseInt(a.get(1)));
                out.println("  Open Parties and Claims claim: " + (ok ? "claimed" : "refused"));
            }
            default -> throw new IllegalArgumentException("unknown command " + cmd + "; type help");
        }
        // Every player command ends with a flush, so its effects print right away.
        flush();
        return true;
    }

    /** Arguments: [--world DIR] [--config DIR] [--opac] [--xaero]; defaults under run/. */
    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world"), config = Path.of("run", "config");
        List<String> mods = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // ++i takes the next argument as the path; a flag given last throws an index
                // exception.
                case "--world" -> world = Path.of(args[++i]);
                case "--config" -> config = Path.of(args[++i]);
                case "--opac" -> mods.add(OPAC);
                case "--xaero" -> mods.add(XAERO);
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        ExampleHost host = new ExampleHost(world, config, mods, System.out);
        System.out.println("RenneLia example host: world " + world + ", config " + config + ". Type help.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!host.run(line)) break;
            } catch (Exception e) {
                System.out.println("error: " + (e.getMessage() != null ? e.getMessage() : e));
            }
        }
        // Reached on exit or end of input; the server is stopped in either case.
        host.server.stopServer();
    }
}
