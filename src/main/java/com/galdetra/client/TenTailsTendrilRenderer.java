/*
 * Draws a tendril entity in its own local space, starting with a dark tube from the anchor to the
 * entity and a bulb at the entity. A thin red strand then winds along the same path, animated by
 * tick time, and two red rings circle the bulb while the tendril is attached. Segment entities
 * draw nothing, not even what the base renderer adds.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.TenTailsTendrilEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws a Ten-Tails tendril as a tube from its anchor to a bulb, with a wavering glow strand. */
public final class TenTailsTendrilRenderer extends EntityRenderer<TenTailsTendrilEntity> {
    public TenTailsTendrilRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow.
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            TenTailsTendrilEntity tendril,
            float entityYaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight
    ) {
        // Segments return before super as well.
        if (tendril.isSegment()) return;

        VertexConsumer solid = buffers.m_6299_(RenderType.m_269166_());
        // The anchor is made relative to the entity, since the pose is already at the entity's
        // position.
        Vec3 origin = tendril.getAnchor().m_82546_(tendril.m_20182_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        JutsuEffectRenderer.tube(solid, matrix, origin, Vec3.f_82478_, 0.22, 0x27070D, 255);
        // The bulb turns red while the tendril is hurt.
        JutsuEffectRenderer.sphere(solid, matrix, Vec3.f_82478_, 0.46, tendril.f_20916_ > 0 ? 0xE44555 : 0x590E1B, 255);

        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        double time = tendril.f_19797_ + partialTick;
        Vec3 previous = origin;
        // Twelve steps from anchor to bulb; at i = 6, f = 0.5 is the midpoint before its offset.
        for (int i = 1; i <= 12; ++i) {
            double f = i / 12.0;
            // The sine and cosine offsets (amplitude 0.10) drift with time, so the strand wavers
            // and stays within 0.10 on each axis.
            Vec3 point = origin.m_165921_(Vec3.f_82478_, f).m_82520_(
                    Math.sin(f * 18.0 + time * 0.30) * 0.10,
                    Math.sin(f * 21.0 - time * 0.35) * 0.10,
                    Math.cos(f * 18.0 + time * 0.30) * 0.10);
            JutsuEffectRenderer.tube(glow, matrix, previous, point, 0.045, 0xEF173A, 210);
            previous = point;
        }
        if (tendril.isAttached()) {
            // Two rings at heights -0.20 and 0.25, each of radius 0.48.
            for (int ring = 0; ring < 2; ++ring) {
                Vec3 ringPrevious = new Vec3(0.48, ring * 0.45 - 0.20, 0);
                for (int i = 1; i <= 16; ++i) {
                    // Steps of π/8 close the circle at i = 16 (2π), back at the starting point
                    // (0.48, y, 0).
                    double angle = Math.PI * i / 8.0;
                    Vec3 point = new Vec3(Math.cos(angle) * 0.48, ring * 0.45 - 0.20, Math.sin(angle) * 0.48);
                    JutsuEffectRenderer.tube(glow, matrix, ringPrevious, point, 0.06, 0xEF173A, 235);
                    ringPrevious = point;
                }
            }
        }
        super.m_7392_(tendril, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(TenTailsTendrilEntity entity) {
        // The draws above use their own render types; the block atlas is what the base renderer is
        // given.
        return TextureAtlas.f_118259_;
    }
}
