/*
 * Gives any GeckoLib GeoEntity that implements it one controller, named flight with a 5-tick
 * transition, which keeps the looping FLIGHT animation playing in every animation state.
 */
package com.galdetra;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/** Shared GeckoLib flight animation controller. */
public interface DragonBulletAnimatable extends GeoEntity {
    RawAnimation FLIGHT = RawAnimation.begin().thenLoop("animation.monochrome_dragon.wiggle");

    @Override
    default void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "flight", 5,
                state -> state.setAndContinue(FLIGHT)));
    }
}
