/*
 * Defines the terrain options in two config sections, worldshaping and enderGates, each value a
 * bounded integer or double with a default set through defineInRange. The string keys are what the
 * config file holds, and they differ from several field names, such as blocks stored as
 * controlledBlocks.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

public final class GreenTerrainSettings {
    final ForgeConfigSpec.IntValue blocks;
    final ForgeConfigSpec.IntValue range;
    final ForgeConfigSpec.IntValue duration;
    final ForgeConfigSpec.IntValue formations;
    final ForgeConfigSpec.IntValue massCost;
    final ForgeConfigSpec.IntValue gateRange;
    final ForgeConfigSpec.IntValue gateLife;
    final ForgeConfigSpec.IntValue launchCount;
    final ForgeConfigSpec.DoubleValue gateSpeed;
    final ForgeConfigSpec.DoubleValue blockDamage;

    GreenTerrainSettings(ForgeConfigSpec.Builder builder) {
        builder.push("worldshaping");
        blocks = builder.defineInRange("controlledBlocks", 32, 1, 40);
        range = builder.defineInRange("range", 24, 4, 64);
        duration = builder.defineInRange("durationTicks", 400, 20, 2400);
        formations = builder.defineInRange("concurrentFormations", 16, 1, 64);
        massCost = builder.comment("Extra chakra per block, weighted by material hardness.")
                .defineInRange("chakraPerBlock", 1, 0, 100);
        launchCount = builder.defineInRange("blocksPerVolley", 3, 1, 8);
        blockDamage = builder.defineInRange("projectileDamage", 8.0, 0.1, 100.0);
        // pop closes worldshaping before push opens enderGates, so gateSpeed, gateRange and
        // gateLife sit under that second section.
        builder.pop().push("enderGates");
        gateSpeed = builder.defineInRange("projectileSpeed", 1.6, 0.1, 4.0);
        gateRange = builder.defineInRange("maximumRange", 48, 4, 128);
        gateLife = builder.defineInRange("lifetimeTicks", 50, 2, 160);
        builder.pop();
    }
}
