/*
 * Client-only glue for the mod. The four handle methods are the targets that payload registration
 * queues on the main thread, and each one forwards to ClientPacketHandler. The nested ModBus class
 * registers the key mapping and defers map-hook setup. The game-bus methods toggle the nations
 * screen from the key, draw the notification overlay and claim borders, and let XaeroMapHook take
 * right clicks.
 */
package com.rennelia.neoforge;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennelia.client.ClaimBorderRenderer;
import com.rennelia.client.ClientPacketHandler;
import com.rennelia.client.NotificationOverlay;
import com.rennelia.client.XaeroMapHook;
import com.rennelia.client.gui.NationsScreen;
import com.rennelia.net.Payloads;
import com.rennelia.platform.Platform;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Client-side hooks: key mapping, GUI/render events, XaeroMap hook, and the
 * handlers for server-to-client payloads.
 */
@EventBusSubscriber(modid = "rennelia", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class NeoForgeClient {

    /**
     * Registered in ModBus.registerKeys; its default binding is the N key, listed under the
     * rennelia key category.
     */
    public static final KeyMapping OPEN_NATIONS_KEY = new KeyMapping(
            "key.rennelia.open_nations", InputConstants.Type.KEYSYM, InputConstants.KEY_N,
            "key.categories.rennelia");

    public static void handleNationSync(Payloads.SyncNationData p) {
        ClientPacketHandler.handleNationSync(p);
    }

    public static void handleNationsListSync(Payloads.SyncNationsList p) {
        ClientPacketHandler.handleNationsListSync(p);
    }

    public static void handleClaimsSync(Payloads.SyncClaims p) {
        ClientPacketHandler.handleClaimsSync(p);
    }

    public static void handleNotification(Payloads.Notification p) {
        ClientPacketHandler.handleNotification(p);
    }

    /**
     * Listens on the mod bus, where registration and setup lifecycle events fire, unlike the outer
     * class, which listens on the game bus.
     */
    @EventBusSubscriber(modid = "rennelia", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModBus {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_NATIONS_KEY);
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // Client setup can run off the main thread, so enqueueWork moves XaeroMapHook.init
            // onto the main thread.
            event.enqueueWork(XaeroMapHook::init);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player no world is loaded; presses are not consumed here and stay counted on
        // the mapping.
        if (mc.player == null) return;
        // Any other open screen, such as chat, blocks the key so typing N there does nothing; the
        // nations screen is let through so the key can close it.
        if (mc.screen != null && !(mc.screen instanceof NationsScreen)) return;
        // Each queued press toggles once: two presses in one tick open the screen and then close
        // it again, because setScreen replaces mc.screen at once.
        while (OPEN_NATIONS_KEY.consumeClick()) {
            if (mc.screen instanceof NationsScreen) {
                mc.setScreen(null);
            } else {
                // Fresh data is requested every time the screen opens; the server's reply arrives
                // later through handleNationSync.
                Platform.get().sendToServer(new Payloads.RequestNationData());
                mc.setScreen(new NationsScreen());
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        NotificationOverlay.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for every render stage, so borders are drawn only once per frame, at
        // AFTER_LEVEL.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        ClaimBorderRenderer.render(event.getPoseStack(), event.getCamera().getPosition());
    }

    /**
     * HIGHEST priority lets the map hook see the click, and cancel it, before the screen or
     * lower-priority listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMapMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Button 1 is the right mouse button in GLFW numbering.
        if (event.getButton() != 1) return;
        if (XaeroMapHook.onMapRightClick(Minecraft.getInstance().screen, event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }
}
