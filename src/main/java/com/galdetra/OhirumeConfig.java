/*
 * Declares the server config for the Ohirume techniques on one shared builder. Static fields
 * initialize top to bottom, so each technique gets its own section with a cost and a cooldown, the
 * remaining values sit at the top level, and SPEC, built last, covers everything declared above
 * it.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

/** Tunable values for the Ohirume techniques. */
public final class OhirumeConfig {
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();

    public record Technique(ForgeConfigSpec.IntValue cost, ForgeConfigSpec.IntValue cooldown) {}

    /**
     * Pushes a section named after the technique, defines chakraCost (0–100000) and cooldownTicks
     * (1–72000) inside it, then pops so later values return to the top level. For example, CRUSH
     * becomes section "crush" with defaults 150 and 180.
     */
    private static Technique move(String name, int cost, int cooldown) {
        B.push(name);
        Technique technique = new Technique(
                B.defineInRange("chakraCost", cost, 0, 100000),
                B.defineInRange("cooldownTicks", cooldown, 1, 72000));
        B.pop();
        return technique;
    }

    public static final Technique CREATE = move("creation", 90, 30);
    public static final Technique ATTRACT = move("attraction", 40, 20);
    public static final Technique CRUSH = move("crush", 150, 180);
    public static final Technique DEFEND = move("defense", 60, 40);
    public static final Technique FLIGHT = move("flight", 50, 40);
    public static final Technique DETONATE = move("detonation", 100, 100);

    /**
     * These come after all technique sections, so they sit outside any section.
     */
    public static final ForgeConfigSpec.IntValue LIFETIME = B.defineInRange("sphereLifetime", 1200, 40, 12000);
    public static final ForgeConfigSpec.IntValue CRUSH_TICKS = B.defineInRange("crushDuration", 60, 10, 160);
    public static final ForgeConfigSpec.IntValue UPKEEP = B.defineInRange("powerfulModeChakraPerSecond", 8, 0, 1000);
    public static final ForgeConfigSpec.IntValue FLIGHT_UPKEEP = B.defineInRange("flightChakraPerSecond", 12, 1, 1000);
    public static final ForgeConfigSpec.DoubleValue RANGE = B.defineInRange("controlRange", 32.0, 4.0, 48.0);
    public static final ForgeConfigSpec.DoubleValue RADIUS = B.defineInRange("gravityRadius", 6.0, 1.0, 12.0);
    public static final ForgeConfigSpec.DoubleValue CRUSH_DAMAGE = B.defineInRange("crushDamage", 5.0, 0.0, 100.0);
    public static final ForgeConfigSpec.DoubleValue BURST_DAMAGE = B.defineInRange("detonationDamage", 14.0, 0.0, 200.0);
    /**
     * Must stay after every define, because a value added to B after build() would not belong to
     * SPEC.
     */
    public static final ForgeConfigSpec SPEC = B.build();
    private OhirumeConfig() {}
}
