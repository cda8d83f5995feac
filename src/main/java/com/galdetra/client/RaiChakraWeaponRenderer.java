/*
 * Renders the chakra weapon entity along its interpolated yaw and pitch. While the entity is not
 * yet fired, it draws a rotating glowing ring behind the weapon and grows the weapon out of that
 * ring over ten ticks. It then draws the mesh through RaiWeaponMeshes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.RaiChakraWeaponEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class RaiChakraWeaponRenderer extends EntityRenderer<RaiChakraWeaponEntity> {
    public RaiChakraWeaponRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ResourceLocation m_5478_(RaiChakraWeaponEntity entity) {
        return new ResourceLocation("minecraft", "textures/particle/flame.png");
    }

    /**
     * Emits one coloured vertex; core vertices on the ring's inner edge get higher green and blue
     * than the outer edge.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, float x, float y, float z, int alpha, boolean core) {
        out.m_252986_(matrix, x, y, z).m_6122_(255, core ? 100 : 8, core ? 125 : 35, alpha).m_5752_();
    }

    @Override
    public void m_7392_(RaiChakraWeaponEntity entity, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Yaw and pitch are interpolated between the previous and current tick by the partial-tick
        // fraction.
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())));
        pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(partial, entity.f_19860_, entity.m_146909_())));
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        if (!entity.fired()) {
            Matrix4f matrix = pose.m_85850_().m_252922_();
            float turn = (entity.f_19797_ + partial) * 0.035F;
            // Forty-eight segments of π/24 each close the full circle at z = -0.85. Each quad runs
            // along the outer edge forward and the inner edge back, 0.09 further in. The radius
            // wobbles by ±0.025, and the ring turns 0.035 rad per tick.
            for (int i = 0; i < 48; i++) {
                double a0 = i * Math.PI / 24.0D + turn, a1 = (i + 1) * Math.PI / 24.0D + turn;
                float r = 0.62F + (float) Math.sin(i * 0.8D + turn) * 0.025F;
                vertex(out, matrix, (float) Math.cos(a0) * r, (float) Math.sin(a0) * r, -0.85F, 210, false);
                vertex(out, matrix, (float) Math.cos(a1) * r, (float) Math.sin(a1) * r, -0.85F, 210, false);
                vertex(out, matrix, (float) Math.cos(a1) * (r - 0.09F), (float) Math.sin(a1) * (r - 0.09F), -0.85F, 110, true);
                vertex(out, matrix, (float) Math.cos(a0) * (r - 0.09F), (float) Math.sin(a0) * (r - 0.09F), -0.85F, 110, true);
            }
            // Scale rises linearly from 0 to 1 over the first ten ticks while the z offset shrinks
            // from -0.7 to 0; at tick 5 the weapon is half size at z = -0.35.
            float emerge = Math.min(1.0F, (entity.f_19797_ + partial) / 10.0F); pose.m_252880_(0.0F, 0.0F, -0.7F * (1.0F - emerge)); pose.m_85841_(emerge, emerge, emerge);
        }
        // Kind 3 spins about the same axis as the yaw, at 3 degrees per tick before firing and 38
        // after.
        if (entity.kind() == 3) {
            pose.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partial) * (entity.fired() ? 38 : 3)));
        }
        renderWeapon(entity.kind(), pose, buffers);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * Draws the plain mesh with no colour, scale or light arguments, unlike the item renderer's
     * call.
     */
    public static void renderWeapon(int kind, PoseStack pose, MultiBufferSource buffers) {
        RaiWeaponMeshes.render(kind, pose, buffers);
    }
}
