/*
 * Draws a water bullet as a procedural mesh pointed along the entity's current motion, built by
 * the ProjectileMaterialMeshes helpers rather than a model. The pose is pushed before the
 * rotations and popped before the base renderer call, so the rotations never reach super.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.WaterBulletEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class WaterBulletRenderer extends EntityRenderer<WaterBulletEntity> {

    public WaterBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(WaterBulletEntity entity, float yaw, float ticks, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        VertexConsumer consumer = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        Vec3 motion = entity.m_20184_();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, m_165924_ length), turning the mesh
        // to face along motion; for example, motion (0, 1, 0) gives yaw 0 and pitch -π/2.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(motion.f_82479_, motion.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(motion.f_82480_, motion.m_165924_())));
        // The partial tick is added to the tick count so the animation moves between ticks, and
        // one age value drives both meshes so the droplets stay in step with the bullet.
        float age = entity.f_19797_ + ticks;
        float radius = 0.32F;
        ProjectileMaterialMeshes.waterBullet(pose, consumer, radius, 1.12F, age);
        ProjectileMaterialMeshes.waterDroplets(pose, consumer, radius, age);
        pose.m_85849_();
        super.m_7392_(entity, yaw, ticks, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(WaterBulletEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
