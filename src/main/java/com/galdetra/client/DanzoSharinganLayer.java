/*
 * Draws eye decals onto the boss's arm model part, each sitting on a skin-coloured cover patch.
 * The render method moves the pose onto the arm and asks PalBendRendering for the arm's bend
 * cuboid. It then feeds every marker through patch three times: skin cover, lit eyes, and
 * fullbright eyes through DojutsuGlowRenderType. patch decides whether a square is split at the
 * bend joint or moved with the forearm, rectangle emits one quad, and the first vertex overload
 * maps texture pixels onto a face of the arm box.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.VillainBossEntity;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class DanzoSharinganLayer extends RenderLayer<VillainBossEntity, PlayerModel<VillainBossEntity>> {

    static final ResourceLocation SKIN = new ResourceLocation("galdetra", "textures/entity/danzo_shimura.png");
    static final ResourceLocation EYES = new ResourceLocation("galdetra", "textures/entity/three_tomoe_sharingan_eyes.png");
    static final float EYE_SIZE = 1.0F;
    /**
     * A cover square spans the marker's two pixels in each direction (u to u+2, v to v+2) plus
     * 0.03 on every side, so it hides the pixels under the one-pixel eye with a small overlap.
     */
    private static final float GUIDE_COVER_SIZE = 2.06F;
    /**
     * Offsets are in texture pixels along the face normal; eyes at 0.02 sit above the 0.01 cover
     * so the cover never hides them.
     */
    static final float SKIN_OFFSET = 0.01F;
    static final float EYE_OFFSET = 0.02F;

    /**
     * Each constant carries the outward unit normal of one arm box face, used both to lift patches
     * off the surface and as the vertex normal.
     */
    enum Face {
        OUTER(-1, 0, 0),
        FRONT(0, 0, -1),
        INNER(1, 0, 0),
        BACK(0, 0, 1),
        PALM(0, 1, 0);

        final int x;
        final int y;
        final int z;

        Face(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** A pixel position on the right arm's skin texture and the arm face it lies on. */
    record Marker(Face face, int u, int v) {
    }

    /**
     * The first entry must stay the palm marker, because the render method reuses MARKERS.get(0)
     * for the extra palm patch.
     */
    static final List<Marker> MARKERS = List.of(
            new Marker(Face.PALM, 49, 17),
            new Marker(Face.OUTER, 42, 25), new Marker(Face.FRONT, 46, 25),
            new Marker(Face.BACK, 54, 25), new Marker(Face.OUTER, 40, 27),
            new Marker(Face.FRONT, 44, 27), new Marker(Face.INNER, 49, 27),
            new Marker(Face.BACK, 52, 27), new Marker(Face.OUTER, 41, 30),
            new Marker(Face.INNER, 49, 30));

    DanzoSharinganLayer(RenderLayerParent<VillainBossEntity, PlayerModel<VillainBossEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource source, int packedLight, VillainBossEntity living,
                        float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        // Nothing is drawn for an invisible boss or while the arm part is hidden.
        if (living.m_20145_()) return;
        if (!this.m_117386_().f_102811_.f_104207_) return;
        // This push is balanced by the pop at the end, so every patch shares the arm transform.
        pose.m_85836_();
        this.m_117386_().f_102811_.m_104299_(pose);
        // bend may be null, in which case no marker is split or moved with the forearm.
        PalBendCuboid bend = PalBendRendering.surfaceBend(this.m_117386_().f_102811_);

        VertexConsumer skin = source.m_6299_(RenderType.m_110458_(SKIN));
        for (Marker marker : MARKERS) {
            // Both UV corners are 44.5, 24.5, so every vertex samples one point of the skin
            // texture and each cover square is a single flat colour.
            patch(skin, pose, bend, marker, GUIDE_COVER_SIZE, SKIN_OFFSET,
                    44.5F, 24.5F, 44.5F, 24.5F, packedLight);
        }

        if (bend != null) {
            // Extra skin patch on the palm, shifted by the bend pivot.
            pose.m_85836_();
            pose.m_252880_(0.0F, (bend.pivotY - 10.0F) / 16.0F, 0.0F);
            // A null bend draws this copy unbent, with the translation standing in for it; with
            // pivotY 10 the shift is zero and this copy coincides with the palm patch from the
            // loop above.
            patch(skin, pose, null, MARKERS.get(0), GUIDE_COVER_SIZE, SKIN_OFFSET,
                    44.5F, 24.5F, 44.5F, 24.5F, packedLight);
            pose.m_85849_();
        }

        VertexConsumer eyes = source.m_6299_(RenderType.m_110458_(EYES));
        for (Marker marker : MARKERS) {
            // Eye quads map the texture region 41..43 by 13..15 onto a one-pixel square.
            patch(eyes, pose, bend, marker, EYE_SIZE, EYE_OFFSET,
                    41.0F, 13.0F, 43.0F, 15.0F, packedLight);
        }
        // Paint the same eyes again in fullbright through the glow render type.
        VertexConsumer glow = source.m_6299_(DojutsuGlowRenderType.m_110488_(EYES));
        for (Marker marker : MARKERS) {
            patch(glow, pose, bend, marker, EYE_SIZE, EYE_OFFSET,
                    41.0F, 13.0F, 43.0F, 15.0F, 15728880);
        }
        // Balances the push made before the arm transform.
        pose.m_85849_();
    }

    static void patch(VertexConsumer out, PoseStack pose, PalBendCuboid bend, Marker marker,
                      float size, float offset, float u0, float v0, float u1, float v1, int packedLight) {
        // Squares are centred on u+1, v+1. Example: marker (46,25) with size 1 gives left 46.5 and
        // top 25.5; with size 2.06 it gives 44.97 and 24.97.
        float left = marker.u() + 1 - size / 2.0F;
        float top = marker.v() + 1 - size / 2.0F;
        // Texture row of the bend joint; without a bend nothing is split.
        float jointV = bend == null ? Float.POSITIVE_INFINITY : bend.pivotY + 22.0F;
        // Palm squares lie across the end of the arm and are never split; other squares are split
        // only when the joint row falls strictly inside them.
        if (marker.face() != Face.PALM && top < jointV && top + size > jointV) {
            // UV V is interpolated at the joint. Example: top 26.5, size 1, jointV 27 and eye V
            // 13..15 give splitV 14, so each half shows half the eye.
            float splitV = v0 + (v1 - v0) * (jointV - top) / size;
            // Build the two cuboid halves independently; no decal may span the
            // joint and bend as if it were cloth.
            rectangle(out, pose, null, marker, left, top, size, jointV - top, offset, u0, v0, u1, splitV, packedLight);
            rectangle(out, pose, bend, marker, left, jointV, size, top + size - jointV, offset, u0, splitV, u1, v1, packedLight);
            return;
        }
        // The palm uses its fixed y of 10, other faces the square's centre y in model pixels; the
        // square follows the bend when that y lies beyond the pivot. Example: marker (40,27) with
        // size 1 has centre v 28, so y 6, and is bent only when pivotY is below 6.
        boolean forearm = bend != null && (marker.face() == Face.PALM ? 10.0F : top + size / 2.0F - 22.0F) > bend.pivotY;
        rectangle(out, pose, forearm ? bend : null, marker, left, top, size, size, offset, u0, v0, u1, v1, packedLight);
    }

    private static void rectangle(VertexConsumer out, PoseStack stack, PalBendCuboid bend, Marker marker,
                                  float left, float top, float width, float height, float offset,
                                  float u0, float v0, float u1, float v1, int packedLight) {
        stack.m_85836_();
        // The hand transform stays inside this push, so it moves only this quad.
        if (bend != null) bend.transformHand(stack);
        PoseStack.Pose pose = stack.m_85850_();
        if (marker.face() == Face.PALM) {
            // The local V maps to model Z here, so the palm uses the reverse winding.
            vertex(out, pose, marker, left, top, offset, u0, v0, packedLight);
            vertex(out, pose, marker, left + width, top, offset, u1, v0, packedLight);
            vertex(out, pose, marker, left + width, top + height, offset, u1, v1, packedLight);
            vertex(out, pose, marker, left, top + height, offset, u0, v1, packedLight);
        } else {
            // Side faces list the corners bottom-left, bottom-right, top-right, top-left in
            // texture space.
            vertex(out, pose, marker, left, top + height, offset, u0, v1, packedLight);
            vertex(out, pose, marker, left + width, top + height, offset, u1, v1, packedLight);
            vertex(out, pose, marker, left + width, top, offset, u1, v0, packedLight);
            vertex(out, pose, marker, left, top, offset, u0, v0, packedLight);
        }
        // Pops the hand transform before the next quad.
        stack.m_85849_();
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Marker marker,
                               float u, float v, float offset, float textureU, float textureV, int packedLight) {
        float x;
        float y;
        float z;
        // Each case maps the arm's texture layout back onto the box: on side faces v - 22 becomes
        // height, u gives the position across the face, and the constant coordinate is the face
        // plane. Example: FRONT with u 46.5 and v 25.5 gives x -0.5, y 3.5, z -2.
        switch (marker.face()) {
            case OUTER -> {
                x = -3.0F;
                y = v - 22.0F;
                z = 42.0F - u;
            }
            case FRONT -> {
                x = u - 47.0F;
                y = v - 22.0F;
                z = -2.0F;
            }
            case INNER -> {
                x = 1.0F;
                y = v - 22.0F;
                z = u - 50.0F;
            }
            case BACK -> {
                x = 53.0F - u;
                y = v - 22.0F;
                z = 2.0F;
            }
            case PALM -> {
                x = u - 51.0F;
                y = 10.0F;
                z = 18.0F - v;
            }
            default -> throw new IllegalStateException("Unknown arm face");
        }
        Face face = marker.face();
        // The offset is added along the face normal, then positions are divided by 16 for model
        // units and UVs by 64 for a 64×64 texture; e.g. FRONT z -2 with offset 0.02 becomes -2.02
        // / 16.
        vertex(out, pose, (x + face.x * offset) / 16.0F, (y + face.y * offset) / 16.0F, (z + face.z * offset) / 16.0F,
                textureU / 64.0F, textureV / 64.0F, packedLight, face.x, face.y, face.z);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int packedLight, int nx, int ny, int nz) {
        // Emits opaque white, the default overlay, the given light, and the normal transformed by
        // the pose's normal matrix.
        out.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
