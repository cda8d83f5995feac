package com.galdetra.wings.client.flight;

import net.minecraft.world.phys.Vec3;

/** Insect-like wing pose: a slow flutter at rest and a fast, wide beat in flight. */
public final class AnimatorInsectoid extends Animator.Eased {
    public AnimatorInsectoid() { super(0.15F); }

    /** Pitch, yaw and roll of the left wing in degrees; the right wing mirrors yaw and roll. */
    public Vec3 getRotation(float partialTicks) {
        float t = time + partialTicks;
        float strength = strength(partialTicks);
        double flutter = Math.sin(t * 0.12F) * 4.0 * (1 - strength) + Math.sin(t * 1.4F) * 35.0 * strength;
        return new Vec3(0.0, -25.0 + 15.0 * strength + flutter, -10.0 + flutter * 0.3);
    }
}
