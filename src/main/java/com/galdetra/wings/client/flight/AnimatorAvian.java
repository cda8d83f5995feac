package com.galdetra.wings.client.flight;

import net.minecraft.world.phys.Vec3;

/**
 * Bird-like wing pose for four joints (root, wrist, palm, tip). At rest each joint sits at its
 * rest yaw and roll and breathes slightly; in flight the joints flap in a wave from root to tip.
 */
public final class AnimatorAvian extends Animator.Eased {
    private static final float[] REST_Y = {-23.5F, 13.0F, 12.0F, 4.0F};
    private static final float[] REST_Z = {-16.0F, 29.0F, -28.0F, 18.3F};

    /** The flap strength eases toward its target by a tenth of the gap each tick. */
    public AnimatorAvian() { super(0.1F); }

    /** Pitch, yaw and roll of one joint in degrees; the rest pose is (0, REST_Y, REST_Z). */
    public Vec3 getSusanooWingRotation(int joint, float partialTicks) {
        int j = Math.max(0, Math.min(3, joint));
        float t = time + partialTicks;
        float strength = strength(partialTicks);
        double breath = Math.sin(t * 0.08F - j * 0.4F) * 2.0 * (1 - strength);
        double beat = Math.sin(t * 0.55F - j * 0.6F) * strength;
        return new Vec3(beat * 6.0, REST_Y[j] + (j == 0 ? 12.0 * strength : 0.0), REST_Z[j] + breath + beat * (24.0 + j * 8.0));
    }
}
