/*
 * Holds fixed tuning values for a fourth combat phase, grouped by ability: a transition, a
 * Tenpenchii attack with its disaster range, lightning marks, an earthquake wave, tornadoes, and a
 * charged colossal strike with an interrupt rule. Timing values are whole tick counts, while
 * sizes, speeds and multipliers are doubles. Damage values are floats.
 */
package com.galdetra;

public final class TenTailsPhaseFourBalance {
    public static final int TRANSITION_TICKS = 60;
    public static final double RECOVERY_MULTIPLIER = 0.75;
    public static final double MOVEMENT_BONUS = 0.15;

    /**
     * The Tenpenchii timings add up to 40 + 240 = 280, well under its 1200 cooldown.
     */
    public static final int TENPENCHII_WINDUP = 40;
    public static final int TENPENCHII_DURATION = 240;
    public static final int TENPENCHII_COOLDOWN = 1200;
    public static final double DISASTER_RANGE = 45.0;

    public static final int LIGHTNING_WARNING = 30;
    public static final int LIGHTNING_INTERVAL = 40;
    public static final int MAX_LIGHTNING_MARKS = 3;
    public static final double LIGHTNING_RADIUS = 3.0;
    public static final float LIGHTNING_DAMAGE = 8.0F;

    public static final double EARTHQUAKE_RADIUS = 35.0;
    public static final double EARTHQUAKE_SPEED = 0.50;
    public static final double EARTHQUAKE_HEIGHT = 0.60;
    public static final double EARTHQUAKE_KNOCKBACK = 1.8;
    public static final float EARTHQUAKE_DAMAGE = 10.0F;

    /**
     * MAX_TORNADOES and MAX_LIGHTNING_MARKS are both caps of 3.
     */
    public static final int MAX_TORNADOES = 3;
    public static final int TORNADO_DURATION = 160;
    public static final int TORNADO_DAMAGE_INTERVAL = 20;
    public static final double TORNADO_PULL_RADIUS = 7.0;
    public static final double TORNADO_HIT_RADIUS = 2.6;
    public static final double TORNADO_SPEED = 0.055;
    public static final double TORNADO_PULL = 0.13;
    public static final double TORNADO_LIFT = 0.08;
    public static final float TORNADO_DAMAGE = 2.0F;

    public static final int COLOSSAL_CHARGE = 80;
    public static final int COLOSSAL_EXECUTION = 12;
    public static final int COLOSSAL_COOLDOWN = 700;
    public static final double COLOSSAL_RANGE = 60.0;
    public static final double COLOSSAL_RADIUS = 15.0;
    /**
     * Expressed as a fraction, so 0.05 of a 1000 total is 50.
     */
    public static final double COLOSSAL_INTERRUPT_FRACTION = 0.05;
    public static final float COLOSSAL_DAMAGE = 20.0F;
    public static final float COLOSSAL_VISUAL_RADIUS = 3.8F;
    public static final int INTERRUPT_STAGGER = 60;

    /**
     * The private constructor stops instantiation, leaving the class a holder of constants only.
     */
    private TenTailsPhaseFourBalance() {}
}
