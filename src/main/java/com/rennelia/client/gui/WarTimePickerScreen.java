/*
 * Shows a centred panel where the player picks one of five delays before war on a given nation
 * begins. Each delay button calls declare, which turns the delay into an absolute start time from
 * the client's clock, sends a DeclareWar payload to the server through Platform, and returns to
 * the parent screen. Cancel returns without sending anything. init and render both compute the
 * panel origin from W and H, so the buttons line up with the panel drawn each frame.
 */
package com.rennelia.client.gui;

import com.rennelia.net.Payloads;
import com.rennelia.platform.Platform;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class WarTimePickerScreen extends Screen {

    private static final int W = 260, H = 160;

    private static final int C_BG     = 0xFF07071A;
    private static final int C_HEADER = 0xFF0D0D28;
    private static final int C_BORDER = 0xFF3333AA;

    /**
     * Parallel to LABELS by index: init binds LABELS[i] to DELAYS_MS[i], so both arrays must keep
     * the same order and length.
     */
    private static final long[]  DELAYS_MS = {
        15L * 60_000, 30L * 60_000, 60L * 60_000, 12L * 60 * 60_000, 24L * 60 * 60_000
    };
    private static final String[] LABELS = {
        "15 min", "30 min", "1 hour", "12 hours", "24 hours"
    };

    private final UUID targetNationId;
    private final String targetName;
    private final Screen parent;

    public WarTimePickerScreen(UUID targetNationId, String targetName, Screen parent) {
        super(Component.literal("Declare War"));
        this.targetNationId = targetNationId;
        this.targetName     = targetName;
        this.parent         = parent;
    }

    @Override
    protected void init() {
        int lx = (this.width  - W) / 2;
        int ty = (this.height - H) / 2;

        int btnW = 76;
        // The rows sit 50 and 74 pixels below the panel top, under the prompt drawn at ty + 34.
        int row1Y = ty + 50;
        int row2Y = ty + 74;
        // Row 1: 15 min / 30 min / 1 hour
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            addRenderableWidget(
                Button.builder(Component.literal(LABELS[i]), b -> declare(DELAYS_MS[idx]))
                    .bounds(lx + 10 + i * (btnW + 5), row1Y, btnW, 18)
                    .build()
            );
        }
        // Row 2: 12 hours / 24 hours
        int wide2 = 117;
        // Indices 3 and 4 are hard-coded, so adding a delay also needs a layout change here. Two
        // 117-pixel buttons at offsets 10 and 132 span about the same width as row 1.
        for (int i = 0; i < 2; i++) {
            final int idx = 3 + i;
            addRenderableWidget(
                Button.builder(Component.literal(LABELS[3 + i]), b -> declare(DELAYS_MS[idx]))
                    .bounds(lx + 10 + i * (wide2 + 5), row2Y, wide2, 18)
                    .build()
            );
        }
        // Cancel
        addRenderableWidget(
            Button.builder(Component.literal("Cancel"), b -> minecraft.setScreen(parent))
                .bounds(lx + W / 2 - 40, ty + H - 28, 80, 18)
                .build()
        );
    }

    /**
     * Example: the 15 min button passes 900,000 ms, so the server gets the client's current time
     * plus fifteen minutes as the start.
     */
    private void declare(long delayMs) {
        long warStartMs = System.currentTimeMillis() + delayMs;
        Platform.get().sendToServer(
            new Payloads.DeclareWar(targetNationId, warStartMs)
        );
        minecraft.setScreen(parent);
    }

    /**
     * Empty so that any call through this.renderBackground draws nothing; render draws the
     * backdrop itself through super.renderBackground, before the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);

        int lx = (this.width - W) / 2;
        int ty = (this.height - H) / 2;

        // Order matters: the body goes first, then the darker 24-pixel header strip, then four
        // one-pixel border lines over both.
        g.fill(lx,           ty,           lx + W,     ty + H,     C_BG);
        g.fill(lx,           ty,           lx + W,     ty + 24,    C_HEADER);
        g.fill(lx,           ty,           lx + W,     ty + 1,     C_BORDER);
        g.fill(lx,           ty + H - 1,   lx + W,     ty + H,     C_BORDER);
        g.fill(lx,           ty + 1,       lx + 1,     ty + H - 1, C_BORDER);
        g.fill(lx + W - 1,   ty + 1,       lx + W,     ty + H - 1, C_BORDER);

        g.drawCenteredString(font,
            Component.literal("⚔ Declare War on " + targetName)
                .withStyle(s -> s.withBold(true).withColor(0xFF4444)),
            lx + W / 2, ty + 8, -1);

        g.drawCenteredString(font,
            Component.literal("Select when war begins:")
                .withStyle(s -> s.withColor(0x8899BB)),
            lx + W / 2, ty + 34, -1);

        // Drawn last so the buttons added in init appear on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
