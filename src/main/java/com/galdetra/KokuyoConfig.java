/*
 * Declares the Forge config spec for the black obsidian techniques and the crystallization stacks
 * they apply. One static builder collects every value in the order the static fields run: six
 * technique sections first, each pushed as a named group holding cost, cooldown, duration, range
 * and damage, then flat keys for stacking, armour and the hell technique. The spec is built last,
 * so any define placed after that field would be left out of it.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

/** Settings for the black obsidian (kokuyo) techniques and the crystallization stacks they apply. */
public final class KokuyoConfig {
    /**
     * Declared above every other static field so that it already exists when the technique fields
     * run their builder calls.
     */
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();
    public record Technique(ForgeConfigSpec.IntValue cost, ForgeConfigSpec.IntValue cooldown,
                            ForgeConfigSpec.IntValue duration, ForgeConfigSpec.DoubleValue range,
                            ForgeConfigSpec.DoubleValue damage) {}

    /**
     * Push and pop bracket each section, so keys read like spikes.damage; a missing pop would nest
     * every later key under this name.
     */
    private static Technique technique(String name, int cost, int cooldown, int duration, double range, double damage) {
        B.push(name);
        Technique t = new Technique(B.defineInRange("chakraCost", cost, 0, 100000),
                B.defineInRange("cooldownTicks", cooldown, 1, 72000),
                B.defineInRange("durationTicks", duration, 20, 2400),
                B.defineInRange("range", range, 1D, 48D),
                B.defineInRange("damage", damage, 0D, 200D));
        B.pop();
        return t;
    }

    public static final Technique BLACK_OBSIDIAN = technique("kokuyo", 80, 200, 180, 24D, 5D);
    public static final Technique SPIKES = technique("spikes", 85, 240, 60, 24D, 9D);
    public static final Technique ARMOR = technique("armor", 65, 400, 240, 4D, 3D);
    public static final Technique WEAPONS = technique("weapons", 60, 300, 300, 3D, 9D);
    public static final Technique DETONATION = technique("detonation", 100, 300, 20, 20D, 8D);
    public static final Technique HELL = technique("jigoku", 350, 1600, 200, 28D, 20D);

    /**
     * Defined after the last pop, so these keys sit at the top level rather than inside the final
     * section.
     */
    public static final ForgeConfigSpec.IntValue MAX_STACKS = B.defineInRange("maxStacks", 6, 2, 12);
    public static final ForgeConfigSpec.IntValue GROWTH_INTERVAL = B.defineInRange("growthIntervalTicks", 30, 10, 200);
    /**
     * With a floor of 1, each growth adds at least one stack.
     */
    public static final ForgeConfigSpec.IntValue GROWTH = B.defineInRange("stacksPerGrowth", 1, 1, 12);
    public static final ForgeConfigSpec.IntValue STACK_DURATION = B.defineInRange("crystallizationDurationTicks", 180, 20, 2400);
    public static final ForgeConfigSpec.DoubleValue PERIODIC = B.defineInRange("periodicDamage", 2D, 0D, 50D);
    /**
     * At most 0.4 per stack; the effect caps the total slow at 0.75, so with the default 0.09 six
     * stacks give 0.54.
     */
    public static final ForgeConfigSpec.DoubleValue SLOW = B.defineInRange("slowPerStack", .09D, 0D, .4D);
    public static final ForgeConfigSpec.IntValue IMMOBILIZE = B.defineInRange("immobilizationTicks", 25, 1, 60);
    /**
     * Added to the immobilisation length to set when a target may be locked again; the defaults
     * give 25 + 120 = 145 ticks.
     */
    public static final ForgeConfigSpec.IntValue IMMUNITY = B.defineInRange("crowdControlImmunityTicks", 120, 40, 2400);
    public static final ForgeConfigSpec.DoubleValue SPIKE_RADIUS = B.defineInRange("spikeRadius", 3D, 1D, 6D);
    public static final ForgeConfigSpec.DoubleValue DETONATION_RADIUS = B.defineInRange("detonationRadius", 3D, 1D, 6D);
    public static final ForgeConfigSpec.DoubleValue BONUS = B.defineInRange("bonusDamagePerStack", 1.5D, 0D, 10D);

    public static final ForgeConfigSpec.DoubleValue ARMOR_DEFENSE = B.defineInRange("armorDefense", 8D, 0D, 30D);
    public static final ForgeConfigSpec.DoubleValue ARMOR_REDUCTION = B.defineInRange("physicalDamageReduction", .25D, 0D, .8D);
    public static final ForgeConfigSpec.IntValue ARMOR_UPKEEP = B.defineInRange("armorChakraPerSecond", 12, 0, 1000);

    public static final ForgeConfigSpec.DoubleValue HELL_RADIUS = B.defineInRange("jigokuRadius", 7D, 2D, 12D);
    public static final ForgeConfigSpec.DoubleValue HELL_PULSE = B.defineInRange("jigokuPulseDamage", 3D, 0D, 50D);
    public static final ForgeConfigSpec.IntValue HELL_GROWTH = B.defineInRange("jigokuStacksPerPulse", 1, 1, 12);

    /**
     * Built after every define above.
     */
    public static final ForgeConfigSpec SPEC = B.build();
    private KokuyoConfig() {}
}
