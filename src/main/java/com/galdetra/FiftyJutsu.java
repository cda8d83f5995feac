/*
 * Declares a fixed table of techniques, each with a display title, a power id, a prerequisite id,
 * and integer cost, cooldown and range values. Each constant is built once through the
 * constructor, and id() derives a lowercase identifier from the constant name. Because id()
 * ignores the title, a title can change freely, while renaming a constant changes its id. Most
 * entries, 35 of 57, use the power id chakra.
 */
package com.galdetra;

import java.util.Locale;

public enum FiftyJutsu {
    /**
     * Declaration order sets ordinal() and the order of values(), so inserting or reordering
     * constants changes both.
     */
    GOLD_DUST_FUNERAL("Jiton: Gold Dust Imperial Funeral", "chakra", "magnet_release", 170, 320, 18),
    SAND_DRIZZLE("Sand Drizzle", "chakra", "chakra_control", 85, 160, 24),
    QUICKSAND_WATERFALL("Quicksand Waterfall Flow", "chakra", "chakra_control", 150, 300, 18),
    SAND_BULLET("Sand Bullet", "chakra", "chakra_control", 70, 140, 28),
    SHIELD_OF_SAND("Shield of Sand", "chakra", "chakra_control", 120, 280, 0),
    THIRD_EYE("Third Eye", "chakra", "chakra_control", 60, 200, 24),
    SCORCHING_STREAM_ROCK("Yoton: Scorching Stream Rock Technique", "chakra", "lava_release", 130, 240, 24),
    LAVA_CHAKRA_MODE("Yoton Chakra Mode", "chakra", "lava_release", 150, 360, 0),
    LAVA_RASENSHURIKEN("Yoton: Rasenshuriken", "chakra", "lava_release", 240, 420, 30),
    ERUPTING_PROPULSION_FIST("Futton: Erupting Propulsion Fist", "chakra", "boil_release", 110, 220, 4),
    TEN_THOUSAND_ICE_PETALS("Hyoton: Ten Thousand Ice Petals", "chakra", "ice_release", 115, 220, 22),
    ICE_CRYSTAL_WALL("Hyoton: Crystal Wall", "chakra", "ice_release", 100, 220, 0),
    FROZEN_CAPTURING_FIELD("Hyoton: Frozen Capturing Field", "chakra", "ice_release", 110, 260, 16),
    SHADOW_GATHERING("Shadow Gathering Technique", "chakra", "yin_release", 65, 160, 12),
    SHADOW_IMITATION_SHURIKEN("Shadow Imitation Shuriken Technique", "chakra", "yin_release", 100, 220, 22),
    TEMPLE_OF_NIRVANA("Temple of Nirvana Technique", "chakra", "yin_release", 140, 320, 0),
    BODY_PATHWAY_DERANGEMENT("Raiton: Body Pathway Derangement", "chakra", "yang_release", 95, 240, 4),
    DELICATE_ILLNESS_EXTRACTION("Iryo Ninjutsu: Delicate Illness Extraction Technique", "chakra", "yang_release", 90, 220, 5),
    HOTEI_TECHNIQUE("Mokuton: Hotei Technique", "chakra", "wood_release", 160, 320, 16),
    SILENT_STRANGLE("Mokuton: Silent Strangle Jutsu", "chakra", "wood_release", 120, 280, 16),
    FLOWERING_TREES("Mokuton: Advent of a World of Flowering Trees", "chakra", "wood_release", 190, 380, 20),
    WOOD_EXPULSION("Mokuton: Wood Expulsion Jutsu", "chakra", "wood_release", 140, 300, 0),
    GREAT_EXPLODING_WATER_WAVE("Suiton: Great Exploding Water Colliding Wave", "chakra", "water_release", 170, 320, 0),
    HALO_HURRICANE_ARROW("Shakuton: Halo Hurricane Jet Black Arrow Style Zero", "chakra", "scorch_release", 240, 440, 32),
    PURPLE_ELECTRICITY("Raiton: Purple Electricity", "chakra", "lightning_release", 120, 220, 20),
    CHIDORI_KATANA("Raiton: Sword of Kusanagi: Chidori Katana", "chakra", "chidori", 100, 240, 0),
    GREAT_FLAME_FLOWER("Katon: Great Flame Flower", "chakra", "fire_release", 150, 280, 24),
    THOUSAND_WATER_NEEDLES("Suiton: Thousand Flying Water Needles of Death", "chakra", "water_release", 100, 200, 20),
    WATER_MIRROR("Suiton: Water Mirror Technique", "chakra", "water_release", 120, 300, 0),
    STARCH_SYRUP_FIELD("Suiton: Starch Syrup Capturing Field", "chakra", "water_release", 90, 220, 18),
    LIGHT_WEIGHT_ROCK("Doton: Light-Weight Rock Technique", "chakra", "earth_release", 70, 240, 0),
    SUPER_ADDED_WEIGHT("Doton: Super Added-Weight Rock Technique", "chakra", "earth_release", 140, 280, 12),
    WIND_CAST_NET("Futon: Cast Net", "chakra", "wind_release", 100, 220, 18),
    RASENGAN_BARRAGE("Spiralling Serial Spheres", "chakra", "rasengan", 110, 200, 4),
    /**
     * These four entries use the power id nine_tails_jinchuriki; the entry after them goes back to
     * chakra.
     */
    SPIRALLING_STRIFE_SPHERES("Spiralling Strife Spheres", "nine_tails_jinchuriki", "kurama_chakra_mode", 160, 280, 0),
    SPIRALLING_ABSORPTION_SPHERE("Spiralling Absorption Sphere", "nine_tails_jinchuriki", "kurama_chakra_mode", 180, 320, 0),
    MINI_RASENSHURIKEN("Futon: Mini-Rasenshuriken", "nine_tails_jinchuriki", "kurama_chakra_mode", 90, 160, 28),
    BEAST_BALL_RASENSHURIKEN("Futon: Tailed Beast Ball Rasenshuriken", "nine_tails_jinchuriki", "tailed_beast_bomb", 260, 460, 36),
    BIG_BALL_RASENSHURIKEN("Futon: Big Ball Rasenshuriken", "chakra", "rasenshuriken", 200, 340, 32),
    /**
     * power and prerequisite may be the same id, as with byakugan here.
     */
    THIRTY_TWO_PALMS("Eight Trigrams Thirty-Two Palms", "byakugan", "byakugan", 80, 180, 4),
    PROTECTING_SIXTY_FOUR_PALMS("Protecting Eight Trigrams Sixty-Four Palms", "byakugan", "sixty_four_palms", 140, 300, 0),
    WATER_NEEDLE("Suiton: Water Needle", "byakugan", "byakugan", 85, 180, 20),
    ASURA_ATTACK("Asura Attack", "rinnegan", "rinnegan", 170, 300, 28),
    FLAMING_ARROW_ARM("Flaming Arrow of Amazing Ability", "rinnegan", "rinnegan", 110, 220, 24),
    /**
     * Highest range in the table, 40, together with a cost of 350.
     */
    INDRAS_ARROW("Raiton: Indra's Arrow", "sasuke_rinnegan", "sasuke_rinnegan", 350, 700, 40),
    KAMUI_LIGHTNING_CUTTER("Raiton: Kamui Lightning Cutter", "obito_mangekyo_sharingan", "mangekyo_sharingan", 160, 320, 5),
    YASAKA_MAGATAMA("Yasaka Magatama", "itachi_mangekyo_sharingan", "susanoo_rib_cage", 160, 280, 28),
    IZANAGI("Iryo Ninjutsu: Izanagi", "sharingan", "three_tomoe_sharingan", 220, 900, 0),
    /**
     * GEDO_MAZO and TEN_TAILS_REVIVAL share the largest cooldown, 2400, and TEN_TAILS_REVIVAL also
     * has the largest cost, 500.
     */
    GEDO_MAZO("Summoning: Demonic Statue of the Outer Path", "rinnegan", "rinnegan", 400, 2400, 0),
    PHANTOM_DRAGONS_NINE_CONSUMING_SEALS("Phantom Dragons Nine Consuming Seals", "rinnegan", "rinnegan", 300, 1200, 16),
    TEN_TAILS_REVIVAL("Ten-Tails Revival", "rinnegan", "rinnegan", 500, 2400, 0),
    ANIMAL_PATH_PANDA("Animal Path: Panda", "rinnegan", "rinnegan", 160, 400, 0),
    ANIMAL_PATH_OX("Animal Path: Ox", "rinnegan", "rinnegan", 180, 400, 0),
    ANIMAL_PATH_BIRD("Animal Path: Bird", "rinnegan", "rinnegan", 200, 500, 0),
    ANIMAL_PATH_CHAMELEON("Animal Path: Chameleon", "rinnegan", "rinnegan", 160, 500, 0),
    ANIMAL_PATH_DOG("Animal Path: Dog", "rinnegan", "rinnegan", 200, 600, 0),
    /**
     * The title contains a non-ASCII character, so code that shows title must handle text beyond
     * ASCII; the id is still geo_dragon.
     */
    GEO_DRAGON("Kage Sōsei", "geo_mangekyo_sharingan", "mangekyo_sharingan", 200, 600, 0);

    /**
     * title is display text only and plays no part in id().
     */
    public final String title;
    public final String power;
    public final String prerequisite;
    public final int cost;
    public final int cooldown;
    /**
     * range 0 appears on many entries, such as SHIELD_OF_SAND and IZANAGI, and the enum stores it
     * like any other value.
     */
    public final int range;

    /**
     * Values are stored exactly as given, with no range checks.
     */
    FiftyJutsu(String title, String power, String prerequisite, int cost, int cooldown, int range) {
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
