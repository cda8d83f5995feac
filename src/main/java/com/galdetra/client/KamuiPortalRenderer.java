package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.KamuiPortalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the portal as a camera-facing face: a spinning textured quad set behind a lens made of
 * rings, a pupil disc and spiral arms.
 */
public class KamuiPortalRenderer extends EntityRenderer<KamuiPortalEntity> {

    /** Swirl texture drawn on the portal face. */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/kamui_portal.png");

    public KamuiPortalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0F; // disable the default shadow
    }

    @Override
    public void m_7392_(KamuiPortalEntity entity, float entityYaw, float partialTick,
                      PoseStack pose, MultiBufferSource buffer, int packedLight) {
        pose.m_85836_();
        // The portal face sits 0.5 up; a rinnegan portal is drawn three times as large.
        // The face is billboarded toward the camera.
        pose.m_85837_(0, 0.5, 0);
        if (entity.isRinneganPortal()) {
            pose.m_85841_(3.0F, 3.0F, 3.0F);
        }
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));

        // Adding partialTick keeps motion smooth between ticks. The vortex turns 1.8° per unit of
        // spin, a full turn every 200. The arms turn 0.038 rad per unit.
        float spin = entity.f_19797_ + partialTick;

        // Textured vortex quad spinning around the face normal.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(spin * 1.8F));
        PoseStack.Pose vortexPose = pose.m_85850_();
        org.joml.Matrix4f vortexMat = vortexPose.m_252922_();
        org.joml.Matrix3f vortexNorm = vortexPose.m_252943_();
        VertexConsumer vortex = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        int rgb = 0xFFFFFF;
        // White vertex colour leaves the texture untinted; alpha is 210 of 255.
        int a = 210;
        final float h = 0.5F;
        // v runs opposite to y, so the texture's top row sits at +y.
        vtx(vortex, vortexMat, vortexNorm, -h, -h, 0f, 1f, rgb, a);
        vtx(vortex, vortexMat, vortexNorm, h, -h, 1f, 1f, rgb, a);
        vtx(vortex, vortexMat, vortexNorm, h, h, 1f, 0f, rgb, a);
        vtx(vortex, vortexMat, vortexNorm, -h, h, 0f, 0f, rgb, a);
        pose.m_85849_();

        // The lens geometry: stepped dark rings, a dark pupil disc and spiral arms.
        aperture(pose, buffer.m_6299_(JutsuSurfaceRenderType.SURFACE), spin, entity.isRinneganPortal());

        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    /**
     * Every vertex gets a fixed light value rather than the renderer's packedLight, and a +z
     * normal. At z -0.245 the quad lies 0.023 behind the pupil disc at -0.222.
     */
    private static void vtx(VertexConsumer vc, org.joml.Matrix4f mat, org.joml.Matrix3f norm,
                            float x, float y, float u, float v, int rgb, int a) {
        // Sit the textured quad just inside the aperture's front rim.
        vc.m_252986_(mat, x, y, -0.245f).m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF,
                rgb & 0xFF, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(norm, 0, 0, 1).m_5752_();
    }

    private static final int SEGMENTS = 32;

    /** The aperture lens: four dark rings stepping back in -z to form a wall, a dark pupil disc
     *  at the back, and six spiral arms that fade toward the center. Built in PoseStack-local
     *  space with the face at z=0 and the lens receding to -z. */
    public static void aperture(PoseStack pose, VertexConsumer out, float spin, boolean rinnegan) {
        pose.m_85836_();
        try {
            org.joml.Matrix4f m = pose.m_85850_().m_252922_();
            // The lens wall: each ring sits further back in -z and gets darker.
            for (int ring = 0; ring < 4; ring++) {
                // Each ring steps back 0.055 and in 0.083 while spanning 0.087, so ring k+1's
                // front meets ring k's back in z and overlaps it by 0.004 in radius. Ring 3 ends
                // at radius 0.149, z -0.22.
                double ro = 0.485 - ring * 0.083, ri = ro - 0.087, z = -ring * 0.055, zo = z - 0.055;
                // g runs 0x20, 0x1A, 0x14, 0x0E. With more than six rings it turns negative and
                // spills into the other channels.
                int g = 0x20 - ring * 0x06;
                int rgb = (g << 16) | (g << 8) | (g + 0x04); // dark grey with a slight blue tint
                for (int i = 0; i < SEGMENTS; i++) {
                    double a0 = 2 * Math.PI * i / SEGMENTS, a1 = 2 * Math.PI * (i + 1) / SEGMENTS;
                    JutsuEffectRenderer.quad(out, m,
                            polar(ro, a0, z), polar(ro, a1, z),
                            polar(ri, a1, zo), polar(ri, a0, zo), rgb, 255);
                }
            }
            // The pupil: a dark disc at the back of the lens, built as a fan of triangles.
            for (int i = 0; i < SEGMENTS; i++) {
                double a0 = 2 * Math.PI * i / SEGMENTS, a1 = 2 * Math.PI * (i + 1) / SEGMENTS;
                double rp = 0.154;
                // The fourth corner repeats the third, so each quad is a triangle from the centre.
                // Radius 0.154 covers ring 3's 0.149 inner edge, 0.002 behind it.
                JutsuEffectRenderer.quad(out, m,
                        new Vec3(0, 0, -0.222), polar(rp, a0, -0.222), polar(rp, a1, -0.222),
                        polar(rp, a1, -0.222), 0x050407, 255);
            }
            // Six spiral arms running from the rim in toward the pupil, thinning and fading as they go.
            int bone = rinnegan ? 0x87709E : 0x9A929F;
            for (int arm = 0; arm < 6; arm++) {
                for (int j = 0; j < 13; j++) {
                    double t0 = j / 13.0, t1 = (j + 1) / 13.0;
                    // Arms start 60° apart, and each sweeps 1.6π (288°) over 13 segments.
                    double a0 = arm * Math.PI / 3 - spin * 0.038 + t0 * Math.PI * 1.6;
                    double a1 = arm * Math.PI / 3 - spin * 0.038 + t1 * Math.PI * 1.6;
                    // Radius falls from 0.475 to 0.025, half-width from 0.015 to 0.003, and depth
                    // from -0.002 to -0.217, ending 0.005 in front of the pupil. Width and alpha
                    // use t0 for the whole segment, so alpha steps from 155 down to 11.
                    double r0 = 0.475 * (1 - t0) + 0.025 * t0, r1 = 0.475 * (1 - t1) + 0.025 * t1;
                    double w = 0.012 * (1 - t0) + 0.003;
                    JutsuEffectRenderer.quad(out, m,
                            polar(r0 + w, a0, -0.002 - t0 * 0.215), polar(r0 - w, a0, -0.002 - t0 * 0.215),
                            polar(r1 - w, a1, -0.002 - t1 * 0.215), polar(r1 + w, a1, -0.002 - t1 * 0.215),
                            bone, (int) (155 * (1 - t0)));
                }
            }
        } finally {
            // Runs even when a quad call throws, pairing with the m_85836_ above.
            pose.m_85849_();
        }
    }

    private static Vec3 polar(double r, double a, double z) {
        return new Vec3(Math.cos(a) * r, Math.sin(a) * r, z);
    }

    @Override
    public ResourceLocation m_5478_(KamuiPortalEntity entity) {
        return TEXTURE;
    }
}
