/*
 * Renders the earth dragon bullet in one of two ways. A boulder is scaled up three times and drawn
 * as a mesh of its block through EarthTechniqueMeshes. Any other bullet falls back to the
 * thrown-item renderer while tumbling about two axes. time adds partialTick to the entity's
 * integer counter, so both paths animate between ticks.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.EarthDragonBulletEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EarthProjectileRenderer extends ThrownItemRenderer<EarthDragonBulletEntity> {
    public EarthProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(EarthDragonBulletEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        poseStack.m_85836_();
        float time = entity.f_19797_ + partialTick;
        if (entity.isBoulder()) {
            poseStack.m_85841_(3.0F, 3.0F, 3.0F);
            poseStack.m_85837_(0.0D, 0.22D, 0.0D);
            // A non-block item falls back to the default state of Blocks.f_50493_, so the boulder
            // mesh always has a block to draw.
            BlockState material = entity.m_7846_().m_41720_() instanceof BlockItem block
                ? block.m_40614_().m_49966_() : Blocks.f_50493_.m_49966_();
            EarthTechniqueMeshes.render(poseStack, buffer, material, 0.22F, time, light);
            poseStack.m_85849_();
            // Returning after restoring the pose keeps the boulder out of the tumble and item
            // rendering below.
            return;
        }
        // Two different rates make the tumble uneven: at time 10 the two angles are 190 and 60.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(time * 19.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(time * 6.0F));
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, light);
        poseStack.m_85849_();
    }
}
