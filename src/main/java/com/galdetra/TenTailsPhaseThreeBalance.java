/*
 * Holds third-phase constants for the transformation, absorption, tendril grabs, leech fields, the
 * chakra overload and staggering. TenTailsPhaseThreeCombat reads many of them directly, so
 * changing one there changes its timing or reach at once. FORM_SWITCH_TICK is half of
 * TRANSFORMATION_TICKS.
 */
package com.galdetra;

public final class TenTailsPhaseThreeBalance {
    /**
     * TenTailsPhaseThreeCombat.transformation plays a sound at tick 1, FORM_SWITCH_TICK and
     * TRANSFORMATION_TICKS, and restarts its ring each FORM_SWITCH_TICK ticks through the modulo.
     */
    public static final int TRANSFORMATION_TICKS = 60;
    public static final int FORM_SWITCH_TICK = 30;
    public static final float PHASE_THREE_THRESHOLD = 0.25F;
    public static final float MAX_ABSORPTION = 100.0F;
    public static final double CHAKRA_PER_PERCENT = 10.0;

    /**
     * The combat class picks at most GRAB_MAX_TARGETS players inside GRAB_RANGE and launches the
     * grabs exactly when elapsed equals GRAB_WINDUP.
     */
    public static final double GRAB_RANGE = 28.0;
    public static final int GRAB_WINDUP = 24;
    public static final int GRAB_DURATION = 100;
    public static final int GRAB_COOLDOWN = 360;
    public static final int GRAB_IMMUNITY = 160;
    public static final int GRAB_STRUGGLE = 30;
    public static final int GRAB_MAX_TARGETS = 2;
    public static final int GRAB_DRAIN_INTERVAL = 20;
    public static final int GRAB_DRAIN = 40;
    public static final float TENDRIL_HEALTH = 30.0F;
    public static final float GRAB_DAMAGE = 1.0F;
    public static final double GRAB_SLOWDOWN = 0.80;

    /**
     * FIELD_MAX_ACTIVE gates canField, which is false once two fields are active. FIELD_WINDUP is
     * the tick when fields activate.
     */
    public static final double FIELD_RANGE = 30.0;
    public static final double FIELD_RADIUS = 4.0;
    public static final double FIELD_SLOWDOWN = 0.15;
    public static final int FIELD_WINDUP = 30;
    public static final int FIELD_DURATION = 100;
    public static final int FIELD_DRAIN_INTERVAL = 20;
    public static final int FIELD_DRAIN = 20;
    public static final int FIELD_MAX_ACTIVE = 2;
    public static final int FIELD_COOLDOWN = 400;

    /**
     * The overload releases exactly at elapsed OVERLOAD_CHARGE. Its wave then grows 1.2 per tick
     * up to OVERLOAD_RADIUS, so 24 takes about 20 ticks.
     */
    public static final int OVERLOAD_CHARGE = 50;
    public static final int OVERLOAD_DISRUPTION = 40;
    public static final int OVERLOAD_INTERVAL = 600;
    public static final double OVERLOAD_RADIUS = 24.0;
    public static final double OVERLOAD_KNOCKBACK = 2.5;
    public static final double OVERLOAD_UPWARD_KNOCKBACK = 0.35;
    public static final float OVERLOAD_DAMAGE = 12.0F;

    public static final int STAGGER_DURATION = 40;
    /**
     * Used by beginStagger as the cooldown it sets, and by load as the upper clamp for the saved
     * cooldown.
     */
    public static final int STAGGER_IMMUNITY = 160;
    public static final int FISSION_COOLDOWN = 700;

    private TenTailsPhaseThreeBalance() {}
}
