/*
 * Gathers fixed tuning numbers as public constants: reach, extension speed, segment spacing,
 * tendril and segment caps, health, damage and drain rates, hold, struggle and immunity times, and
 * a movement reduction. The private constructor stops instances from being created.
 */
package com.galdetra;

public final class TenTailsGrabBalance {
    public static final double RANGE = 28.0D;
    public static final double EXTENSION_SPEED = 2.5D;
    public static final double SEGMENT_SPACING = 1.1D;
    public static final int MAX_TENDRILS = 2;
    public static final int MAX_SEGMENTS = 28;

    public static final float HEALTH = 30.0F;
    public static final float DAMAGE_PER_SECOND = 1.0F;
    public static final int DRAIN_PER_SECOND = 40;
    public static final int MAX_HOLD_TICKS = 100;
    public static final int STRUGGLE_TICKS = 30;
    public static final int RELEASE_IMMUNITY_TICKS = 160;
    public static final int DRAIN_INTERVAL = 20;

    public static final double MOVEMENT_REDUCTION = 0.8D;

    private TenTailsGrabBalance() {}
}
