/*
 * Lists three sealing techniques, each pairing an ability id and a ready-flag id with a health
 * threshold (0.1 to 0.4), a chakra cost, a cooldown and whether it is the iron-armour variant; the
 * constructor only stores them.
 */
package com.galdetra;

enum BeastSealingTechnique {
    EIGHT_TRIGRAMS("eight_trigrams_sealing_style", "galdetra:eight_trigrams_ready", 0.2F, 200, 600, false),
    IRON_ARMOUR("iron_armour_seal", "galdetra:iron_armour_ready", 0.1F, 200, 600, true),
    NAMIKAZE_ZERO("namikaze_zero_style_sealing", "galdetra:namikaze_zero_style_ready", 0.4F, 400, 600, false);

    final String ability;
    final String ready;
    final float healthThreshold;
    final int chakraCost;
    final int cooldown;
    final boolean ironArmour;

    BeastSealingTechnique(String ability, String ready, float healthThreshold, int chakraCost, int cooldown, boolean ironArmour) {
        this.ability = ability;
        this.ready = ready;
        this.healthThreshold = healthThreshold;
        this.chakraCost = chakraCost;
        this.cooldown = cooldown;
        this.ironArmour = ironArmour;
    }
}
