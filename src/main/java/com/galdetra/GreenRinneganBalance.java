/*
 * Declares the Forge config values for the Green Rinnegan techniques on one shared builder and
 * builds them into SPEC. The first static block gives each move a section named by its id, holding
 * a chakra cost and a cooldown that get returns. Later blocks add the body, seal and cube sections
 * and hand the builder to the terrain and spirit settings. Java runs static initializers in text
 * order, so every value is defined before SPEC is built last.
 */
package com.galdetra;

import java.util.EnumMap;

import net.minecraftforge.common.ForgeConfigSpec;

/** Config values for the Green Rinnegan techniques. */
public final class GreenRinneganBalance {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Pairs a move's chakra cost with its cooldown in ticks; both are live config handles, so
     * callers read the current value with get().
     */
    record Technique(ForgeConfigSpec.IntValue cost, ForgeConfigSpec.IntValue cooldown) {}
    private static final EnumMap<GreenRinneganEvents.Move, Technique> TECHNIQUES = new EnumMap<>(GreenRinneganEvents.Move.class);

    static {
        // Each of the seven Move constants is registered here, so get finds an entry for every
        // move.
        technique(GreenRinneganEvents.Move.WORLDSHAPING, 15, 12);
        technique(GreenRinneganEvents.Move.BODY_ENCHANTMENT, 45, 30);
        technique(GreenRinneganEvents.Move.SCULK_RESONANCE, 40, 120);
        technique(GreenRinneganEvents.Move.ENDER_GATES, 65, 100);
        technique(GreenRinneganEvents.Move.UNDYING_SEAL, 300, 2400);
        technique(GreenRinneganEvents.Move.SOUL_EVOCATION, 80, 100);
        technique(GreenRinneganEvents.Move.PERFECT_CUBE, 280, 1200);
    }

    static final ForgeConfigSpec.IntValue BODY_TICKS;
    static final ForgeConfigSpec.DoubleValue PROTECTION, FEATHER, THORNS, MELEE_RANGE;
    static final ForgeConfigSpec.DoubleValue HEAL;
    static final ForgeConfigSpec.IntValue HEAL_COST;
    static final ForgeConfigSpec.IntValue SEAL_TICKS, RECOVERY;
    static final ForgeConfigSpec.DoubleValue REVIVE_HEALTH, SEAL_RANGE;
    static {
        BUILDER.push("body");
        // The upper bound 20 * 60 * 6 is 7200 ticks, six minutes at twenty ticks per second; the
        // seal and cube durations share this cap.
        BODY_TICKS = BUILDER.defineInRange("durationTicks", 400, 1, 20 * 60 * 6);
        PROTECTION = BUILDER.defineInRange("damageReduction", 0.25, 0.0, 0.8);
        FEATHER = BUILDER.defineInRange("fallDamageReduction", 0.75, 0.0, 1.0);
        THORNS = BUILDER.defineInRange("thornsDamage", 4.0, 0.0, 40.0);
        MELEE_RANGE = BUILDER.defineInRange("thornsReach", 4.0, 1.0, 8.0);
        HEAL = BUILDER.defineInRange("mendingHealthPerSecond", 2.0, 0.1, 20.0);
        HEAL_COST = BUILDER.defineInRange("mendingChakraPerHeal", 8, 1, 1_000);
        BUILDER.pop();

        BUILDER.push("seal");
        SEAL_TICKS = BUILDER.defineInRange("durationTicks", 600, 1, 20 * 60 * 6);
        RECOVERY = BUILDER.defineInRange("recoveryTicks", 40, 1, 200);
        REVIVE_HEALTH = BUILDER.defineInRange("restoredHealth", 6.0, 1.0, 40.0);
        SEAL_RANGE = BUILDER.defineInRange("allyRange", 16.0, 1.0, 48.0);
        BUILDER.pop();

        BUILDER.push("cube");
        // This assigns the field before its declaration below, which Java allows for a blank
        // static final assigned by simple name.
        CUBE_DURATION = BUILDER.defineInRange("durationTicks", 400, 1, 20 * 60 * 6);
        BUILDER.pop();
    }
    private static final ForgeConfigSpec.IntValue CUBE_DURATION;
    public static int cubeDurationTicks() { return CUBE_DURATION.get(); }
    static final GreenTerrainSettings TERRAIN = new GreenTerrainSettings(BUILDER);
    static final GreenSpiritSettings SPIRIT = new GreenSpiritSettings(BUILDER);

    static final ForgeConfigSpec SPEC;
    static {
        SPEC = BUILDER.build();
    }

    private GreenRinneganBalance() {}

    /** Defines a technique's cost and cooldown under a section named after its move. */
    private static void technique(GreenRinneganEvents.Move move, int cost, int cooldown) {
        // For example WORLDSHAPING yields section worldshaping with chakraCost from 0 to 100000
        // and cooldownTicks from 1 to 72000; the pop returns the builder to the top level for the
        // next section.
        BUILDER.push(move.id());
        TECHNIQUES.put(move, new Technique(
            BUILDER.defineInRange("chakraCost", cost, 0, 100_000),
            BUILDER.defineInRange("cooldownTicks", cooldown, 1, 72_000)));
        BUILDER.pop();
    }

    static Technique get(GreenRinneganEvents.Move move) { return TECHNIQUES.get(move); }
}
