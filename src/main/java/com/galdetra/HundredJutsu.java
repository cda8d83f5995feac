/*
 * Holds a fixed table of techniques as enum constants, each carrying six text fields and seven
 * integer fields that the constructor sets once and exposes as public final fields. Callers read
 * those fields directly. They use id() for a stable lower-case key, which comes from the constant
 * name rather than the display title. All data lives in the constant list, so adding or tuning a
 * technique means editing one entry's arguments in the constructor's parameter order.
 */
package com.galdetra;

import java.util.Locale;

/**
 * Declaration order fixes values() and ordinal(), so inserting an entry in the middle shifts the
 * position of every later constant, and anything that relies on that order sees the shift.
 */
public enum HundredJutsu {
    /**
     * Arguments go title, power, prerequisite, kind, effect, shape, then cost, cooldown, range,
     * damage, duration, count, radius. Here cost is 86, cooldown 240, duration 160 and count 1,
     * while range, damage and radius are 0. All seven numbers are plain ints, so swapping two of
     * them still compiles, and each new entry must be checked against this order by hand.
     */
    CRYSTAL_ARMOUR("Shoton: Crystal Armour", "chakra", "crystal_release", "GUARD", "RESIST", "armour", 86, 240, 0, 0, 160, 1, 0),
    CRIMSON_FRUIT("Shoton: Crimson Fruit", "chakra", "crystal_release", "GUARD", "ABSORB", "fruit", 98, 250, 0, 0, 140, 1, 4),
    CRYSTAL_ENCAMPMENT("Shoton: Crystal Encampment Wall", "chakra", "crystal_release", "BARRIER", "REPAIR", "wall", 98, 250, 0, 0, 160, 1, 3),
    CRYSTAL_IMPRISONMENT("Shoton: Crystal Imprisonment Wave", "chakra", "crystal_release", "CONE", "BIND", "wave", 102, 260, 14, 12, 60, 1, 0),
    CRYSTAL_LANCE("Shoton: Crystal Lance", "chakra", "crystal_release", "STRIKE", "NONE", "lance", 134, 290, 4, 24, 40, 1, 0),
    /**
     * Traced through the constructor, this entry has cost 106, cooldown 260, range 26, damage 4,
     * duration 40, count 9 and radius 0. It is one of the few entries whose count is above 1.
     */
    CRYSTAL_NEEDLES("Shoton: Crystal Needles", "chakra", "crystal_release", "BOLT", "SLOW", "needles", 106, 260, 26, 4, 40, 9, 0),
    CRYSTAL_PENTAGONAL_PRISON("Shoton: Crystal Pentagonal Prison", "chakra", "crystal_release", "CAGE", "NONE", "pentagon", 86, 240, 14, 0, 120, 1, 2),
    CRYSTAL_WHEEL("Shoton: Crystal Wheel", "chakra", "crystal_release", "BUFF", "SPEED", "wheel", 86, 240, 0, 0, 160, 1, 0),
    GROWING_CRYSTAL_THORNS("Shoton: Growing Crystal Thorns", "chakra", "crystal_release", "FIELD", "SLOW", "thorns", 106, 260, 16, 4, 120, 1, 4),
    JADE_CRYSTAL_BLADE("Shoton: Jade Crystal Blade", "chakra", "crystal_release", "MELEE", "NONE", "blade", 104, 260, 0, 6, 160, 1, 0),
    JADE_HEXAGONAL_PILLARS("Shoton: Jade Crystal Hexagonal Pillars", "chakra", "crystal_release", "CAGE", "NONE", "pillars", 98, 250, 18, 0, 160, 1, 3),
    JADE_CRYSTAL_LABYRINTH("Shoton: Jade Crystal Labyrinth Technique", "chakra", "crystal_release", "BARRIER", "NONE", "labyrinth", 106, 260, 0, 0, 180, 1, 4),
    /**
     * Passes 0 for both cost and duration, as the two CLEANSE entries further down do for
     * duration, so code reading these fields cannot assume they are positive.
     */
    PRESSURE_POINTS_HARM_DEATH("Pressure Points of Harm and Death", "chakra", "crystal_release", "CONVERT", "NONE", "heart", 0, 400, 0, 4, 0, 1, 0),
    JADE_CRYSTAL_PRISON("Shoton: Jade Crystal Prison Technique", "chakra", "crystal_release", "BIND", "WEAK", "prison", 70, 230, 10, 0, 80, 1, 0),
    JADE_WALL_EIGHTH("Shoton: Jade Crystal Wall Eighth Formation", "chakra", "crystal_release", "CAGE", "NONE", "dome", 102, 260, 16, 0, 180, 1, 3),
    CRYSTAL_SHURIKEN_DANCE("Shoton: Shuriken Wild Dance", "chakra", "crystal_release", "BOLT", "NONE", "shuriken", 104, 260, 24, 6, 40, 7, 0),
    STRING_OF_GLORY("Shoton: String of Glory", "chakra", "crystal_release", "BEAM", "NONE", "prism", 156, 310, 30, 30, 60, 1, 0),
    CRYSTAL_FALLING_DRAGON("Shoton: Tearing Crystal Falling Dragon", "chakra", "crystal_release", "HOMING", "SLOW", "dragon", 153, 310, 28, 25, 60, 1, 3),
    GODS_CROSSINGS("Shoton: The Gods' Crossings Technique", "chakra", "crystal_release", "FIELD", "NONE", "cross", 112, 270, 18, 6, 100, 1, 5),
    GIANT_HEXAGONAL_SHURIKEN("Shoton: Giant Hexagonal Shuriken", "chakra", "crystal_release", "BOLT", "NONE", "hexagon", 128, 280, 30, 22, 40, 1, 0),
    BLINDING_BUBBLES("Suiton: Blinding Bubbles Technique", "chakra", "water_release", "BOLT", "BLIND", "bubbles", 104, 260, 20, 2, 100, 5, 2),
    /**
     * The shape "prison" is shared with JADE_CRYSTAL_PRISON, and "blade" is shared by
     * JADE_CRYSTAL_BLADE and DANCE_CAMELLIA, so a shape string does not identify a single
     * technique.
     */
    DROWNING_BUBBLE("Suiton: Drowning Bubble Technique", "chakra", "water_release", "BIND", "NONE", "prison", 86, 240, 12, 4, 100, 1, 0),
    EXPLOSIVE_BUBBLE("Suiton: Explosive Bubble", "chakra", "water_release", "BOLT", "NONE", "bomb", 111, 270, 24, 7, 40, 6, 2),
    INK_BUBBLE_EXPLOSION("Suiton: Ink Bubble Explosion", "chakra", "water_release", "HOMING", "BLIND", "ink", 138, 290, 22, 16, 100, 2, 3),
    SOAP_BUBBLE_SLIME("Suiton: Soap Bubble Slime", "chakra", "water_release", "FIELD", "SLOW", "puddle", 98, 250, 16, 0, 140, 1, 4),
    BUBBLES_BROAD_DEFENCE("Suiton: Bubbles Technique - Broad Defence", "chakra", "water_release", "GUARD", "RESIST", "shield", 102, 260, 0, 0, 140, 1, 5),
    BUBBLES_DRIFT("Suiton: Bubbles Technique - Drift", "chakra", "water_release", "BUFF", "FLOAT", "bubble", 82, 240, 0, 0, 140, 1, 0),
    ACID_PERMEATION("Acid Permeation", "chakra", "water_release", "CONE", "POISON", "acid", 116, 270, 10, 14, 100, 1, 0),
    LEECH_GAP("Leech Gap", "chakra", "water_release", "FIELD", "WEAK", "mist", 114, 270, 16, 4, 140, 1, 5),
    WISDOM_WOLF_DECAY("Wisdom Wolf Decay", "chakra", "water_release", "FIELD", "POISON", "cloud", 120, 280, 0, 6, 120, 1, 6),
    DANCE_CAMELLIA("Dance of the Camellia", "chakra", "yang_release", "COMBO", "NONE", "blade", 92, 250, 4, 6, 20, 5, 0),
    DANCE_CLEMATIS_FLOWER("Dance of the Clematis: Flower", "chakra", "yang_release", "STRIKE", "PUSH", "drill", 158, 310, 4, 32, 40, 1, 0),
    DANCE_CLEMATIS_VINE("Dance of the Clematis: Vine", "chakra", "yang_release", "BIND", "PULL", "vine", 83, 240, 12, 3, 100, 1, 0),
    DANCE_LARCH("Dance of the Larch", "chakra", "yang_release", "GUARD", "THORNS", "spines", 111, 270, 0, 7, 140, 1, 2),
    DANCE_SEEDLING_FERN("Dance of the Seedling Fern", "chakra", "yang_release", "FIELD", "SLOW", "forest", 123, 280, 18, 7, 120, 1, 6),
    DANCE_WILLOW("Dance of the Willow", "chakra", "yang_release", "MELEE", "SPEED", "bones", 101, 260, 0, 5, 160, 1, 0),
    TEN_FINGER_BULLETS("Ten-Finger Drilling Bullets", "chakra", "yang_release", "BOLT", "NONE", "fingers", 110, 270, 26, 4, 40, 10, 0),
    ARMOUR_STICKY_GOLD("Armour of Sticky Gold", "chakra", "yang_release", "GUARD", "RESIST", "gold", 86, 240, 0, 0, 160, 1, 0),
    SPIDER_BIND("Spider Bind", "chakra", "yang_release", "BIND", "NONE", "web", 74, 230, 18, 0, 100, 1, 0),
    SPIDER_COCOON("Spider Cocoon", "chakra", "yang_release", "BIND", "WEAK", "cocoon", 82, 240, 12, 0, 140, 1, 0),
    SPIDER_STICKY_GOLD("Spider Sticky Gold", "chakra", "yang_release", "BOLT", "NONE", "daggers", 91, 250, 24, 7, 40, 3, 0),
    SPIDER_WAR_BOW("Spider War Bow: Terrible Split", "chakra", "yang_release", "HOMING", "NONE", "bow", 152, 310, 36, 30, 40, 1, 0),
    /**
     * Has the largest radius in the table at 24; the next largest, on TOAD_CONFRONTATION_CHANT, is
     * 8.
     */
    SPIDER_WEB_AREA("Spider Web Area", "chakra", "yang_release", "SENSE", "NONE", "radar", 182, 340, 0, 0, 160, 1, 24),
    SPIDER_WEB_FLOWER("Spider Web Flower", "chakra", "yang_release", "BOLT", "BIND", "flower", 88, 240, 20, 2, 80, 4, 0),
    SPIDER_WEB_UNROLLING("Spider Web Unrolling", "chakra", "yang_release", "CONE", "BIND", "net", 74, 230, 14, 0, 100, 1, 0),
    SUPER_BEAST_DRAWING("Super Beast Imitating Drawing", "chakra", "yin_release", "HOMING", "NONE", "beast", 110, 270, 24, 12, 60, 3, 0),
    SUPER_GOD_DRAWING("Super God Imitating Drawing", "chakra", "yin_release", "CONE", "PUSH", "gods", 150, 310, 12, 28, 60, 1, 0),
    INK_MIST("Ink Mist Technique", "chakra", "yin_release", "ESCAPE", "BLIND", "brush", 90, 250, 0, 0, 80, 1, 5),
    INK_FLUSH("Ink Flush", "chakra", "yin_release", "CONE", "BLIND", "splash", 98, 250, 14, 8, 100, 1, 0),
    TIGER_VISION_BULLET("Sealing Technique: Tiger Vision Staring Bullet", "chakra", "yin_release", "BIND", "DRAIN", "tiger", 92, 250, 14, 6, 100, 1, 0),
    LEAF_GREAT_WHIRLWIND("Leaf Great Whirlwind", "chakra", "chakra_control", "CONE", "LIFT", "kick", 116, 270, 5, 18, 40, 1, 0),
    LEAF_STRONG_WHIRLWIND("Leaf Strong Whirlwind", "chakra", "chakra_control", "STRIKE", "PUSH", "heel", 140, 300, 4, 26, 40, 1, 0),
    LEAF_DROP("Leaf Drop", "chakra", "chakra_control", "STRIKE", "HEAVY", "drop", 134, 290, 4, 24, 40, 1, 0),
    LION_COMBO("Lion Combo", "chakra", "chakra_control", "COMBO", "HEAVY", "lion", 85, 240, 4, 5, 20, 4, 0),
    SHADOW_DANCING_LEAF("Shadow of the Dancing Leaf", "chakra", "chakra_control", "STRIKE", "LIFT", "leaf", 86, 240, 4, 8, 40, 1, 0),
    FRONT_LOTUS("Front Lotus", "chakra", "chakra_control", "COMBO", "HEAVY", "lotus", 98, 250, 4, 10, 30, 3, 0),
    THOUSAND_YEARS_DEATH("One Thousand Years of Death", "chakra", "chakra_control", "STRIKE", "LIFT", "hands", 92, 250, 3, 10, 40, 1, 0),
    HELL_VIEWING("Demonic Illusion: Hell Viewing Technique", "chakra", "yin_release", "ILLUSION", "FEAR", "eye", 74, 230, 16, 0, 100, 1, 0),
    FALSE_SURROUNDINGS("Demonic Illusion: False Surroundings Technique", "chakra", "yin_release", "ILLUSION", "CONFUSE", "stairs", 78, 230, 18, 0, 120, 1, 0),
    DOUBLE_FALSE_SURROUNDINGS("Demonic Illusion: Double False Surroundings Technique", "chakra", "yin_release", "ILLUSION", "BLIND", "double_eye", 86, 240, 18, 0, 160, 1, 0),
    SLY_MIND_AFFECT("Sly Mind Affect Technique", "chakra", "yin_release", "FIELD", "CONFUSE", "spiral", 102, 260, 16, 0, 120, 1, 6),
    TREE_BINDING_DEATH("Demonic Illusion: Tree Binding Death", "chakra", "yin_release", "BIND", "BLIND", "tree", 89, 240, 14, 5, 100, 1, 0),
    BELL_RING_GENJUTSU("Genjutsu: Bell Sound Clone", "chakra", "yin_release", "CONE", "CONFUSE", "bell", 78, 230, 16, 0, 120, 1, 0),
    PHANTOM_SOUND_CHAINS("Demonic Flute: Phantom Sound Chains", "chakra", "yin_release", "BIND", "WEAK", "flute", 84, 240, 20, 2, 120, 1, 0),
    TOAD_CONFRONTATION_CHANT("Demonic Illusion: Toad Confrontation Chant", "chakra", "yin_release", "FIELD", "BIND", "toads", 110, 270, 0, 0, 120, 1, 8),
    FLOWER_PETAL_ESCAPE("Flower Petal Escape", "chakra", "yin_release", "ESCAPE", "CONFUSE", "petals", 86, 240, 0, 0, 80, 1, 4),
    ILLUSIONARY_MIST("Illusionary Mist", "chakra", "yin_release", "FIELD", "BLIND", "fog", 110, 270, 18, 0, 160, 1, 6),
    FIVE_ELEMENTS_SEAL("Five Elements Seal", "chakra", "yin_yang_release", "BIND", "DRAIN", "seal", 74, 230, 4, 0, 100, 1, 0),
    FIVE_ELEMENTS_UNSEAL("Five Elements Unseal", "chakra", "yin_yang_release", "CLEANSE", "UNSEAL", "open_seal", 54, 210, 5, 0, 0, 1, 0),
    EVIL_SEALING_METHOD("Evil Sealing Method", "chakra", "yin_yang_release", "CLEANSE", "CLEANSE", "script", 54, 210, 5, 0, 0, 1, 0),
    CHAKRA_ABSORPTION("Chakra Absorption Technique", "chakra", "yin_yang_release", "DRAIN", "DRAIN", "palm", 70, 230, 4, 0, 80, 1, 0),
    FIVE_SEAL_BARRIER("Five-Seal Barrier", "chakra", "yin_yang_release", "BARRIER", "NONE", "five_tags", 98, 250, 0, 0, 160, 1, 3),
    FOUR_VIOLET_FLAMES("Four Violet Flames Formation", "chakra", "yin_yang_release", "BARRIER", "FIRE", "violet", 114, 270, 0, 4, 160, 1, 4),
    FOUR_RED_YANG("Four Red Yang Formation", "chakra", "yin_yang_release", "BARRIER", "FIRE", "red", 128, 280, 0, 6, 180, 1, 5),
    ADAMANTINE_SEALING_CHAINS("Adamantine Sealing Chains", "chakra", "yin_yang_release", "BIND", "DRAIN", "chains", 82, 240, 20, 0, 140, 1, 0),
    ADAMANTINE_ATTACKING_CHAINS("Adamantine Attacking Chains", "chakra", "yin_yang_release", "CONE", "PUSH", "chain_spears", 144, 300, 16, 26, 60, 1, 0),
    CONTRACT_SEAL("Contract Seal", "chakra", "yin_yang_release", "STRIKE", "DISMISS", "contract", 96, 250, 4, 6, 120, 1, 0),
    WATER_WHIP("Suiton: Water Whip", "chakra", "water_release", "STRIKE", "PULL", "whip", 108, 260, 10, 14, 60, 1, 0),
    WILD_WATER_WAVE("Suiton: Wild Water Wave", "chakra", "water_release", "CONE", "PUSH", "surf", 110, 270, 14, 16, 40, 1, 0),
    WATER_HEAVENS("Suiton: Water-Heavens Convergence", "chakra", "water_release", "GUARD", "RESIST", "droplets", 98, 250, 0, 0, 140, 1, 4),
    STORMY_BLOCKADE("Suiton: Stormy Blockade", "chakra", "water_release", "FIELD", "HEAVY", "slicer", 104, 260, 20, 6, 80, 1, 4),
    GREAT_SICKLE_WEASEL("Futon: Great Sickle Weasel Technique", "chakra", "wind_release", "CONE", "PUSH", "tornado", 144, 300, 18, 26, 60, 1, 0),
    SPIRALLING_WIND_BALL("Futon: Spiralling Wind Ball", "chakra", "wind_release", "BOLT", "PUSH", "pinwheel", 124, 280, 24, 18, 40, 1, 2),
    BEAST_WAVE_PALM("Futon: Beast Wave Palm", "chakra", "wind_release", "CONE", "PUSH", "claw", 122, 280, 16, 20, 40, 1, 0),
    BEAST_WAVE_GALE_PALM("Futon: Beast Wave Gale Palm", "chakra", "wind_release", "HOMING", "LIFT", "gale", 162, 320, 24, 28, 60, 1, 3),
    MUD_SPORE("Doton: Mud Spore", "chakra", "earth_release", "FIELD", "SLOW", "mud", 108, 260, 18, 2, 140, 1, 5),
    /**
     * This entry and LIGHTNING_ROD are the only ones with prerequisite "lightning_release", and
     * MUD_SPORE is the only one with "earth_release". Prerequisites are free-form strings, so a
     * new entry must spell a group exactly as the existing entries do to share it.
     */
    SIXTEEN_PILLAR_BIND("Raiton: Sixteen Pillar Bind", "chakra", "lightning_release", "BIND", "SHOCK", "circuit", 86, 240, 16, 4, 100, 1, 0),
    BEE_BOMB("Bee Bomb Technique", "chakra", "yang_release", "HOMING", "NONE", "bee", 106, 260, 22, 8, 40, 4, 2),
    BEE_HONEY("Bee Honey Technique", "chakra", "yang_release", "FIELD", "SLOW", "honey", 94, 250, 16, 0, 120, 1, 4),
    THOUSAND_BEE_STINGS("Thousand Bee Stings Technique", "chakra", "yang_release", "BOLT", "POISON", "stings", 119, 270, 24, 3, 100, 10, 0),
    RESONATING_ECHO_DRILL("Resonating Echo Drill", "chakra", "chakra_control", "STRIKE", "CONFUSE", "speaker", 122, 280, 6, 16, 100, 1, 0),
    DECAPITATING_AIRWAVES("Decapitating Airwaves", "chakra", "chakra_control", "CONE", "PUSH", "airwaves", 110, 270, 14, 16, 40, 1, 0),
    EXTREME_DECAPITATING_AIRWAVES("Extreme Decapitating Airwaves", "chakra", "chakra_control", "CONE", "PUSH", "sonic", 150, 310, 18, 28, 60, 1, 0),
    HAIR_BINDING("Hair Binding Technique", "chakra", "yang_release", "BIND", "PULL", "hair", 74, 230, 14, 0, 100, 1, 0),
    FLOWER_SCATTERING_DANCE("Futon: Flower Scattering Dance", "chakra", "wind_release", "FIELD", "CONFUSE", "petal_wind", 110, 270, 18, 4, 120, 1, 5),
    LIGHTNING_ROD("Raiton: Lightning Rod", "chakra", "lightning_release", "STRIKE", "SHOCK", "rod", 142, 300, 5, 24, 80, 1, 0),
    SNAKES_MOUTH("Suiton: Snake's Mouth", "chakra", "water_release", "HOMING", "PUSH", "snake", 144, 300, 26, 22, 60, 1, 3);

    /**
     * Each field is assigned only in the constructor, so every constant's values are fixed once
     * the enum class is initialised and can be read directly without accessors.
     */
    public final String title;
    /**
     * Every entry in the table passes "chakra" here.
     */
    public final String power;
    public final String prerequisite;
    /**
     * Upper-case category strings such as "BOLT", "FIELD" or "BIND". Kind and effect are plain
     * strings rather than enums, so the compiler does not catch a misspelt value.
     */
    public final String kind;
    /**
     * Many entries pass the string "NONE" here; it is an ordinary value, never null, so readers
     * compare it as text.
     */
    public final String effect;
    public final String shape;
    /**
     * Across the table, cost runs from 0 on PRESSURE_POINTS_HARM_DEATH to 182 on SPIDER_WEB_AREA,
     * and cooldown runs from 210 on the two CLEANSE entries to 400 on PRESSURE_POINTS_HARM_DEATH.
     */
    public final int cost;
    public final int cooldown;
    public final int range;
    public final int damage;
    public final int duration;
    /**
     * Is 1 for most entries; values above 1 appear only on BOLT, COMBO and HOMING kinds, for
     * example 10 on TEN_FINGER_BULLETS and THOUSAND_BEE_STINGS.
     */
    public final int count;
    /**
     * Is 0 on most entries; the nonzero values run from 2 to 8, apart from 24 on SPIDER_WEB_AREA.
     */
    public final int radius;

    /**
     * Assigns the fields in a different order from its parameters, but each one by name, so the
     * assignment order has no effect; only the parameter order matters to the entries above.
     */
    HundredJutsu(String title, String power, String prerequisite, String kind, String effect, String shape, int cost,
                 int cooldown, int range, int damage, int duration, int count, int radius) {
        this.title = title;
        this.power = power;
        this.prerequisite = prerequisite;
        this.cost = cost;
        this.cooldown = cooldown;
        this.range = range;
        this.kind = kind;
        this.effect = effect;
        this.shape = shape;
        this.damage = damage;
        this.duration = duration;
        this.count = count;
        this.radius = radius;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
