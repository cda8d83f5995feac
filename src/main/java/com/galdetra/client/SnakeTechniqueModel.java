/*
 * Supplies GeckoLib with the shared manda geometry, texture and animation for the snake technique
 * entity, then adjusts bones on every frame on top of that animation. While the entity is binding,
 * the coiled_body bone keeps a Z scale of 1 and all 25 coil and tail bones get one fixed Y turn.
 * Otherwise the body's Z scale follows the interpolated extension divided by modelScale, and is
 * never below 0.03, while the same bones sway in a small travelling sine wave.
 */
package com.galdetra.client;

import com.galdetra.SnakeTechniqueEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class SnakeTechniqueModel extends GeoModel<SnakeTechniqueEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/manda.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/manda.png");
    private static final ResourceLocation ANIMATIONS =
            new ResourceLocation("galdetra", "animations/manda.animation.json");

    @Override
    public ResourceLocation getModelResource(SnakeTechniqueEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SnakeTechniqueEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SnakeTechniqueEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(
            SnakeTechniqueEntity animatable,
            long instanceId,
            AnimationState<SnakeTechniqueEntity> animationState
    ) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Both the extension and the sway read the partial tick, so they move smoothly between
        // ticks.
        float partialTick = animationState.getPartialTick();
        // Stretch the body along Z to match the current extension while not binding.
        getAnimationProcessor().getBone("coiled_body").setScaleZ(animatable.isBinding() ? 1.0f
                : (float) Math.max(0.03, (animatable.extension(partialTick) / animatable.modelScale()
                        - 0.5293449375) / 6.113393));
        // Indices 0 to 18 name coil_01 to coil_19 and 19 to 24 name tail_01 to tail_06; for
        // example, index 20 gives 20 - 18 = 2, which is tail_02.
        for (int index = 0; index < 25; index++) {
            String boneName = index < 19 ? "coil_%02d".formatted(index + 1) : "tail_%02d".formatted(index - 18);
            // When binding, every bone gets the same angle 4 * modelScale / (16 * coilRadius); for
            // example, scale 2 and radius 1 give 0.5. Otherwise the phase advances 0.55 per unit
            // of f_19797_ and lags 0.5 per bone, so the wave runs along the body with amplitude
            // 0.015.
            getAnimationProcessor().getBone(boneName).setRotY(animatable.isBinding()
                    ? (float) (4.0f * animatable.modelScale() / (16.0 * animatable.coilRadius()))
                    : (float) Math.sin((animatable.f_19797_ + partialTick) * 0.55 - index * 0.5) * 0.015f);
        }
    }
}
