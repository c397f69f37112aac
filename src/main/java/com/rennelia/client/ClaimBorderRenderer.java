/*
 * Draws chunk-border wireframes for claimed chunks near the player, in the player's dimension,
 * using the claim data cached on the client. Every chunk within 10 chunks on both axes gets three
 * horizontal rings and four corner posts, coloured with its nation's colour. Force-loaded chunks
 * are drawn in opaque white instead. All lines go into one batched buffer that is drawn once.
 * Render state is changed for the draw and reset afterwards.
 */
package com.rennelia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.rennelia.nation.Nation;
import com.rennelia.nation.NationColorUtil;
import com.rennelia.net.Payloads;

import java.util.Collections;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws nation-colored chunk borders in the world around the player.
 */
@OnlyIn(Dist.CLIENT)
public class ClaimBorderRenderer {

    // Radius in chunks around the player to render borders
    private static final int RENDER_DIST = 10;

    public static void render(PoseStack pose, Vec3 cameraPos) {
        Minecraft mc = Minecraft.getInstance();
        // This returns before the pose is pushed or any render state is changed, so an early exit
        // leaves nothing to restore.
        if (mc.player == null || ClientNationCache.claimsData.isEmpty()) return;

        String dimId = mc.player.level().dimension().location().toString();
        int centerCX = mc.player.chunkPosition().x;
        int centerCZ = mc.player.chunkPosition().z;

        pose.pushPose();
        // Vertices are given in world block coordinates, so shifting by the negative camera
        // position places them relative to the camera.
        pose.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        Matrix4f mat = pose.last().pose();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // With depth testing off, borders show through terrain. It is turned back on after the
        // draw.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.lineWidth(2.0f);

        // DEBUG_LINES reads vertices in pairs, each pair one segment, which is why line() always
        // adds exactly two.
        BufferBuilder buf = Tesselator.getInstance()
                .begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        // Heights follow the player's own Y, not the terrain. The rings sit at the feet, just
        // above eye level, and 3 blocks above that.
        float yBase  = (float) (mc.player.getY() + 0.05);
        float yTop   = (float) (mc.player.getEyeY() + 0.1);
        float yCeil  = yTop + 3f; // vertical fence height

        for (Payloads.ClaimEntry entry : ClientNationCache.claimsData) {
            // Claims are keyed by dimension id, so an entry with nothing in this dimension is
            // skipped.
            Set<Long> chunks = entry.claims().getOrDefault(dimId, Collections.emptySet());
            if (chunks.isEmpty()) continue;

            // The colour unpacks from 0xRRGGBB. For example, 0x3366CC gives r=0.2, g=0.4 and
            // b=0.8.
            int rgb = NationColorUtil.toHex(entry.color());
            float r = ((rgb >> 16) & 0xFF) / 255f;
            float g = ((rgb >> 8)  & 0xFF) / 255f;
            float b = ((rgb)       & 0xFF) / 255f;

            Set<Long> forced = entry.forcedChunks().getOrDefault(dimId, Collections.emptySet());

            for (long key : chunks) {
                int cx = Nation.decodeChunkX(key);
                int cz = Nation.decodeChunkZ(key);

                // Only render chunks near the player
                if (Math.abs(cx - centerCX) > RENDER_DIST || Math.abs(cz - centerCZ) > RENDER_DIST) continue;

                // Forced chunks override the nation colour with white at full alpha. Other chunks
                // use alpha 0.8.
                boolean isForced = forced.contains(key);
                float fr = isForced ? 1f : r;
                float fg = isForced ? 1f : g;
                float fb = isForced ? 1f : b;
                float fa = isForced ? 1f : 0.8f;

                // Chunk coordinates times 16 give block edges. For example, cx=-2 gives x0=-32 and
                // x1=-16.
                float x0 = cx * 16f, z0 = cz * 16f;
                float x1 = x0 + 16f, z1 = z0 + 16f;

                // Draw a ring at each of three heights, then 4 vertical corner lines
                for (float y : new float[]{yBase, yTop, yCeil}) {
                    // Ring edges at this height
                    line(buf, mat, x0, y, z0, x1, y, z0, fr, fg, fb, fa);
                    line(buf, mat, x1, y, z0, x1, y, z1, fr, fg, fb, fa);
                    line(buf, mat, x1, y, z1, x0, y, z1, fr, fg, fb, fa);
                    line(buf, mat, x0, y, z1, x0, y, z0, fr, fg, fb, fa);
                }
                // 4 vertical corners
                line(buf, mat, x0, yBase, z0, x0, yCeil, z0, fr, fg, fb, fa * 0.6f);
                // Corner posts use 60% of the ring alpha: 0.48 for normal chunks and 0.6 for
                // forced ones.
                line(buf, mat, x1, yBase, z0, x1, yCeil, z0, fr, fg, fb, fa * 0.6f);
                line(buf, mat, x1, yBase, z1, x1, yCeil, z1, fr, fg, fb, fa * 0.6f);
                line(buf, mat, x0, yBase, z1, x0, yCeil, z1, fr, fg, fb, fa * 0.6f);
            }
        }

        // build gives a null mesh when no vertex was added, for example when every claimed chunk
        // is out of range. In that case the draw is skipped.
        MeshData mesh = buf.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);

        // This undoes the translation and resets depth test, blend and line width to the values
        // this method assumes were active before.
        pose.popPose();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.lineWidth(1.0f);
    }

    private static void line(BufferBuilder buf, Matrix4f mat,
                              float x1, float y1, float z1,
                              float x2, float y2, float z2,
                              float r, float g, float b, float a) {
        buf.addVertex(mat, x1, y1, z1).setColor(r, g, b, a);
        buf.addVertex(mat, x2, y2, z2).setColor(r, g, b, a);
    }
}
