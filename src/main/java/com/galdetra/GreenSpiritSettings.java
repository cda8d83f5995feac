/*
 * Defines the spirit options in two config sections, sculkResonance and soulEvocation, each value
 * having a default and inclusive bounds through defineInRange. push opens a section, and
 * pop().push closes the first one and opens the second, so each key lands under the right section.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

final class GreenSpiritSettings {
    final ForgeConfigSpec.IntValue sculkRadius;
    final ForgeConfigSpec.IntValue sculkDuration;
    final ForgeConfigSpec.IntValue sculkUpkeep;
    final ForgeConfigSpec.DoubleValue mobRunSpeed;
    /**
     * Stored under the key fangRange. GreenSoulEvocation uses it as the targeting range, the aim
     * trace length and the interruption range, squaring it there, so the maximum 40 compares
     * against 1600.
     */
    final ForgeConfigSpec.DoubleValue soulRange;
    final ForgeConfigSpec.DoubleValue jawsDamage;
    final ForgeConfigSpec.DoubleValue familiarDamage;
    final ForgeConfigSpec.IntValue vexLimit;
    final ForgeConfigSpec.IntValue vexMinLifeSeconds;
    final ForgeConfigSpec.IntValue vexMaxLifeSeconds;
    final ForgeConfigSpec.IntValue vexCooldown;
    final ForgeConfigSpec.IntValue wololoCooldown;
    final ForgeConfigSpec.DoubleValue familiarSearchRadius;
    final ForgeConfigSpec.DoubleValue familiarPursuitRadius;

    GreenSpiritSettings(ForgeConfigSpec.Builder builder) {
        builder.push("sculkResonance");
        sculkRadius = builder.defineInRange("radius", 24, 2, 48);
        sculkDuration = builder.defineInRange("durationTicks", 200, 10, 2400);
        sculkUpkeep = builder.defineInRange("chakraPerSecond", 5, 0, 1000);
        mobRunSpeed = builder.comment(
                "Minimum AI movement speed multiplier for a navigating mob to count as running."
        ).defineInRange("mobRunMultiplier", 1.15, 1.01, 5.0);
        builder.pop().push("soulEvocation");
        soulRange = builder.defineInRange("fangRange", 20.0, 2.0, 40.0);
        jawsDamage = builder.defineInRange("fangDamage", 6.0, 0.0, 100.0);
        // Counted per caster over familiars that pass m_6084_, and each cast adds at most 3
        // however high this is set.
        vexLimit = builder.defineInRange("vexLimitPerCaster", 3, 1, 9);
        vexMinLifeSeconds = builder.defineInRange("vexMinLifeSeconds", 30, 1, 600);
        vexMaxLifeSeconds = builder.defineInRange("vexMaxLifeSeconds", 119, 1, 600);
        vexCooldown = builder.defineInRange("vexCooldownTicks", 340, 1, 72000);
        wololoCooldown = builder.defineInRange("wololoCooldownTicks", 140, 1, 72000);
        familiarSearchRadius = builder.defineInRange("vexSearchRadius", 16.0, 1.0, 32.0);
        familiarPursuitRadius = builder.defineInRange("vexPursuitRadius", 16.0, 2.0, 32.0);
        familiarDamage = builder.comment("Base attack damage before the Vex's sword.")
                .defineInRange("vexBaseAttackDamage", 4.0, 0.0, 100.0);
        builder.pop();
    }
}
