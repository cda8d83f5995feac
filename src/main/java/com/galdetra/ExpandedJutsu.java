/*
 * Defines a fixed catalogue of techniques, each built from a display title, a prerequisite key
 * string, a cost and a cooldown, in that argument order. ExpandedJutsuProjectile stores a
 * technique by its ordinal in synced data and in saved NBT. Inserting, removing or reordering
 * constants therefore changes which technique an existing projectile resolves to. id() supplies
 * the lowercase key that the projectile passes to JutsuMastery.
 */
package com.galdetra;

import java.util.Locale;

public enum ExpandedJutsu {
    HIDING_IN_ASH("Katon: Hiding in Ash and Dust", "fire_release", 100, 240),
    DRAGON_FLAME_SONG("Katon: Dragon Flame Release Song", "fire_release", 150, 240),
    PHOENIX_NAIL_CRIMSON("Katon: Phoenix Sage Flower Nail Crimson", "fire_release", 80, 140),
    WATER_CLONE("Suiton: Water Clone Technique", "water_release", 70, 200),
    WATER_FORMATION_PILLAR("Suiton: Water Formation Pillar", "water_release", 100, 240),
    WATER_TRUMPET("Suiton: Water Trumpet", "water_release", 70, 140),
    WATER_COLLIDING_WAVE("Suiton: Water Colliding Wave", "water_release", 130, 240),
    WATER_GUN("Suiton: Water Gun Technique", "water_release", 45, 80),
    HIDING_IN_WATER("Suiton: Hiding in Water", "water_release", 40, 160),
    FIVE_FEEDING_SHARKS("Suiton: Five Feeding Sharks", "water_release", 140, 280),
    GREAT_SHARK_BULLET("Suiton: Great Shark Bullet", "water_release", 180, 320),
    HEAVENLY_WEEPING("Suiton: Heavenly Weeping", "water_release", 55, 100),
    GALE_PALM("Futon: Gale Palm", "wind_release", 40, 100),
    WIND_CUTTER("Futon: Wind Cutter", "wind_release", 75, 140),
    VACUUM_SPHERE("Futon: Vacuum Sphere", "wind_release", 65, 120),
    VACUUM_WAVE("Futon: Vacuum Wave", "wind_release", 90, 160),
    DUST_CLOUD("Futon: Dust Cloud", "wind_release", 90, 180),
    ADDED_WEIGHT_ROCK("Doton: Added-Weight Rock Technique", "earth_release", 80, 200),
    EARTH_MAUSOLEUM_DUMPLING("Doton: Earth Mausoleum Dumpling", "earth_release", 120, 240),
    DROPPING_LID("Doton: Dropping Lid", "earth_release", 120, 280),
    EARTH_SANDWICH("Doton: Sandwich Technique", "earth_release", 130, 280),
    MOVING_EARTH_CORE("Doton: Moving Earth Core", "earth_release", 90, 240),
    LIGHTNING_TRANSMISSION("Raiton: Lightning Transmission", "lightning_release", 130, 240),
    LIGHTNING_BEAST("Raiton: Lightning Beast Tracking Fang", "lightning_release", 100, 180),
    BLACK_PANTHER("Raiton: Black Panther", "lightning_release", 130, 240),
    WAVE_OF_INSPIRATION("Raiton: Wave of Inspiration", "lightning_release", 110, 200),
    LIGHTNING_CHAKRA_MODE("Raiton Chakra Mode", "lightning_release", 140, 360),
    WOOD_LOCKING_WALL("Mokuton: Wood Locking Wall", "wood_release", 100, 280),
    FOUR_PILLAR_PRISON("Mokuton: Four-Pillar Prison", "wood_release", 120, 300),
    FOUR_PILLAR_HOUSE("Mokuton: Four-Pillar House", "wood_release", 150, 500),
    WOOD_CUTTING("Mokuton: Cutting Technique", "wood_release", 90, 160),
    PAPER_CHAKRAM("Paper Chakram", "chakra_control", 90, 180),
    PAPER_CLONE("Paper Clone", "chakra_control", 75, 200),
    CLAY_CLONE("Bakuton: Clay Clone", "explosion_release", 100, 240),
    EXPLOSIVE_LANDMINES("Bakuton: Explosive Landmines", "explosion_release", 120, 300),
    CHAKRA_SCALPEL("Chakra Scalpel", "chakra_control", 65, 200),
    MYSTICAL_PALM("Iryo Ninjutsu: Mystical Palm Technique", "chakra_control", 70, 200),
    SHADOW_SEWING("Shadow Sewing Technique", "yin_release", 100, 200),
    SHADOW_NECK_BINDING("Shadow-Neck Binding Technique", "yin_release", 90, 240),
    INSECT_SPHERE("Secret Technique: Insect Sphere", "chakra_control", 100, 240),
    HIDDEN_SHADOW_SNAKE_HANDS("Hidden Shadow Snake Hands", "chakra_control", 80, 160),
    SNAKE_AUTHORITY_SPELL("Snake Authority Spell", "chakra_control", 100, 240),
    SUMMONING_RASHOMON("Summoning: Rashomon", "chakra_control", 160, 400),
    SUMMONING_SNAKE("Summoning: Snake", "chakra_control", 180, 600),
    SUMMONING_GIANT_SNAKE("Summoning: Giant Snake", "chakra_control", 350, 900),
    SUMMONING_AODA("Summoning: Aoda", "chakra_control", 350, 900),
    SUMMONING_TOAD("Summoning: Toad", "chakra_control", 200, 600),
    SUMMONING_GIANT_TOAD("Summoning: Giant Toad", "chakra_control", 400, 900),
    SUMMONING_SLUG("Summoning: Katsuyu (Small)", "chakra_control", 200, 600),
    SUMMONING_GIANT_SLUG("Summoning: Katsuyu (Giant)", "chakra_control", 400, 900),
    SAND_CLONE("Sand Clone", "chakra_control", 60, 200),
    /**
     * Last of 52 constants, so ordinals run from 0 (HIDING_IN_ASH) to 51 (this one).
     */
    DESERT_SUSPENSION("Desert Suspension", "chakra_control", 55, 160);

    /**
     * Display name only; id() derives its key from the constant name, not from this title.
     */
    public final String title;
    /**
     * Element key such as fire_release or water_release, shared by many constants;
     * ExpandedJutsuProjectile compares it to water_release by exact string equality, so spelling
     * and case matter.
     */
    public final String prerequisite;
    /**
     * Every constant gives a positive value, from 40 (HIDING_IN_WATER, GALE_PALM) up to 400
     * (SUMMONING_GIANT_TOAD, SUMMONING_GIANT_SLUG).
     */
    public final int cost;
    /**
     * Values span 80 (WATER_GUN) to 900 (the giant snake, toad and slug summons and Aoda), and
     * each constant's cooldown is larger than its cost.
     */
    public final int cooldown;

    ExpandedJutsu(String title, String prerequisite, int cost, int cooldown) {
        this.title = title;
        this.prerequisite = prerequisite;
        this.cost = cost;
        this.cooldown = cooldown;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
