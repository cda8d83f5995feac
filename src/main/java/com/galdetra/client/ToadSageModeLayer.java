/*
 * Draws a sage-mode overlay on a player's face, with one texture per SageModeNetwork.Mode. Two
 * lookup tables are built once: one from the base overlay folder and one from its "compact/"
 * subfolder. renderFace reads the player's mode and eye settings and picks the table by the
 * compactEyes flag. It moves the pose onto the head part and hands the face area of the skin to
 * drawFace. drawFace draws that area through HeadbandFaceMask, either as one shifted region or as
 * two halves, each with its own eye offset.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.EyePositionSettings;
import com.galdetra.SageModeNetwork;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class ToadSageModeLayer {
    /**
     * Indexed by Mode ordinal, so textureFor can map a stored mode number straight to a slot.
     */
    private static final ResourceLocation[] TEXTURES = textures("");

    private static final ResourceLocation[] COMPACT_TEXTURES = textures("compact/");

    private ToadSageModeLayer() {
    }

    /**
     * Mode.values() comes back in ordinal order, so every slot of the array is filled. Each path
     * is built from the mode's power location plus "_overlay.png".
     */
    private static ResourceLocation[] textures(String directory) {
        SageModeNetwork.Mode[] modes = SageModeNetwork.Mode.values();
        ResourceLocation[] textures = new ResourceLocation[modes.length];
        for (SageModeNetwork.Mode mode : modes) {
            textures[mode.ordinal()] = new ResourceLocation("galdetra",
                    "textures/entity/" + directory + mode.power.m_135815_() + "_overlay.png");
        }
        return textures;
    }

    static void renderFace(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart head) {
        // A negative stored mode means there is nothing to draw, so the method returns before any
        // pose change.
        int mode = PlayerSageAppearances.get(player.m_20148_());
        if (mode < 0 || player.m_20145_() || !PlayerTransformationSkinLayer.allowsFaceOverlays(player)) {
            return;
        }
        ResourceLocation texture = textureFor(
                mode,
                PlayerEyePositions.get(player.m_20148_()).compactEyes());
        // textureFor returns null for a mode outside the table, for example a number at or above
        // the Mode count, and nothing is drawn.
        if (texture == null) {
            return;
        }
        // The head transform is pushed onto its own pose level and popped after drawing, so the
        // head offset and rotation don't carry into later render layers.
        pose.m_85836_();
        head.m_104299_(pose);
        drawFace(
                buffers.m_6299_(RenderType.m_110458_(texture)),
                pose.m_85850_(),
                light,
                HeadbandFaceMask.covered(player),
                PlayerEyePositions.get(player.m_20148_()));
        pose.m_85849_();
    }

    static ResourceLocation textureFor(int mode, boolean compactEyes) {
        // The range check turns a bad mode number into null instead of an array index exception.
        if (mode < 0 || mode >= TEXTURES.length) {
            return null;
        }
        return compactEyes ? COMPACT_TEXTURES[mode] : TEXTURES[mode];
    }

    static ResourceLocation textureFor(int mode) {
        return textureFor(mode, false);
    }

    static void drawFace(VertexConsumer vertices,
                         PoseStack.Pose pose,
                         int light,
                         boolean covered,
                         EyePositionSettings offset) {
        // When both eyes share one offset, the whole 40..48 by 8..16 face region is shifted
        // together in a single quad. Otherwise it is split at u = 44: the 40..44 half takes the
        // right offset and the 44..48 half takes the left.
        if (offset.leftX() == offset.rightX() && offset.leftY() == offset.rightY()) {
            HeadbandFaceMask.shiftedRegion(covered, vertices, pose.m_252922_(), pose.m_252943_(), 40f, 8f, 48f, 16f,
                    light, 4.01f, offset.leftX(), offset.leftY());
            return;
        }
        HeadbandFaceMask.shiftedRegion(covered, vertices, pose.m_252922_(), pose.m_252943_(), 40f, 8f, 44f, 16f,
                light, 4.01f, offset.rightX(), offset.rightY());
        HeadbandFaceMask.shiftedRegion(covered, vertices, pose.m_252922_(), pose.m_252943_(), 44f, 8f, 48f, 16f,
                light, 4.01f, offset.leftX(), offset.leftY());
    }

    static void drawFace(VertexConsumer vertices, PoseStack.Pose pose, int light) {
        drawFace(vertices, pose, light, false);
    }

    /**
     * Draws the same 40..48 by 8..16 region as the offset path, but through the unshifted
     * HeadbandFaceMask.region call.
     */
    static void drawFace(VertexConsumer vertices, PoseStack.Pose pose, int light, boolean covered) {
        HeadbandFaceMask.region(covered, vertices, pose.m_252922_(), pose.m_252943_(), 40f, 8f, 48f, 16f, light,
                4.01f);
    }
}
