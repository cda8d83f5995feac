/*
 * Lists the careers a shinobi NPC can have. Each career turns its technique ids into a fixed list
 * of "chakra" lessons. fromId reads back the lowercase ids, falling back to GENERALIST, and
 * translationKey builds the name key from the same id. supportsSealing lets only a FUINJUTSU
 * shinobi use the four sealing techniques.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Shinobi NPC careers, each with its own jutsu arsenal. */
public enum ShinobiSpecialization {
    GENERALIST, TAIJUTSU("leaf_whirlwind", "leaf_rising_wind", "dynamic_entry", "shadow_dancing_leaf", "lion_combo", "leaf_great_whirlwind"),
    NINJUTSU("fire_dragon_bullet", "water_dragon_bullet", "vacuum_wave", "earth_dragon_bullet", "lightning_false_darkness", "lightning_beast"),
    FUINJUTSU("five_elements_seal", "five_seal_barrier", "four_violet_flames", "contract_seal", "dynamic_entry", "water_clone"),
    MEDICAL("mystical_palm", "chakra_scalpel", "delicate_illness_extraction", "hundred_healings", "body_pathway_derangement", "ground_pound");
    private final List<NpcTraining.Lesson> arsenal;
    /**
     * Called with no techniques for GENERALIST, so its arsenal is empty.
     */
    ShinobiSpecialization(String... techniques) { this.arsenal = Arrays.stream(techniques).map(t -> new NpcTraining.Lesson("chakra", t)).toList(); }
    public String id() { return name().toLowerCase(Locale.ROOT); }
    /**
     * Any unknown id, including null, returns GENERALIST.
     */
    public static ShinobiSpecialization fromId(String id) { for (ShinobiSpecialization value : values()) if (value.id().equals(id)) return value; return GENERALIST; }
    List<NpcTraining.Lesson> arsenal() { return arsenal; }
    /**
     * MEDICAL gives "entity.galdetra.shinobi_medical_specialist", GENERALIST just
     * "entity.galdetra.shinobi".
     */
    public String translationKey() { return "entity.galdetra.shinobi" + (this == GENERALIST ? "" : "_" + id() + "_specialist"); }
    /**
     * True only when the caster is a ShinobiEntity specialised in FUINJUTSU and the id is one of
     * the four sealing techniques.
     */
    static boolean supportsSealing(net.minecraft.world.entity.LivingEntity caster, String id) {
        return caster instanceof ShinobiEntity shinobi && shinobi.specialization() == FUINJUTSU
                && switch (id) { case "five_elements_seal", "five_seal_barrier", "four_violet_flames", "contract_seal" -> true; default -> false; };
    }
}
