package com.galdetra;

/**
 * Timing, geometry and damage values for the Ten-Tails Second Form.
 *
 * Crushing, Fission and the Tentacle Command each have their own wind-up, execution and cooldown.
 */
public final class TenTailsPhaseTwoBalance {
    /** Length of the transformation animation. */
    public static final int TRANSFORMATION_TICKS = 60;

    /** Delay after the transformation before phase-two attacks may start. */
    public static final int PHASE_TWO_RECOVERY = 14;
    /** Threshold at which phase two begins. */
    public static final float PHASE_TWO_THRESHOLD = 0.50F;

    /** Hitbox height of the Second Form. */
    public static final float SECOND_FORM_HEIGHT = 32.55F;

    /** Mouth offsets from the Second Form origin, in blocks. */
    public static final double MOUTH_BB_X = 1.147;
    public static final double MOUTH_UP = 13.053;
    public static final double MOUTH_FORWARD = 1.643;

    /** Slam offsets from the Second Form origin, in blocks. */
    public static final double SLAM_BB_X = -3.188;
    public static final double SLAM_FORWARD = 3.863;

    /**
     * Reach before body scaling; CRUSHING_WORLD_REACH multiplies it by 2.1.
     */
    public static final double CRUSHING_REACH = 8.0;
    /** Crushing reach scaled by the 2.1x entity body scale. */
    public static final double CRUSHING_WORLD_REACH = CRUSHING_REACH * 2.1F;
    /** Farthest target distance Crushing considers. */
    public static final double CRUSHING_MAX_TARGET_RANGE = 42.0;
    /**
     * 2.1F is a float, so the world reach is about 16.8 and this radius about 12.6 (16.8 × 0.75).
     */
    public static final double CRUSHING_RADIUS = CRUSHING_WORLD_REACH * 0.75;
    /** Damage dealt by Crushing. */
    public static final float CRUSHING_DAMAGE = 14.0F;
    /** Horizontal knockback applied by Crushing. */
    public static final double CRUSHING_KNOCKBACK = 2.0;
    /** Vertical knockback applied by Crushing. */
    public static final double CRUSHING_UPWARD_KNOCKBACK = 0.30;
    /**
     * Tick counts at 20 per second: a 1.3 s wind-up, a 0.5 s execution and an 11 s cooldown.
     */
    public static final int CRUSHING_WINDUP = 26;
    public static final int CRUSHING_EXECUTION = 10;
    public static final int CRUSHING_COOLDOWN = 220;

    /** Fission wind-up (2 seconds). */
    public static final int FISSION_WINDUP = 40;
    public static final int FISSION_EXECUTION = 10;
    /**
     * 22 seconds between Fission uses.
     */
    public static final int FISSION_COOLDOWN = 440;
    /** Delay before the first Fission may start. */
    public static final int FIRST_FISSION_DELAY = 40;

    public static final int COMMAND_WINDUP = 24;
    public static final int COMMAND_EXECUTION = 10;
    /**
     * 25 seconds between Tentacle Command uses.
     */
    public static final int COMMAND_COOLDOWN = 500;
    public static final double COMMAND_RANGE = 48.0;

    private TenTailsPhaseTwoBalance() {}
}
