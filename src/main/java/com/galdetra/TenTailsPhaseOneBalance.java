/*
 * Holds constants for four first-phase attacks: a tail sweep, a ground slam with a shockwave, a
 * barrage and a roar. Each has windup, cooldown and effect values. These are followed by recovery,
 * vulnerability, incapacitation and regeneration settings and the phase threshold.
 */
package com.galdetra;

/** Единый баланс первой фазы; таймеры ведутся в тиках. */
public final class TenTailsPhaseOneBalance {
    /**
     * CLOSE_RANGE and TAIL_RANGE are exactly half this value, 33.599998474121094 * 2 =
     * 67.19999694824219.
     */
    public static final double ENGAGEMENT_RANGE = 67.19999694824219;
    public static final double CLOSE_RANGE = 33.599998474121094;
    public static final double TAIL_RANGE = 33.599998474121094;
    public static final double TAIL_ARC_DEGREES = 160.0;
    /**
     * Every attack's windup here (24 or 30) is shorter than its cooldown (160 to 300).
     */
    public static final int TAIL_WINDUP = 24;
    public static final int TAIL_COOLDOWN = 160;
    public static final int TAIL_EXECUTION = 12;
    public static final float TAIL_DAMAGE = 8.0F;
    public static final double TAIL_KNOCKBACK = 1.8;

    public static final int SLAM_WINDUP = 30;
    public static final int SLAM_COOLDOWN = 240;
    public static final int SLAM_EXECUTION = 8;
    public static final double SLAM_RADIUS = 26.0;
    public static final double SHOCKWAVE_SPEED = 0.40;
    public static final double SHOCKWAVE_HEIGHT = 0.60;
    public static final float SLAM_DAMAGE = 10.0F;
    public static final double SLAM_KNOCKBACK = 1.8;
    public static final double SLAM_UPWARD_KNOCKBACK = 0.25;

    public static final int BARRAGE_WINDUP = 30;
    public static final int BARRAGE_COOLDOWN = 300;
    /**
     * BARRAGE_SEPARATION of 9.5 is more than twice BARRAGE_RADIUS of 4.5, since 2 * 4.5 = 9.0.
     */
    public static final int BARRAGE_COUNT = 4;
    public static final int BARRAGE_INTERVAL = 10;
    public static final double BARRAGE_RADIUS = 4.5;
    public static final double BARRAGE_SEPARATION = 9.5;
    public static final float BARRAGE_DAMAGE = 12.0F;

    public static final int ROAR_WINDUP = 30;
    public static final int ROAR_COOLDOWN = 300;
    public static final int ROAR_EXECUTION = 10;
    public static final double ROAR_RANGE = 20.0;
    public static final double ROAR_KNOCKBACK = 1.1;
    public static final float ROAR_DAMAGE = 4.0F;
    public static final int CHAKRA_DISRUPTION_TICKS = 60;

    public static final int GENERAL_RECOVERY = 20;
    public static final int VULNERABLE_RECOVERY = 60;
    /**
     * A 1.25 multiplier adds a quarter, so 8.0 becomes 10.0.
     */
    public static final float VULNERABILITY_MULTIPLIER = 1.25F;
    public static final int INCAPACITATION_TICKS = 400;
    /**
     * Both fractions lie in 0..1. Applied to 1000, 0.25 is 250 and 0.75 is 750.
     */
    public static final float REGENERATION_HEALTH_FRACTION = 0.25F;
    public static final float PHASE_ONE_THRESHOLD = 0.75F;

    /**
     * The private constructor stops instantiation, leaving the class a holder of constants only.
     */
    private TenTailsPhaseOneBalance() {}
}
