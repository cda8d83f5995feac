/*
 * Gives the chakra a player pays for a jutsu id: each listed id returns the fixed value in the
 * switch, and any other id falls through to the authored cost passed in.
 */
package com.galdetra;

/** Player chakra costs for listed jutsus; any other id keeps its authored cost. */
final class JutsuChakraCosts {
    private JutsuChakraCosts() {}
    /**
     * For example, playerBase("fireball_jutsu", 500) returns 75 whatever the authored value is,
     * while an unlisted id with 500 returns 500.
     */
    static int playerBase(String id, int authored) { return switch (id) {
        case "fireball_jutsu" -> 75; case "lightning_dragon_bullet" -> 400;
        case "majestic_destroyer_flame" -> 900; case "super_mini_beast_ball" -> 1200;
        case "multi_shadow_clone_jutsu","rasenshuriken" -> 1500;
        case "boil_rasenshuriken","wood_rasenshuriken","swift_rasenshuriken","dark_rasenshuriken" -> 2500;
        case "kirin","ice_rasenshuriken","scorch_rasenshuriken","crystal_rasenshuriken", "steel_rasenshuriken" -> 3000;
        case "storm_rasenshuriken","explosion_rasenshuriken" -> 3500;
        case "lava_rasenshuriken","dragon_blaze_rasenshuriken" -> 4000;
        case "deep_forest_emergence","magnet_rasenshuriken", "mud_rasenshuriken" -> 2000;
        case "big_ball_rasenshuriken" -> 3000; case "beast_ball_rasenshuriken" -> 5000;
        case "chibaku_tensei" -> 6000; case "golden_wheel_reincarnation_explosion" -> 8000;
        case "indras_arrow" -> 10000; case "manifest_god_tree" -> 12000;
        case "expansive_truth_seeking_ball" -> 18000;
        // These two ids read their cost from the ExpandedJutsu constants, so a change there also
        // changes the player cost.
        case "sand_clone" -> ExpandedJutsu.SAND_CLONE.cost;
        case "typhoon_rasenshuriken" -> 3500;
        case "dust_rasenshuriken" -> 8000;
        case "desert_suspension" -> ExpandedJutsu.DESERT_SUSPENSION.cost;
        case "silver_wheel_reincarnation_explosion" -> 5000;
        default -> authored;
    }; }
}
