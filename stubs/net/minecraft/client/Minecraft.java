// Stand-in for Minecraft 1.21.1's client: its player, open screen, font and window. Work handed to it (such as
// payloads that arrive) waits for its next tick, as on the real client's main thread. It ticks, takes mouse
// presses and renders frames as the real client does with NeoForge: posting NeoForge's client events.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayDeque;
import java.util.Queue;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window(640, 360);
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }

    /** Closes the old screen and initialises the new one at the window's size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** A mouse press on the open screen; the screen gets it unless a listener cancels the Pre event. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (screen == null) return false;
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled()) return true;
        return screen.mouseClicked(mouseX, mouseY, button);
    }

    /** One frame: the level's render stages, the HUD, then the open screen. Returns what was drawn. */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        if (player != null) {
            Camera camera = new Camera(new Vec3(player.getX(), player.getEyeY(), player.getZ()));
            PoseStack pose = new PoseStack();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, pose, camera));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, camera));
        }
        GuiGraphics g = new GuiGraphics();
        if (player != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        if (screen != null) screen.render(g, mouseX, mouseY, 0f);
        return g;
    }
}
