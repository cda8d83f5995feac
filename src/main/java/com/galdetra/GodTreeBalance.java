/*
 * Tuning constants for the god tree; here GodTreeAbilities reads the two casting costs, the
 * ability cooldown and the placement and absorb ranges, and ticks are game ticks at 20 per second.
 */
package com.galdetra;

public final class GodTreeBalance {
    public static final float MODEL_SCALE = 6.0F;
    public static final double MODEL_GROUND_OFFSET = 0.0D;
    public static final double VISUAL_RADIUS = 32.0D;
    public static final double VISUAL_HEIGHT = 72.0D;
    public static final int MANIFEST_TICKS = 60;
    public static final int BLOOM_TICKS = 60;
    public static final int ABSORB_TICKS = 60;
    /**
     * 20 × 60 × 5 = 6000 ticks, which is five minutes.
     */
    public static final long MATURATION_TICKS = 20L * 60L * 5L;
    public static final long REQUIRED_CHAKRA = 10000L;
    public static final int DONATION_COOLDOWN_TICKS = 10;
    /**
     * Both costs are base values that pass through JutsuMastery.cost before being charged.
     */
    public static final int MANIFEST_COST = 400;
    public static final int ABSORB_COST = 100;
    /**
     * 120 ticks, six seconds, which replaces the 20-tick guard set before a manifest attempt.
     */
    public static final int ABILITY_COOLDOWN = 120;
    /**
     * Failure messages cast this range to int, so players see 48.
     */
    public static final double PLACEMENT_RANGE = 48.0D;
    public static final double ABSORB_RANGE = 24.0D;
    public static final int ROOT_SCAN_INTERVAL = 40;
    public static final int MAX_ROOTS = 3;
    public static final int ROOT_RETRY_TICKS = 40;
    public static final double ROOT_RADIUS = 32.0D;
    public static final double ROOT_SPEED = 0.8D;
    public static final double ROOT_SLOWDOWN = 0.8D;
    public static final int ROOT_WINDUP = 20;
    public static final int ROOT_MAX_FLIGHT = 60;
    /**
     * 5 × 20 = 100 ticks, five seconds.
     */
    public static final int ROOT_HOLD_TICKS = 5 * 20;
    public static final int ROOT_STRUGGLE_TICKS = 30;
    /**
     * 8 × 20 = 160 ticks, eight seconds.
     */
    public static final int ROOT_IMMUNITY_TICKS = 8 * 20;
    public static final int ROOT_DRAIN_INTERVAL = 20;
    public static final int ROOT_CHAKRA_DRAIN = 20;
    public static final int ROOT_MAX_SEGMENTS = 6;
    public static final double ROOT_SEGMENT_SPACING = 4.0D;
    public static final double LIFE_ENERGY_PER_HP = 20.0D;
    public static final float ROOT_HEALTH = 20.0F;
    public static final float ROOT_DAMAGE = 1.0F;

    private GodTreeBalance() {
    }
}
