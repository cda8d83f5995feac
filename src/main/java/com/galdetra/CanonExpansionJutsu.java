/*
 * Defines a fixed catalog of techniques, each a constant carrying a display title, two string keys
 * and three integer stats set once in the constructor and exposed as public final fields. Callers
 * read the fields directly. id() derives a lowercase string key from the constant name, so the key
 * depends on the Java identifier, not on the title.
 */
package com.galdetra;

import java.util.Locale;

/**
 * The order of the constants fixes values() and ordinal(), so inserting or moving an entry shifts
 * the ordinal of every entry after it.
 */
public enum CanonExpansionJutsu {
    /**
     * Arguments map in order to title, power, prerequisite, cost, cooldown and range. Here cost is
     * 90, cooldown is 160 and range is 22.
     */
    IRON_SAND_DRIZZLE("Jiton: Iron Sand Drizzle", "chakra", "magnet_release", 90, 160, 22),
    IRON_SAND_GATHERING_ASSAULT("Jiton: Iron Sand Gathering Assault", "chakra", "magnet_release", 140, 260, 24),
    IRON_SAND_WORLD_METHOD("Jiton: Iron Sand World Method", "chakra", "magnet_release", 180, 360, 18),
    /**
     * Range is 0 for this and several other entries. No entry is negative, and the largest value
     * is 32, on STORM_LIGHT_FANG.
     */
    GOLD_DUST_PROTECTIVE_WALL("Jiton: Air Gold Dust Protective Wall", "chakra", "magnet_release", 110, 240, 0),
    MAGNET_RASENGAN("Jiton: Rasengan", "chakra", "magnet_release", 160, 280, 4),
    MELTING_APPARITION("Yoton: Melting Apparition Technique", "chakra", "lava_release", 130, 240, 14),
    QUICKLIME_CONGEALING("Yoton: Quicklime Congealing Technique", "chakra", "lava_release", 110, 240, 18),
    RUBBER_WALL("Yoton: Rubber Wall", "chakra", "lava_release", 120, 260, 0),
    FLOWER_FRUIT_MOUNTAIN("Yoton: Flower-Fruit Mountain", "chakra", "lava_release", 220, 400, 0),
    SKILLED_MIST("Futton: Skilled Mist Technique", "chakra", "boil_release", 150, 320, 0),
    UNRIVALLED_STRENGTH("Futton: Unrivalled Strength", "chakra", "boil_release", 140, 360, 0),
    STORM_LIGHT_FANG("Sage Art: Ranton Light Fang", "chakra", "storm_release", 180, 300, 32),
    EXTREMELY_STEAMING_MURDER("Shakuton: Extremely Steaming Murder", "chakra", "scorch_release", 160, 300, 0),
    C2_DRAGON("Bakuton: C2", "chakra", "explosion_release", 160, 320, 26),
    C3("Bakuton: C3", "chakra", "explosion_release", 240, 500, 24),
    C4_KARURA("Bakuton: C4 Karura", "chakra", "explosion_release", 220, 480, 0),
    ICE_ROCK_DOME("Hyoton: Ice Rock Dome of Magnificent Nothingness", "chakra", "ice_release", 120, 260, 0),
    ICE_SWORD("Hyoton: Ice Sword Technique", "chakra", "ice_release", 75, 160, 20),
    ICE_BREAKING_FIST("Hyoton: Ice-Breaking Fist", "chakra", "ice_release", 90, 220, 0),
    SHADOW_IMITATION("Shadow Imitation Technique", "chakra", "yin_release", 100, 260, 16),
    BRINGER_OF_DARKNESS("Bringer-of-Darkness Technique", "chakra", "yin_release", 120, 280, 20),
    HUNDRED_HEALINGS("Iryo Ninjutsu: Ninja Art Creation Rebirth — Strength of a Hundred Technique", "chakra", "yang_release", 180, 500, 0),
    /**
     * The power string groups entries: plain "chakra" for the elemental entries, and keys such as
     * "nine_tails_jinchuriki" or "byakugan" for the rest. For these entries the prerequisite is a
     * separate, narrower key.
     */
    KURAMA_CHAKRA_ARMS("Tailed Beast Chakra Arms", "nine_tails_jinchuriki", "kurama_chakra_mode", 100, 180, 14),
    KURAMA_CHAKRA_TRANSFER("Chakra Transfer Technique", "nine_tails_jinchuriki", "kurama_chakra_mode", 140, 260, 10),
    /**
     * Prerequisite and power can be the same string, as here and for every rinnegan entry.
     */
    NEGATIVE_EMOTIONS_SENSING("Negative Emotions Sensing", "nine_tails_jinchuriki", "nine_tails_jinchuriki", 60, 240, 0),
    TAILED_BEAST_SHOCKWAVE("Tailed Beast Shockwave", "nine_tails_jinchuriki", "kurama_chakra_mode", 120, 220, 0),
    SUPER_MINI_BEAST_BALL("Super Mini-Tailed Beast Ball", "nine_tails_jinchuriki", "kurama_chakra_mode", 160, 240, 28),
    PLANETARY_RASENGAN("Planetary Rasengan", "nine_tails_jinchuriki", "kurama_chakra_mode", 160, 280, 4),
    TWIN_LION_FISTS("Gentle Step Twin Lion Fists", "byakugan", "byakugan", 120, 280, 0),
    VACUUM_WALL_PALM("Eight Trigrams Vacuum Wall Palm", "byakugan", "air_palm", 110, 200, 14),
    MOUNTAIN_CRUSHER("Eight Trigrams Mountain Crusher", "byakugan", "air_palm", 120, 240, 4),
    ONE_HUNDRED_TWENTY_EIGHT_PALMS("Eight Trigrams One Hundred Twenty-Eight Palms", "byakugan", "sixty_four_palms", 180, 360, 4),
    ASURA_MISSILES("Flaming Arrow Missiles", "rinnegan", "rinnegan", 140, 240, 28),
    BLACK_RECEIVERS("Black Receiver", "rinnegan", "rinnegan", 90, 180, 24),
    OUTER_PATH_CHAINS("Demonic Statue Chains", "rinnegan", "rinnegan", 160, 320, 20),
    HUMAN_PATH("Human Path", "rinnegan", "rinnegan", 180, 400, 4),
    SHACKLING_STAKES("Demonic Illusion: Shackling Stakes Technique", "sharingan", "three_tomoe_sharingan", 100, 240, 16),
    MIRROR_HEAVEN_EARTH("Demonic Illusion: Mirror Heaven and Earth Change", "sharingan", "three_tomoe_sharingan", 90, 240, 16),
    /**
     * Izanami has the largest cooldown in the catalog, 800. The smallest cooldown, 160, is shared
     * by several entries.
     */
    IZANAMI("Izanami", "itachi_mangekyo_sharingan", "mangekyo_sharingan", 220, 800, 12),
    DRAGON_WINGBEAT("Ryuton: Dragon Wingbeat", "ender_dragon_jinchuriki", "ender_dragon_jinchuriki", 90, 200, 0),
    DRAGON_BREATH_STREAM("Ryuton: Dragon Breath Stream", "ender_dragon_jinchuriki", "dragon_blaze_release", 140, 300, 0),
    DRAGON_SCALE_GUARD("Ryuton: Dragon Scale Guard", "ender_dragon_jinchuriki", "ender_dragon_jinchuriki", 120, 320, 0),
    ENDER_RIFT_STEP("Jean: Ender Rift Step", "ender_dragon_jinchuriki", "ender_dragon_jinchuriki", 80, 180, 16);

    /**
     * Human-readable label. Unlike id(), it may contain spaces, colons and dashes.
     */
    public final String title;
    public final String power;
    /**
     * A plain string compared by nothing in this enum. The enum itself does not check that the
     * value matches any other key.
     */
    public final String prerequisite;
    /**
     * Across all entries, cost runs from 60 (NEGATIVE_EMOTIONS_SENSING) to 240 (C3).
     */
    public final int cost;
    public final int cooldown;
    public final int range;

    /**
     * Enum constructors are implicitly private, so these six values are fixed for each constant
     * and cannot be changed at runtime.
     */
    CanonExpansionJutsu(String title, String power, String prerequisite, int cost, int cooldown, int range) {
        this.title = title;
        this.power = power;
        this.prerequisite = prerequisite;
        this.cost = cost;
        this.cooldown = cooldown;
        this.range = range;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
