/*
 * A generic GeckoLib renderer draws dragon-bullet entities through DragonBulletModel at a fixed
 * 0.72 scale. The empty applyRotations leaves all orientation to the model's bone rotations.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.DragonBulletAnimatable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DragonBulletRenderer<T extends Entity & DragonBulletAnimatable> extends GeoEntityRenderer<T> {
    public DragonBulletRenderer(EntityRendererProvider.Context context) {
        super(context, new DragonBulletModel<>());
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        float scale = 0.72F;
        poseStack.m_85841_(scale, scale, scale);
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Left empty, so no entity-level rotation is applied here, and heading comes only from
     * DragonBulletModel turning the root bone along the motion vector.
     */
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {}
}
