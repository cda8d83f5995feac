/*
 * Builds one ForgeConfigSpec that holds six per-technique sections and eight shared values.
 * technique() defines each section's four keys and returns their handles as a Technique record.
 * All fields are static initializers that run in textual order against the shared builder B, so
 * SPEC must stay last: build() only includes values defined before it.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MeisuiConfig {
    /**
     * Shared builder that every static initializer below mutates. The order of the field
     * declarations is the order in which keys are defined.
     */
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();

    public record Technique(ForgeConfigSpec.IntValue cost, ForgeConfigSpec.IntValue cooldown,
            ForgeConfigSpec.IntValue duration, ForgeConfigSpec.DoubleValue range) {}

    /**
     * push and pop bracket the four definitions, so each technique's keys sit under its own name.
     * Without the pop, later sections and the top-level values would nest inside it. Defaults must
     * lie in the given ranges; for example, VORTEX's cooldown of 1200 fits within 1 to 72000.
     */
    private static Technique technique(String name, int cost, int cooldown, int duration, double range) {
        B.push(name);
        Technique result = new Technique(
                B.defineInRange("chakraCost", cost, 0, 100_000), B.defineInRange("cooldownTicks", cooldown, 1, 72_000),
                B.defineInRange("durationTicks", duration, 20, 2_400), B.defineInRange("range", range, 1.0, 48.0));
        B.pop();
        return result;
    }

    /**
     * The LEFT constant is stored under the section name netherwater.
     */
    public static final Technique LEFT = technique("netherwater", 60, 160, 200, 24.0);
    public static final Technique TENDRILS = technique("tendrils", 75, 180, 100, 12.0);
    public static final Technique SPHERE = technique("sphere", 100, 260, 80, 20.0);
    public static final Technique CURRENT = technique("current", 25, 240, 20, 24.0);
    public static final Technique WAVE = technique("wave", 90, 240, 120, 20.0);
    public static final Technique VORTEX = technique("vortex", 280, 1_200, 200, 28.0);

    /**
     * These are defined after the last pop, so their keys sit at the top level rather than inside
     * a technique section.
     */
    public static final ForgeConfigSpec.DoubleValue DRAIN = B.defineInRange("chakraPerSecond", 12.0, 0.0, 1_000.0);
    public static final ForgeConfigSpec.DoubleValue RETURN = B.defineInRange("returnFraction", 0.50, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue SLOW = B.defineInRange("movementReduction", 0.15, 0.0, 0.8);
    public static final ForgeConfigSpec.DoubleValue EXTRACT = B.defineInRange("currentFraction", 0.12, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue EXTRACT_CAP = B.defineInRange("currentMaxPerTarget", 30.0, 0.0, 1_000.0);
    public static final ForgeConfigSpec.DoubleValue RADIUS = B.defineInRange("vortexRadius", 6.0, 1.0, 12.0);
    public static final ForgeConfigSpec.DoubleValue DAMAGE = B.defineInRange("minorDamage", 3.0, 0.0, 100.0);
    public static final ForgeConfigSpec.DoubleValue BURST = B.defineInRange("finalDamage", 14.0, 0.0, 200.0);
    public static final ForgeConfigSpec SPEC = B.build();

    private MeisuiConfig() {}
}
