/*
 * Builds one Forge config spec through the shared builder B. Static fields run in declaration
 * order, so each technique call defines its five keys inside a pushed section, the later tunables
 * land at the root level, and SPEC is built only after every define has run.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RaimeiConfig {
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();
    /**
     * Holds one technique's five config handles; the live values are read through these handles.
     */
    public record Technique(ForgeConfigSpec.IntValue cost, ForgeConfigSpec.IntValue cooldown, ForgeConfigSpec.IntValue duration, ForgeConfigSpec.DoubleValue range, ForgeConfigSpec.DoubleValue damage) {}
    /**
     * push and pop enclose the keys so that, for example, raimei.chakraCost and spear.chakraCost
     * stay separate. Bounds are cost 0 to 100000, cooldown 1 to 72000 ticks, duration 20 to 2400
     * ticks, range 1 to 48 and damage 0 to 200.
     */
    private static Technique technique(String n, int c, int cd, int d, double r, double dmg) { B.push(n); var t = new Technique(B.defineInRange("chakraCost", c, 0, 100000), B.defineInRange("cooldownTicks", cd, 1, 72000), B.defineInRange("durationTicks", d, 20, 2400), B.defineInRange("range", r, 1, 48), B.defineInRange("damage", dmg, 0, 200)); B.pop(); return t; }
    public static final Technique RAIMEI = technique("raimei", 75, 200, 160, 24, 5);
    public static final Technique CHAIN = technique("chain", 90, 240, 60, 24, 5);
    public static final Technique BINDING = technique("binding", 100, 300, 80, 20, 2);
    public static final Technique ARMOR = technique("armor", 60, 400, 200, 4, 3);
    public static final Technique SPEAR = technique("spear", 100, 240, 40, 32, 12);
    public static final Technique JUDGMENT = technique("judgment", 320, 1400, 200, 28, 18);
    /**
     * Stack count is limited to 2 through 10, default 5.
     */
    public static final ForgeConfigSpec.IntValue MAX_STACKS = B.defineInRange("maxNeuralStacks", 5, 2, 10);
    public static final ForgeConfigSpec.IntValue NEURAL_DURATION = B.defineInRange("neuralDurationTicks", 120, 20, 1200);
    public static final ForgeConfigSpec.IntValue PARALYSIS = B.defineInRange("paralysisTicks", 25, 1, 60);
    public static final ForgeConfigSpec.IntValue IMMUNITY = B.defineInRange("paralysisImmunityTicks", 120, 40, 2400);
    /**
     * The movement and attack per-stack values are both capped at 0.09, with defaults of 0.08 and
     * 0.07.
     */
    public static final ForgeConfigSpec.DoubleValue MOVEMENT = B.defineInRange("movementReductionPerStack", 0.08, 0, 0.09);
    public static final ForgeConfigSpec.DoubleValue ATTACK = B.defineInRange("attackReductionPerStack", 0.07, 0, 0.09);
    public static final ForgeConfigSpec.DoubleValue CHAIN_RANGE = B.defineInRange("chainDistance", 7.0, 1, 16);
    public static final ForgeConfigSpec.IntValue CHAIN_TARGETS = B.defineInRange("chainTargets", 5, 1, 12);
    public static final ForgeConfigSpec.DoubleValue RADIUS = B.defineInRange("judgmentRadius", 7.0, 1, 12);
    public static final ForgeConfigSpec.DoubleValue PERIODIC = B.defineInRange("raimeiPeriodicDamage", 2.0, 0, 50);
    public static final ForgeConfigSpec.DoubleValue BARRAGE = B.defineInRange("barrageDamage", 3.0, 0, 50);
    public static final ForgeConfigSpec.DoubleValue BONUS = B.defineInRange("judgmentBonusPerStack", 1.5, 0, 10);
    public static final ForgeConfigSpec.IntValue ARMOR_UPKEEP = B.defineInRange("armorChakraPerSecond", 12, 0, 1000);
    public static final ForgeConfigSpec.DoubleValue ARMOR_SPEED = B.defineInRange("armorMovementBonus", 0.20, 0, 1);
    /**
     * Building must stay after every define call, since keys defined after build would be left out
     * of SPEC.
     */
    public static final ForgeConfigSpec SPEC = B.build();
    private RaimeiConfig() {}
}
