/*
 * Renders the animal path bird as a GeckoLib model at twice its size. The wing angles are set in
 * code on each frame, and the body is oriented from angles read directly from the entity.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.AnimalPathBirdEntity;
import com.galdetra.ProjectileVisualBounds;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AnimalPathBirdRenderer extends GeoEntityRenderer<AnimalPathBirdEntity> {
	public AnimalPathBirdRenderer(EntityRendererProvider.Context context) {
		super(context, new GeoModel<>() {
			private final ResourceLocation model = new ResourceLocation("galdetra",
				"geo/animal_path_bird.geo.json");
			private final ResourceLocation texture = new ResourceLocation("galdetra",
				"textures/entity/animal_path_bird.png");
			private final ResourceLocation animation = new ResourceLocation("galdetra",
				"animations/animal_path_bird.animation.json");

			@Override public ResourceLocation getModelResource(AnimalPathBirdEntity animatable) { return model; }
			@Override public ResourceLocation getTextureResource(AnimalPathBirdEntity animatable) { return texture; }
			@Override public ResourceLocation getAnimationResource(AnimalPathBirdEntity animatable) { return animation; }

			@Override
			public void setCustomAnimations(AnimalPathBirdEntity animatable, long instanceId,
					AnimationState<AnimalPathBirdEntity> animationState) {
				// The same angle goes to both wings with opposite signs, so they move as mirror
				// images. A wing bone that is absent is simply skipped.
				float angle = ProjectileVisualBounds.birdWingAngle(animatable.f_19797_);
				getBone("left_wing").ifPresent(bone -> bone.setRotZ(angle));
				getBone("right_wing").ifPresent(bone -> bone.setRotZ(-angle));
			}
		});
		withScale(2.0F);
		this.f_114477_ = 2.0F;
	}

	@Override
	protected void applyRotations(AnimalPathBirdEntity entity, PoseStack pose, float ageInTicks,
			float rotationYaw, float partialTick) {
		// Replaces the default rotations. It turns by 180 minus entity.m_146908_(), then by the
		// negated entity.m_146909_(). Both are read straight from the entity, so the rotationYaw
		// and partialTick arguments are never used.
		pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
		pose.m_252781_(Axis.f_252529_.m_252977_(-entity.m_146909_()));
	}
}
