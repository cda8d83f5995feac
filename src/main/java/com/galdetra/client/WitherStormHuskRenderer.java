/*
 * GeckoLib entity renderer for the storm husk. It swaps model, texture and animation files
 * together between a husk set and a living set, according to isRevived. It attaches the eye beam
 * layer and gives that layer its entity pose matrix. Its render offset and widened culling test
 * both apply only to a revived storm, so the beams share its origin and keep drawing while their
 * reach is on screen.
 */
package com.galdetra.client;

import com.galdetra.WitherStormHuskEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Dormant husk and living storm, with eye beams only once revived. */
public final class WitherStormHuskRenderer extends GeoEntityRenderer<WitherStormHuskEntity> {
	public WitherStormHuskRenderer(EntityRendererProvider.Context context) {
		// Each resource method checks isRevived on its own, so a change of state swaps all three
		// files on the next lookup.
		super(context, new GeoModel<>() {
			private final ResourceLocation husk =
				new ResourceLocation("galdetra", "geo/wither_storm_husk.geo.json");
			private final ResourceLocation living =
				new ResourceLocation("galdetra", "geo/wither_storm.geo.json");
			private final ResourceLocation huskSkin =
				new ResourceLocation("galdetra", "textures/entity/wither_storm_husk.png");
			private final ResourceLocation livingSkin =
				new ResourceLocation("galdetra", "textures/entity/wither_storm.png");
			private final ResourceLocation huskAnimations =
				new ResourceLocation("galdetra", "animations/wither_storm_husk.animation.json");
			private final ResourceLocation livingAnimations =
				new ResourceLocation("galdetra", "animations/wither_storm.animation.json");

			@Override public ResourceLocation getModelResource(WitherStormHuskEntity entity) {
				return entity.isRevived() ? living : husk;
			}

			@Override public ResourceLocation getTextureResource(WitherStormHuskEntity entity) {
				return entity.isRevived() ? livingSkin : huskSkin;
			}

			@Override public ResourceLocation getAnimationResource(WitherStormHuskEntity entity) {
				return entity.isRevived() ? livingAnimations : huskAnimations;
			}
		});
		// The layer keeps this renderer to read entityPose and m_7860_ while drawing.
		addRenderLayer(new WitherStormEyeBeams(this));
		withScale(1.5F);
		f_114477_ = 2.5F;
	}

	/** The entity-space pose the eye beam layer draws in. */
	Matrix4f entityPose() {
		// Returns the renderer's own matrix object, not a copy; the beam layer wraps it in new
		// Matrix4f before inverting or translating.
		return entityRenderTranslations;
	}

	/**
	 * If the normal test fails, a living storm is still drawn when its box, grown by 45.8 blocks
	 * when focused or 20 otherwise, meets the frustum. That is just past the 44- and 19-block beam
	 * reaches.
	 */
	@Override public boolean m_5523_(WitherStormHuskEntity entity, Frustum frustum,
		double x, double y, double z) {
		if (super.m_5523_(entity, frustum, x, y, z)) return true;
		// A living storm also stays rendered while the area its eye beams can reach is in view.
		return entity.isRevived() && !entity.isIncapacitated() && entity.m_6084_()
			&& entity.m_6000_(x, y, z)
			&& frustum.m_113029_(entity.m_20191_().m_82400_(
				entity.shouldFocusStormEyes() ? 45.8F : 20D));
	}

	@Override public net.minecraft.world.phys.Vec3 m_7860_(WitherStormHuskEntity entity, float partial) {
		// Render offset of the living model; the eye beams add it to their origin.
		return entity.isRevived() ? new net.minecraft.world.phys.Vec3(0D, 1.735D, 0D) : net.minecraft.world.phys.Vec3.f_82478_;
	}
}
