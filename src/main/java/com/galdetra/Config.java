/*
 * Exposes the mod's common config values as plain static fields. Each value is defined on one
 * ForgeConfigSpec.Builder with a key, a file comment, a default and an inclusive range, and then
 * the spec is built once. GaldeTra registers SPEC as the common config. The fields start at each
 * value's default, and onLoad, subscribed on the mod bus, overwrites all twelve with the file's
 * values once SPEC is loaded, so any read before then sees the defaults.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * The mod's general settings (growth, age, King of Hell, starting natures). The spec is registered
 * as the common config; its values are copied into the plain static fields whenever it loads, so
 * callers read the fields directly. The fields start at the spec's defaults.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Config {
    /**
     * Every define has to come before SPEC is built further down; a value defined after
     * BUILDER.build() would not belong to SPEC.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * defineInRange takes a key, a default, and an inclusive minimum and maximum: here 3 days,
     * allowed from 1 to 1000. The comment() text is written above the key in the file.
     */
    private static final ForgeConfigSpec.IntValue KID_GROWTH_DAYS = BUILDER.comment("In-game days before a kid NPC grows to its next form")
            .defineInRange("kidGrowthDays", 3, 1, 1000);
    private static final ForgeConfigSpec.IntValue SASUKE_RINNEGAN_GROWTH_DAYS = BUILDER.comment("Days before Sasuke awakens the Rinnegan")
            .defineInRange("sasukeRinneganGrowthDays", 5, 1, 1000);
    private static final ForgeConfigSpec.IntValue SASUKE_ADULT_GROWTH_DAYS = BUILDER.comment("Days before friendly Sasuke grows up")
            .defineInRange("sasukeAdultGrowthDays", 5, 1, 1000);
    private static final ForgeConfigSpec.IntValue NARUTO_ADULT_GROWTH_DAYS = BUILDER.comment("Days before Naruto grows up")
            .defineInRange("narutoAdultGrowthDays", 5, 1, 1000);
    private static final ForgeConfigSpec.IntValue SAKURA_ADULT_GROWTH_DAYS = BUILDER.comment("Days before Sakura grows up")
            .defineInRange("sakuraAdultGrowthDays", 5, 1, 1000);
    private static final ForgeConfigSpec.IntValue PLAYER_ADULT_XP = BUILDER.comment("Experience a player earns to reach adult size")
            .defineInRange("playerAdultXp", 1000, 1, 1_000_000);
    /**
     * The duration has a floor of 20 ticks, while the healing cost and the cooldown below may be
     * set to 0.
     */
    private static final ForgeConfigSpec.IntValue KING_OF_HELL_DURATION_TICKS = BUILDER.comment("Ticks the King of Hell stays summoned")
            .defineInRange("kingOfHellDurationTicks", 1200, 20, 72_000);
    private static final ForgeConfigSpec.IntValue KING_OF_HELL_HEALING_CHAKRA_COST = BUILDER.comment("Chakra one King of Hell healing costs")
            .defineInRange("kingOfHellHealingChakraCost", 100, 0, 100_000);
    private static final ForgeConfigSpec.IntValue KING_OF_HELL_COOLDOWN_TICKS = BUILDER.comment("Ticks before the King of Hell can be summoned again")
            .defineInRange("kingOfHellCooldownTicks", 2400, 0, 72_000);
    /**
     * The three chances are doubles limited to 0.0 through 1.0, with defaults of 0.10, 0.05 and
     * 0.01.
     */
    private static final ForgeConfigSpec.DoubleValue STARTING_EXTRA_NATURE_CHANCE = BUILDER.comment("Chance of each extra starting chakra nature")
            .defineInRange("startingExtraNatureChance", 0.10, 0.0, 1.0);
    private static final ForgeConfigSpec.DoubleValue STARTING_KEKKEI_GENKAI_CHANCE = BUILDER.comment("Chance of starting with a kekkei genkai")
            .defineInRange("startingKekkeiGenkaiChance", 0.05, 0.0, 1.0);
    private static final ForgeConfigSpec.DoubleValue STARTING_EXTRA_KEKKEI_GENKAI_CHANCE = BUILDER.comment("Chance of each further kekkei genkai")
            .defineInRange("startingExtraKekkeiGenkaiChance", 0.01, 0.0, 1.0);

    static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * The fields are public and non-final, so callers read them without touching the spec.
     * Starting at getDefault() means a read before the first load gives the same numbers as an
     * untouched file.
     */
    public static int kidGrowthDays = KID_GROWTH_DAYS.getDefault();
    public static int sasukeRinneganGrowthDays = SASUKE_RINNEGAN_GROWTH_DAYS.getDefault();
    public static int sasukeAdultGrowthDays = SASUKE_ADULT_GROWTH_DAYS.getDefault();
    public static int narutoAdultGrowthDays = NARUTO_ADULT_GROWTH_DAYS.getDefault();
    public static int sakuraAdultGrowthDays = SAKURA_ADULT_GROWTH_DAYS.getDefault();
    public static int playerAdultXp = PLAYER_ADULT_XP.getDefault();
    public static int kingOfHellDurationTicks = KING_OF_HELL_DURATION_TICKS.getDefault();
    public static int kingOfHellHealingChakraCost = KING_OF_HELL_HEALING_CHAKRA_COST.getDefault();
    public static int kingOfHellCooldownTicks = KING_OF_HELL_COOLDOWN_TICKS.getDefault();
    public static double startingExtraNatureChance = STARTING_EXTRA_NATURE_CHANCE.getDefault();
    public static double startingKekkeiGenkaiChance = STARTING_KEKKEI_GENKAI_CHANCE.getDefault();
    public static double startingExtraKekkeiGenkaiChance = STARTING_EXTRA_KEKKEI_GENKAI_CHANCE.getDefault();

    private Config() {}

    /** Any config event of the mod: once this spec is loaded its values are copied over. */
    @SubscribeEvent
    public static void onLoad(ModConfigEvent event) {
        // ModConfigEvent is posted for every config of this mod, including the six extra specs
        // GaldeTra registers, and get() fails while its own spec is unloaded, so events for other
        // files return here. Both the loading and the reloading events reach this handler, so an
        // edited file is copied again.
        if (!SPEC.isLoaded()) return;
        // Adding a setting takes three steps: its define above, a field, and a copy line here.
        // Without the copy line, the field stays at its default.
        kidGrowthDays = KID_GROWTH_DAYS.get();
        sasukeRinneganGrowthDays = SASUKE_RINNEGAN_GROWTH_DAYS.get();
        sasukeAdultGrowthDays = SASUKE_ADULT_GROWTH_DAYS.get();
        narutoAdultGrowthDays = NARUTO_ADULT_GROWTH_DAYS.get();
        sakuraAdultGrowthDays = SAKURA_ADULT_GROWTH_DAYS.get();
        playerAdultXp = PLAYER_ADULT_XP.get();
        kingOfHellDurationTicks = KING_OF_HELL_DURATION_TICKS.get();
        kingOfHellHealingChakraCost = KING_OF_HELL_HEALING_CHAKRA_COST.get();
        kingOfHellCooldownTicks = KING_OF_HELL_COOLDOWN_TICKS.get();
        startingExtraNatureChance = STARTING_EXTRA_NATURE_CHANCE.get();
        startingKekkeiGenkaiChance = STARTING_KEKKEI_GENKAI_CHANCE.get();
        startingExtraKekkeiGenkaiChance = STARTING_EXTRA_KEKKEI_GENKAI_CHANCE.get();
    }
}
