/*
 * Renders the rasenshuriken projectile as a spinning disc that faces its owner's eyes, or faces
 * back along its velocity when it has no owner. The disc is turned by yaw and pitch toward that
 * view vector, spun in its own plane by tick time, and drawn with a fixed colour and alpha through
 * the shared effect renderer. It casts no shadow and uses the block atlas as its nominal texture.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.RasenshurikenEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class RasenshurikenRenderer extends EntityRenderer<RasenshurikenEntity> {
    public RasenshurikenRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, so no ground shadow is drawn under the projectile.
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(RasenshurikenEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Orient the disc toward the owner's eye, or against its motion when it has no owner.
        Vec3 toView = entity.m_19749_() != null
                ? entity.m_19749_().m_20299_(partialTicks).m_82546_(entity.m_20318_(partialTicks))
                : entity.m_20184_().m_82490_(-1.0);
        // Skips orientation for a near-zero vector (squared length at most 0.0001), where atan2
        // would give an arbitrary angle; the disc then keeps its default facing.
        if (toView.m_82556_() > 1.0E-4) {
            double hLen = Math.sqrt(toView.f_82479_ * toView.f_82479_ + toView.f_82481_ * toView.f_82481_);
            // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length); for a view
            // vector of (0, 1, 0) the horizontal length is 0 and the pitch is 90 degrees.
            float vYaw = (float) Math.toDegrees(Math.atan2(toView.f_82479_, toView.f_82481_));
            float vPitch = (float) Math.toDegrees(Math.atan2(toView.f_82480_, hLen));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(vYaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-vPitch));
        }
        // Spin the disc in-plane about its own face-on axis so the vanes keep swirling.
        float spin = (entity.f_19797_ + partialTicks) * 28.0f;
        poseStack.m_252781_(Axis.f_252403_.m_252977_(spin));
        // The same partial-tick time passed here lets the vane animation stay in step with the
        // spin above.
        JutsuEffectRenderer.rasenshuriken(poseStack, bufferSource.m_6299_(RenderType.m_110502_()), 0x4ACFFF, 235, entity.f_19797_ + partialTicks);
        poseStack.m_85849_();
        // Called after the pop so the base renderer works in the untransformed entity space.
        super.m_7392_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(RasenshurikenEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
