/*
 * Holds the constant tuning for Fission creatures: population cap, wave size, spawn radii and
 * attempts, timers, empowerment, and per-kind health, damage, speed, ranges, cooldowns and windups
 * for the crawler, brute and spitter. TenTailsFission reads the wave size, cap, spawn radii,
 * attempt count and empowerment duration.
 */
package com.galdetra;

/**
 * Tuning values for the Ten-Tails' Fission creatures.  Each Ten-Tails may own
 * at most six of them, spawned up to three per wave.
 */
public final class TenTailsFissionBalance {
    public static final int WAVE_SIZE = 3;
    /**
     * Enforced by the ledger's reserve and by its load. summonWave also uses it to size each wave.
     */
    public static final int MAX_CREATURES = 6;

    /** Spawn distance range around the boss, before scaling. */
    public static final double MIN_SPAWN_RADIUS = 8.0D;
    /**
     * findSpawn multiplies a random radius in this range by about 2.1, so the real spawn distance
     * is roughly 16.8 to 29.4 blocks.
     */
    public static final double MAX_SPAWN_RADIUS = 14.0D;
    public static final double MAX_PARENT_DISTANCE = 64.0D;
    /**
     * The number of angle retries findSpawn makes before giving up on a slot.
     */
    public static final int SPAWN_ATTEMPTS = 24;
    public static final int PARENT_MISSING_GRACE = 200;
    public static final int LIFETIME = 12_000;
    /** Empowerment duration in ticks. */
    public static final int EMPOWERMENT_TICKS = 120;

    public static final double EMPOWERED_SPEED_BONUS = 0.25D;
    public static final double EMPOWERED_ATTACK_RATE = 1.15D;

    public static final float CRAWLER_HEALTH = 30.0F;
    public static final float CRAWLER_DAMAGE = 4.0F;
    public static final double CRAWLER_SPEED = 0.36D;
    public static final double POUNCE_MIN_RANGE = 3.0D;
    public static final double POUNCE_MAX_RANGE = 7.0D;
    public static final int CRAWLER_ATTACK_COOLDOWN = 20;
    public static final int POUNCE_COOLDOWN = 120;
    public static final int POUNCE_WINDUP = 10;
    public static final int POUNCE_DURATION = 16;

    public static final float BRUTE_HEALTH = 75.0F;
    public static final float BRUTE_DAMAGE = 8.0F;
    public static final double BRUTE_SPEED = 0.21D;
    public static final double BRUTE_KNOCKBACK_RESISTANCE = 0.8D;
    public static final double BRUTE_SLAM_RADIUS = 4.0D;
    public static final int BRUTE_ATTACK_COOLDOWN = 40;
    public static final int BRUTE_SLAM_COOLDOWN = 180;
    public static final int BRUTE_SLAM_WINDUP = 22;

    public static final float SPITTER_HEALTH = 40.0F;
    public static final float SPITTER_DAMAGE = 5.0F;
    public static final double SPITTER_SPEED = 0.28D;
    public static final double SPITTER_MIN_DISTANCE = 10.0D;
    public static final double SPITTER_MAX_DISTANCE = 16.0D;
    public static final int SPIT_COOLDOWN = 80;
    public static final int SPIT_WINDUP = 12;
    public static final double SPIT_SPEED = 0.85D;

    private TenTailsFissionBalance() {}
}
