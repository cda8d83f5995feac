/*
 * Draws the snake technique entity through GeckoLib and positions it from the entity's own state.
 * Each render resets the scale from modelScale, then pushes the pose and translates by
 * visualPosition minus the m_20318_ position at the same partial tick. It then delegates to the
 * base render and pops. applyRotations turns the model's -Z axis toward the entity's direction and
 * then shifts it by one of two fixed offsets, chosen by isBinding.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.SnakeTechniqueEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class SnakeTechniqueRenderer extends GeoEntityRenderer<SnakeTechniqueEntity> {
    public SnakeTechniqueRenderer(EntityRendererProvider.Context context) {
        super(context, new SnakeTechniqueModel());
        // This is 0 here, where the other renderers in this package store a shadow radius in
        // f_114477_.
        f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(
            SnakeTechniqueEntity animatable,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        // The scale is read from the entity on every frame because one renderer instance draws
        // every snake, and each snake can report a different modelScale.
        withScale(animatable.modelScale());
        Vec3 visualOffset = animatable.visualPosition(partialTick).m_82546_(animatable.m_20318_(partialTick));
        // This push is matched by the pop after the super call, so the translation affects only
        // this entity.
        poseStack.m_85836_();
        poseStack.m_85837_(visualOffset.f_82479_, visualOffset.f_82480_, visualOffset.f_82481_);
        super.m_7392_(animatable, entityYaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    @Override
    protected void applyRotations(
            SnakeTechniqueEntity snake,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick
    ) {
        Vec3 facing = snake.direction(partialTick);
        // rotationTo maps the unit -Z vector onto the facing vector, so a model built to face -Z
        // points along direction.
        poseStack.m_252781_(new Quaternionf().rotationTo(
                0.0f, 0.0f, -1.0f,
                (float) facing.f_82479_, (float) facing.f_82480_, (float) facing.f_82481_
        ));
        // These translations come after the rotation, so they move the model along its own rotated
        // axes.
        if (snake.isBinding()) {
            poseStack.m_85837_(0.3311995625, -0.195, 0.3050300625);
        } else {
            poseStack.m_85837_(0.0, -1.40125, 0.834375);
        }
    }
}
