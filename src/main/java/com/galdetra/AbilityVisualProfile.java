/*
 * Maps a power id and an ability id to a visual profile: a family tag, two colors, a variant in
 * 0..255, a style and a persistent flag. The profiles come from read-only tables built once in the
 * static initializer. define expands each space-separated id list into "power/ability" keys, first
 * for CATALOG and then for BOSS_CASTS, and INHERITED is derived from CATALOG by dropping the power
 * prefix and keeping the first profile seen for each ability. forAbility normalizes both ids, then
 * tries the direct catalog key, the boss table, the power named before '#' in the ability id, the
 * shared per-ability row, a fixed body_flicker case and a fixed default, so it never returns null.
 * The remaining static predicates answer coverage, inheritance, layering and dojutsu questions
 * from the same tables and the same two normalizers.
 */
package com.galdetra;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Immutable value returned by forAbility. family and style are enum tags, color and accent are
 * ints written as six-digit hex literals throughout these tables, and every profile created here
 * gets a variant of floorMod(key hash, 256), so it lies in 0..255. Record equality compares all
 * six components, so two profiles with identical colors from different keys compare unequal when
 * their variants differ. The instances stored in the maps are shared by every caller whose lookup
 * hits the same key.
 */
public record AbilityVisualProfile(
        Family family,
        int color,
        int accent,
        int variant,
        Style style,
        boolean persistent
) {
    /**
     * Group tag each table row picks. forAbility's fallback uses CHAKRA and its body_flicker case
     * uses SWIFT. A family does not fix the colors: the same constant appears with different color
     * pairs across rows, such as YANG with two different pairs inside the chakra group, so colors
     * always come from the row and never from the enum.
     */
    public enum Family {
        CHAKRA,
        FIRE,
        WATER,
        WIND,
        EARTH,
        LIGHTNING,
        WOOD,
        ICE,
        LAVA,
        MAGNET,
        CRYSTAL,
        EXPLOSION,
        SCORCH,
        BOIL,
        STORM,
        YIN,
        YANG,
        YIN_YANG,
        TAIJUTSU,
        BYAKUGAN,
        SHARINGAN,
        SUSANOO,
        KAMUI,
        GRAVITY,
        SEAL,
        SUMMON,
        INSECT,
        BONE,
        INK,
        PAPER,
        SAND,
        SHADOW,
        POISON,
        STEEL,
        DUST,
        DARK,
        SWIFT,
        DRAGON,
        BEAST
    }

    /**
     * Shape tag chosen independently of Family, so any pairing occurs, such as Family.SUMMON with
     * Style.FIELD in green_rinnegan. Style.SUMMON and Family.SUMMON are unrelated constants of
     * different types. define takes one style per call, so a power whose abilities span several
     * styles needs one call per style even when every other argument matches. UTILITY is the style
     * of the final fallback in forAbility.
     */
    public enum Style {
        PROJECTILE,
        BEAM,
        WAVE,
        FIELD,
        GUARD,
        MOVEMENT,
        WEAPON,
        SUMMON,
        TRANSFORM,
        SENSE,
        UTILITY
    }

    /**
     * Primary table keyed "power/ability", in define order, wrapped read-only once filled.
     * forAbility reads it twice, for the direct key and for the '#' source power. covered, keys
     * and catalogSize read it too, and INHERITED is derived from it alone.
     */
    private static final Map<String, AbilityVisualProfile> CATALOG;
    /**
     * Second table, filled after INHERITED is built, where every key begins with boss_combat. Only
     * forAbility and covered consult it. Its entries are not counted by catalogSize, not listed by
     * keys and never become INHERITED fallbacks.
     */
    private static final Map<String, AbilityVisualProfile> BOSS_CASTS;
    /**
     * Fallback table keyed by bare ability id without a power. For an id listed under several
     * powers it holds the profile of whichever row came first in define order, and forAbility uses
     * it only after both keyed tables and the '#' source lookup have missed.
     */
    private static final Map<String, AbilityVisualProfile> INHERITED;

    static {
        // Working map for the catalog. LinkedHashMap keeps insertion order, which matters twice:
        // keys() iterates in that order, and the INHERITED pass below keeps the first profile it
        // meets for each ability id. The calls below run grouped by power in alphabetical order of
        // power name, so for an id listed under several powers the alphabetically first of those
        // powers supplies the shared profile.
        Map<String, AbilityVisualProfile> values = new LinkedHashMap<>();
        // Each call turns into one key per id; this one yields adult_sasuke_chakra/onyx_chidori.
        // Because adult_sasuke_chakra sorts first, this row is also what INHERITED holds for
        // onyx_chidori, ahead of the chakra and sasuke_chakra rows that pass the same family,
        // colors, style and flag. Only the variant differs among those three, since each is hashed
        // from its own key.
        define(values, "adult_sasuke_chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, true,
                "onyx_chidori");
        // The first amaterasu row in define order, so INHERITED maps amaterasu to this persistent
        // SHARINGAN FIELD profile. The boss_combat amaterasu row passes the same colors but false
        // for persistent. It lives in BOSS_CASTS and never reaches INHERITED.
        define(values, "adult_sasuke_chakra", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, true,
                "amaterasu");
        // Five consecutive ale_mangekyo_sharingan calls repeat EARTH with one color pair and
        // differ only in style, because a single call carries a single style. When two ids share a
        // string, as in the FIELD row after this one, the space split turns them into two keys,
        // kokuyo_spikes and kokuyo_jigoku, each with its own variant.
        define(values, "ale_mangekyo_sharingan", Family.EARTH, 0x100B18, 0xD1BDE9, Style.TRANSFORM, false,
                "kokuyo");
        define(values, "ale_mangekyo_sharingan", Family.EARTH, 0x100B18, 0xD1BDE9, Style.FIELD, false,
                "kokuyo_spikes kokuyo_jigoku");
        define(values, "ale_mangekyo_sharingan", Family.EARTH, 0x100B18, 0xD1BDE9, Style.GUARD, false,
                "kokuyo_armor");
        define(values, "ale_mangekyo_sharingan", Family.EARTH, 0x100B18, 0xD1BDE9, Style.WEAPON, false,
                "kokuyo_weapons");
        define(values, "ale_mangekyo_sharingan", Family.EARTH, 0x100B18, 0xD1BDE9, Style.WAVE, false,
                "kokuyo_detonation");
        // These four susanoo ids appear here earlier in define order than anywhere else, so
        // INHERITED hands out this row's SUSANOO TRANSFORM colors for them to powers without their
        // own row. Other mangekyo powers below list their own susanoo rows, and the direct lookup,
        // tried before INHERITED, returns those colors instead.
        define(values, "ale_mangekyo_sharingan", Family.SUSANOO, 0x154D2D, 0xFF0000, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        // The first rows for mangekyo_sharingan and, a few rows down, izanami, so this power's
        // SHARINGAN profiles for those two ids become the INHERITED ones. A request for
        // mangekyo_sharingan under an unlisted power therefore gets SHARINGAN SENSE persistent
        // from here, with the variant rehashed from the caller's own key.
        define(values, "artificial_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        // STEEL with Style.WEAPON. Splitting this string gives five keys that are hashed
        // separately, so weapon_mark and weapon_storm share every field except the variant.
        define(values, "artificial_mangekyo_sharingan", Family.STEEL, 0x91A8BE, 0xEAF5FF, Style.WEAPON, false,
                "weapon_mark telekinetic_throw weapon_recall weapon_disarm weapon_storm");
        define(values, "artificial_mangekyo_sharingan", Family.SUSANOO, 0xEE4545, 0xF7ABAB, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        // Every izanami row in the catalog passes this same SHARINGAN pair with UTILITY and false.
        // The per-power rows therefore give the same record that the INHERITED fallback would
        // build for that power's key. What a row adds is that covered reports the pair as covered
        // for non-mixed powers.
        define(values, "artificial_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        // The first yasaka_magatama row, so INHERITED uses this artificial_mangekyo_sharingan
        // SUSANOO PROJECTILE pair. The boss_combat yasaka_magatama row uses a different pair and
        // is resolved only through BOSS_CASTS.
        define(values, "artificial_mangekyo_sharingan", Family.SUSANOO, 0xEE4545, 0xF7ABAB, Style.PROJECTILE, false,
                "yasaka_magatama");
        // baru_mangekyo_sharingan repeats LIGHTNING with one dark-base pair across six calls, one
        // per style. Changing the power's look means editing all six rows, because no row inherits
        // from another.
        define(values, "baru_mangekyo_sharingan", Family.LIGHTNING, 0x08040F, 0x9B46E6, Style.TRANSFORM, false,
                "raimei");
        define(values, "baru_mangekyo_sharingan", Family.LIGHTNING, 0x08040F, 0x9B46E6, Style.BEAM, false,
                "raiden_chain_lightning");
        define(values, "baru_mangekyo_sharingan", Family.LIGHTNING, 0x08040F, 0x9B46E6, Style.FIELD, false,
                "raiden_thunder_binding");
        define(values, "baru_mangekyo_sharingan", Family.LIGHTNING, 0x08040F, 0x9B46E6, Style.GUARD, false,
                "raiden_lightning_armor");
        define(values, "baru_mangekyo_sharingan", Family.LIGHTNING, 0x08040F, 0x9B46E6, Style.PROJECTILE, false,
                "raiden_thunder_spear");
        define(values, "baru_mangekyo_sharingan", Family.LIGHTNING, 0x08040F, 0x9B46E6, Style.WAVE, false,
                "raijin_no_sabaki");
        // baru's susanoo rows carry their own SUSANOO pair. Direct lookups such as
        // baru_mangekyo_sharingan/full_susanoo return these colors, not the INHERITED ones taken
        // from ale_mangekyo_sharingan.
        define(values, "baru_mangekyo_sharingan", Family.SUSANOO, 0xE4C654, 0xAA55FF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "baru_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "baru_mangekyo_sharingan", Family.SUSANOO, 0xE4C654, 0xAA55FF, Style.PROJECTILE, false,
                "yasaka_magatama");
        // Keyed by the power's own name, giving blue_rinnegan/blue_rinnegan. byakugan, rinnegan,
        // tenseigan and several other powers follow the same pattern, and such ids reach INHERITED
        // like any other id.
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.SENSE, true,
                "blue_rinnegan");
        // echo and outer_path_chains are first defined here, so INHERITED gives blue_rinnegan's
        // CHAKRA FIELD pair to any power that lacks its own row for them. rin_mangekyo_sharingan's
        // own echo row is still found directly for that power.
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.FIELD, false,
                "echo outer_path_chains");
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.MOVEMENT, false,
                "self_rewind origami_replacement");
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.SENSE, false,
                "foresight");
        // preta_path_absorption first appears here as CHAKRA GUARD with persistent false. Trace
        // forAbility("unlisted", "preta_path_absorption"): both keyed tables miss, the ability has
        // no '#', and INHERITED returns this row's fields. The caller gets persistent false even
        // though the rinnegan and pain_chakra rows for the same id pass true.
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.GUARD, false,
                "preta_path_absorption");
        // Same family and color as the neighbouring blue_rinnegan rows but a different accent.
        // Accent is set per call and is never derived from color.
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFF6473, Style.PROJECTILE, false,
                "urashiki_fishing_hook amenosubaruboshinomikoto urashiki_stolen_release");
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xD791A5, Style.GUARD, false,
                "urashiki_chakra_barrier");
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xD791A5, Style.FIELD, false,
                "palace_of_the_dragon_king");
        define(values, "blue_rinnegan", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.PROJECTILE, false,
                "black_receivers");
        // gedo_mazo and the other two summon ids are first listed here, so INHERITED carries
        // blue_rinnegan's color for them. The golden, green, red, urashiki and rinnegan rows later
        // repeat these ids with their own colors for direct lookups.
        define(values, "blue_rinnegan", Family.SUMMON, 0x268BFF, 0xFFFFFF, Style.SUMMON, false,
                "gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival");
        // Two byakugan rows share family, colors and Style.SENSE but differ in persistent: true
        // here and false for storage_read. They must be separate calls because persistent, like
        // style, is fixed per call. The GUARD rows split the same way.
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.SENSE, true,
                "byakugan byakugan_allview");
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.GUARD, true,
                "eight_trigrams_rotation");
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.GUARD, false,
                "gentle_fist_body_blow vacuum_wall_palm protecting_sixty_four_palms");
        // Five WAVE ids in one string. Ids grouped in a call need only share all six arguments.
        // Moving one id to another style means cutting it from this string and adding a new call.
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.WAVE, false,
                "air_palm sixty_four_palms mountain_crusher one_hundred_twenty_eight_palms thirty_two_palms");
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.WEAPON, false,
                "twin_lion_fists");
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.PROJECTILE, false,
                "water_needle");
        define(values, "byakugan", Family.BYAKUGAN, 0xB2CAFF, 0xFFFFFF, Style.SENSE, false,
                "storage_read");
        // The chakra group is the largest block. Many of its plain CHAKRA rows use
        // 0x37B7F1/0xDAF8FF, the same pair forAbility returns by default, so an unknown ability
        // under any power is drawn like a plain chakra technique from this group.
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.TRANSFORM, false,
                "toad_sage_mode_toggle snake_sage_mode_toggle slug_sage_mode_toggle six_paths_sage_mode_toggle enderman_sage_mode_toggle creeper_sage_mode_toggle wolf_sage_mode_toggle axolotl_sage_mode_toggle cursed_seal_heaven");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "sage_ender_step sage_ender_afterimage sage_snake_shedding hiding_with_camouflage silent_killing");
        define(values, "chakra", Family.EXPLOSION, 0xE88B35, 0xFFF2B3, Style.WAVE, false,
                "sage_fuse_burst");
        define(values, "chakra", Family.BEAST, 0xE8873A, 0xFFE29D, Style.SENSE, false,
                "sage_pack_howl");
        // water_release sits in a WATER UTILITY row next to a sage id, separate from the WATER
        // attack rows further down because those use other styles.
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.UTILITY, false,
                "sage_rescue_current water_release");
        // Each TAIJUTSU WAVE id listed here becomes its own chakra/<id> key, with identical fields
        // apart from the variant. The long string is split at every space, so one call can add
        // many keys at once.
        define(values, "chakra", Family.TAIJUTSU, 0x75D790, 0xF5FFD9, Style.WAVE, false,
                "sage_sweeping_palm sage_frog_kumite ground_pound leaf_whirlwind leaf_great_whirlwind leaf_strong_whirlwind leaf_drop lion_combo shadow_dancing_leaf front_lotus thousand_years_death human_bullet_tank spiked_human_bullet_tank fang_over_fang");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.FIELD, false,
                "sage_spike_line sage_inorganic_reanimation swamp_of_the_underworld dropping_lid earth_sandwich moving_earth_core mud_spore sixteen_pillar_bind bottomless_mud_hole double_suicide_decapitation earth_flow_divide");
        // Defines the first of two YANG pairs used in the chakra group, 0xEFC958/0xFFF5C1. The
        // other pair appears later with vitality_pulse and the healing ids.
        define(values, "chakra", Family.YANG, 0xEFC958, 0xFFF5C1, Style.UTILITY, false,
                "sage_katsuyu_attachment sage_slug_healing_network sage_slug_detoxification sage_six_paths_yang_restoration yang_release");
        // The YIN_YANG pair here, 0xE4E1EF/0xA889DE, is repeated by the creation_of_all_things,
        // ten_tails_jinchuriki god-tree and truth_seeking_orbs rows and by the boss
        // truth_seeking_orbs row. Each is a separate literal, so changing it means editing every
        // row.
        define(values, "chakra", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.GUARD, false,
                "sage_orb_guard");
        define(values, "chakra", Family.EXPLOSION, 0xE88B35, 0xFFF2B3, Style.MOVEMENT, false,
                "sage_blast_jump");
        define(values, "chakra", Family.BEAST, 0xE8873A, 0xFFE29D, Style.GUARD, false,
                "sage_pack_guard");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.MOVEMENT, false,
                "sage_rescue_dash");
        // Family.SUMMON paired with Style.SUMMON. The ids mix reverse_summoning_* and summoning_*,
        // and each is a distinct key with its own variant.
        define(values, "chakra", Family.SUMMON, 0xA3D2C0, 0xF1FFEF, Style.SUMMON, false,
                "sage_food_cart_destroyer reverse_summoning_toad reverse_summoning_snake reverse_summoning_slug summoning_snake summoning_giant_snake summoning_toad summoning_giant_toad summoning_aoda summoning_slug summoning_giant_slug");
        // One YIN FIELD row covering many ids. The YIN pair 0xA275D3/0xE4C5FF returns in the
        // yin_release and clone rows further down.
        define(values, "chakra", Family.YIN, 0xA275D3, 0xE4C5FF, Style.FIELD, false,
                "sage_frog_song bringer_of_darkness temple_of_nirvana hell_viewing false_surroundings double_false_surroundings sly_mind_affect tree_binding_death bell_ring_genjutsu phantom_sound_chains toad_confrontation_chant flower_petal_escape illusionary_mist temporary_paralysis mind_body_switch mind_body_disturbance");
        define(values, "chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.BEAM, false,
                "sage_boiling_oil great_dragon_fire");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.FIELD, false,
                "sage_tongue_snare chakra_threads");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.FIELD, false,
                "sage_white_rage flash_pillar");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.SENSE, false,
                "sage_serpent_sensing minds_eye_kagura sensing_transmission");
        define(values, "chakra", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.BEAM, false,
                "sage_slug_acid_spray");
        define(values, "chakra", Family.YANG, 0xEFC958, 0xFFF5C1, Style.GUARD, false,
                "sage_slug_protective_mantle needle_jizo");
        define(values, "chakra", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.SENSE, false,
                "sage_six_paths_limbo_sense");
        define(values, "chakra", Family.MAGNET, 0xB49148, 0xFFE2A2, Style.FIELD, false,
                "sage_six_paths_magnet_seal iron_sand_world_method");
        define(values, "chakra", Family.BOIL, 0xD9F1E5, 0xFFFFFF, Style.WEAPON, false,
                "sage_six_paths_boiling_strike");
        // boss_chakra_sensing is keyed under chakra, not boss_combat. It therefore sits in
        // CATALOG, appears in keys(), counts in catalogSize and can feed INHERITED, while
        // BOSS_CASTS holds only boss_combat keys.
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.SENSE, true,
                "boss_chakra_sensing");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.UTILITY, false,
                "chakra_control shuriken_shadow_clone");
        // charge_chakra is a persistent TRANSFORM. The toggle ids earlier in the group share
        // family and colors but pass false, so the two kinds must stay in separate calls.
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.TRANSFORM, true,
                "charge_chakra");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.WAVE, false,
                "chakra_disruption");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.SUMMON, false,
                "shadow_clone_jutsu multi_shadow_clone_jutsu");
        // EXPLOSION projectiles reuse the 0xE88B35/0xFFF2B3 pair already used by sage_fuse_burst
        // and sage_blast_jump, with the style changed.
        define(values, "chakra", Family.EXPLOSION, 0xE88B35, 0xFFF2B3, Style.PROJECTILE, false,
                "first_explosion_jutsu blast_palm c1_clay_birds c2_dragon c3 c4_karura");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.PROJECTILE, false,
                "water_bullet water_dragon_bullet water_fang_bullet water_shark_bullet water_formation_pillar water_gun hiding_in_water five_feeding_sharks great_shark_bullet thousand_water_needles water_mirror water_whip water_heavens toad_oil_bullet");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.FIELD, false,
                "water_prison hidden_mist_jutsu heavenly_weeping starch_syrup_field");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.GUARD, false,
                "water_formation_wall");
        // The only WATER row in the chakra group that passes persistent true. It is also the only
        // id in that row, so the flag affects just chakra/water_severing_wave.
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.BEAM, true,
                "water_severing_wave");
        // Release ids such as fire_release, lightning_release and earth_release sit in UTILITY
        // rows under their element's family, apart from the element's attack rows because the
        // style differs.
        define(values, "chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.UTILITY, false,
                "fire_release");
        define(values, "chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.PROJECTILE, false,
                "fireball_jutsu fire_dragon_bullet phoenix_flower_jutsu intelligent_hard_work flaming_hail dragon_flame_song phoenix_nail_crimson great_flame_flower flame_bullet");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.PROJECTILE, false,
                "lightning_dragon_bullet kirin thunderclap paralysis_touch chidori_senbon lightning_beast black_panther wave_of_inspiration purple_electricity");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.PROJECTILE, false,
                "earth_dragon_attack earth_dragon_bullet boulder_hurl fault_line added_weight_rock earth_mausoleum_dumpling light_weight_rock super_added_weight snakes_mouth earth_flow_spears");
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.PROJECTILE, false,
                "wind_dragon_attack vacuum_great_sphere rasenshuriken vacuum_sphere halo_hurricane_arrow spiralling_wind_ball big_ball_rasenshuriken");
        define(values, "chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.WAVE, false,
                "majestic_destroyer_flame flame_sweep");
        define(values, "chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.FIELD, false,
                "ash_pile_burning ember_brand hiding_in_ash");
        // chakra's rasengan row is persistent WEAPON. The minato_chakra and naruto_chakra rasengan
        // rows and the jiraiya_chakra odama_rasengan row pass the same values, and INHERITED takes
        // rasengan and odama_rasengan from here because chakra sorts first.
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.WEAPON, true,
                "odama_rasengan rasengan rasengan_barrage");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.UTILITY, false,
                "lightning_release");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.UTILITY, false,
                "earth_release mud_release");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.GUARD, false,
                "mud_wall hardening_technique muddy_water_wall earth_shore_return earth_style_rampart earth_rock_shelter");
        // chidori is first defined here, so INHERITED gives chakra's LIGHTNING WEAPON persistent
        // profile. The kakashi_chakra, kid_sasuke_chakra, friendly_sasuke_chakra and sasuke_chakra
        // rows repeat the same values under their own keys. chakra/onyx_chidori does not clash
        // with adult_sasuke_chakra/onyx_chidori because the power prefix differs.
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, true,
                "chidori onyx_chidori");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.BEAM, true,
                "chidori_sharp_spear");
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.UTILITY, false,
                "wind_release typhoon_release");
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.WEAPON, false,
                "vacuum_blade wind_release_rasengan flying_swallow");
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.WAVE, false,
                "great_breakthrough vacuum_serial_waves open_destruction gale_palm wind_cutter vacuum_wave wind_cast_net stormy_blockade great_sickle_weasel beast_wave_palm beast_wave_gale_palm decapitating_airwaves extreme_decapitating_airwaves bursting_strong_winds bursting_extreme_winds");
        define(values, "chakra", Family.MAGNET, 0xB49148, 0xFFE2A2, Style.UTILITY, false,
                "magnet_release");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.UTILITY, false,
                "lava_release");
        define(values, "chakra", Family.BOIL, 0xD9F1E5, 0xFFFFFF, Style.UTILITY, false,
                "boil_release");
        define(values, "chakra", Family.STORM, 0x48CBFF, 0xF0F1FF, Style.UTILITY, false,
                "storm_release");
        // The WOOD pair 0x59A34F/0xCFED85 is shared by the WOOD rows in this group and by the
        // hashirama_chakra and ten_tails_jinchuriki wood rows.
        define(values, "chakra", Family.WOOD, 0x59A34F, 0xCFED85, Style.PROJECTILE, false,
                "wood_dragon_bullet wood_cutting hotei_technique");
        define(values, "chakra", Family.WOOD, 0x59A34F, 0xCFED85, Style.FIELD, false,
                "tree_bind deep_forest_emergence binding_pollen siphoning_roots four_pillar_prison four_pillar_house silent_strangle flowering_trees");
        define(values, "chakra", Family.WOOD, 0x59A34F, 0xCFED85, Style.UTILITY, false,
                "wood_release");
        define(values, "chakra", Family.ICE, 0x73CEF4, 0xF0FFFF, Style.UTILITY, false,
                "ice_release");
        define(values, "chakra", Family.ICE, 0x73CEF4, 0xF0FFFF, Style.PROJECTILE, false,
                "ice_shard_bullet glacial_impalement");
        define(values, "chakra", Family.CRYSTAL, 0xE96CB8, 0xFFE3F5, Style.PROJECTILE, false,
                "crystal_shard_burst crimson_fruit crystal_encampment crystal_lance crystal_needles crystal_wheel jade_hexagonal_pillars pressure_points_harm_death string_of_glory crystal_falling_dragon");
        define(values, "chakra", Family.EXPLOSION, 0xE88B35, 0xFFF2B3, Style.UTILITY, false,
                "explosion_release");
        define(values, "chakra", Family.SCORCH, 0xFFB82D, 0xFFF8B9, Style.UTILITY, false,
                "scorch_release");
        define(values, "chakra", Family.YIN, 0xA275D3, 0xE4C5FF, Style.UTILITY, false,
                "yin_release genjutsu_release");
        define(values, "chakra", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.UTILITY, false,
                "yin_yang_release");
        // KAMUI family with MOVEMENT. flying_raijin is first defined here, so INHERITED takes this
        // row's values, which minato_chakra's flying_raijin row repeats.
        define(values, "chakra", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false,
                "flying_raijin substitution");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, false,
                "lightning_release_rasengan chidori_katana");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.WEAPON, false,
                "water_release_rasengan");
        define(values, "chakra", Family.ICE, 0x73CEF4, 0xF0FFFF, Style.FIELD, false,
                "ice_mirrors freezing_touch ice_rock_dome ten_thousand_ice_petals frozen_capturing_field");
        // chidori_stream is a persistent PROJECTILE, the only persistent LIGHTNING projectile in
        // the group. The other LIGHTNING PROJECTILE row passes false.
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.PROJECTILE, true,
                "chidori_stream");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.FIELD, false,
                "sand_coffin");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.FIELD, false,
                "lava_field");
        define(values, "chakra", Family.BOIL, 0xD9F1E5, 0xFFFFFF, Style.FIELD, false,
                "steam_burst");
        define(values, "chakra", Family.STORM, 0x48CBFF, 0xF0F1FF, Style.BEAM, false,
                "laser_circus storm_light_fang");
        define(values, "chakra", Family.SCORCH, 0xFFB82D, 0xFFF8B9, Style.PROJECTILE, false,
                "scorching_orb");
        // YANG again, but with 0x53D992/0xD5FFE5 instead of the 0xEFC958 pair used above. The
        // chakra group uses both pairs for YANG, so a color change has to pick which set of rows
        // it belongs to.
        define(values, "chakra", Family.YANG, 0x53D992, 0xD5FFE5, Style.WAVE, false,
                "vitality_pulse");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.SENSE, false,
                "seismic_sense");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.WAVE, false,
                "cleansing_wave undertow water_trumpet water_colliding_wave great_exploding_water_wave wild_water_wave great_waterfall");
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.MOVEMENT, false,
                "updraft");
        define(values, "chakra", Family.ICE, 0x73CEF4, 0xF0FFFF, Style.GUARD, false,
                "glacial_armor ice_crystal_wall");
        define(values, "chakra", Family.MAGNET, 0xB49148, 0xFFE2A2, Style.PROJECTILE, false,
                "iron_sand_hail magnetic_anchor iron_sand_drizzle iron_sand_gathering_assault");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.PROJECTILE, false,
                "molten_lance flower_fruit_mountain scorching_stream_rock lava_rasenshuriken");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.BEAM, false,
                "false_darkness lightning_false_darkness lightning_transmission lightning_rod electromagnetic_murder");
        define(values, "chakra", Family.YANG, 0x53D992, 0xD5FFE5, Style.UTILITY, false,
                "rejuvenation mystical_palm hundred_healings");
        define(values, "chakra", Family.TAIJUTSU, 0x75D790, 0xF5FFD9, Style.MOVEMENT, false,
                "leaf_rising_wind dynamic_entry");
        define(values, "chakra", Family.PAPER, 0xE5E1D4, 0xFFFFFF, Style.PROJECTILE, false,
                "paper_shuriken paper_chakram");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.SUMMON, false,
                "water_clone");
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.FIELD, false,
                "dust_cloud");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.TRANSFORM, false,
                "lightning_chakra_mode");
        define(values, "chakra", Family.WOOD, 0x59A34F, 0xCFED85, Style.GUARD, false,
                "wood_locking_wall wood_expulsion");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.SUMMON, false,
                "sand_clone");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.MOVEMENT, false,
                "desert_suspension");
        define(values, "chakra", Family.PAPER, 0xE5E1D4, 0xFFFFFF, Style.SUMMON, false,
                "paper_clone");
        define(values, "chakra", Family.EXPLOSION, 0xE88B35, 0xFFF2B3, Style.SUMMON, false,
                "clay_clone");
        define(values, "chakra", Family.EXPLOSION, 0xE88B35, 0xFFF2B3, Style.FIELD, false,
                "explosive_landmines");
        define(values, "chakra", Family.YANG, 0x53D992, 0xD5FFE5, Style.WEAPON, false,
                "chakra_scalpel");
        // SHADOW FIELD ids. The SHADOW pair 0x593E8A/0xBCA0F5 is used again for
        // shadow_imitation_shuriken in a WEAPON row.
        define(values, "chakra", Family.SHADOW, 0x593E8A, 0xBCA0F5, Style.FIELD, false,
                "shadow_sewing shadow_neck_binding shadow_imitation shadow_gathering");
        define(values, "chakra", Family.INSECT, 0xB6A135, 0xFFF48E, Style.FIELD, false,
                "insect_sphere spider_bind spider_cocoon spider_web_area spider_web_flower spider_web_unrolling");
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.PROJECTILE, false,
                "hidden_shadow_snake_hands snake_authority_spell");
        define(values, "chakra", Family.SUMMON, 0xA3D2C0, 0xF1FFEF, Style.GUARD, false,
                "summoning_rashomon");
        define(values, "chakra", Family.MAGNET, 0xB49148, 0xFFE2A2, Style.GUARD, false,
                "gold_dust_protective_wall");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.WEAPON, true,
                "earth_release_rasengan");
        define(values, "chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.WEAPON, true,
                "fire_release_rasengan");
        define(values, "chakra", Family.MAGNET, 0xB49148, 0xFFE2A2, Style.WEAPON, true,
                "magnet_rasengan");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.BEAM, true,
                "melting_apparition");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.BEAM, false,
                "quicklime_congealing");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.GUARD, false,
                "rubber_wall");
        define(values, "chakra", Family.BOIL, 0xD9F1E5, 0xFFFFFF, Style.PROJECTILE, false,
                "skilled_mist unrivalled_strength extremely_steaming_murder");
        define(values, "chakra", Family.ICE, 0x73CEF4, 0xF0FFFF, Style.WEAPON, false,
                "ice_sword ice_breaking_fist");
        define(values, "chakra", Family.MAGNET, 0xB49148, 0xFFE2A2, Style.WAVE, false,
                "gold_dust_funeral");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.PROJECTILE, false,
                "sand_drizzle sand_bullet");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.WAVE, false,
                "quicksand_waterfall");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.GUARD, false,
                "shield_of_sand");
        define(values, "chakra", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.SENSE, false,
                "third_eye concealed_sand_picture_cat");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.TRANSFORM, false,
                "lava_chakra_mode");
        define(values, "chakra", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.MOVEMENT, false,
                "erupting_propulsion_fist");
        define(values, "chakra", Family.SHADOW, 0x593E8A, 0xBCA0F5, Style.WEAPON, false,
                "shadow_imitation_shuriken");
        define(values, "chakra", Family.YANG, 0xEFC958, 0xFFF5C1, Style.FIELD, false,
                "body_pathway_derangement bee_honey hair_binding");
        define(values, "chakra", Family.YANG, 0x53D992, 0xD5FFE5, Style.FIELD, false,
                "delicate_illness_extraction");
        define(values, "chakra", Family.CRYSTAL, 0xE96CB8, 0xFFE3F5, Style.UTILITY, false,
                "crystal_release");
        define(values, "chakra", Family.CRYSTAL, 0xE96CB8, 0xFFE3F5, Style.GUARD, false,
                "crystal_armour jade_wall_eighth");
        define(values, "chakra", Family.CRYSTAL, 0xE96CB8, 0xFFE3F5, Style.FIELD, false,
                "crystal_imprisonment crystal_pentagonal_prison growing_crystal_thorns jade_crystal_labyrinth jade_crystal_prison gods_crossings");
        define(values, "chakra", Family.CRYSTAL, 0xE96CB8, 0xFFE3F5, Style.WEAPON, false,
                "jade_crystal_blade crystal_shuriken_dance giant_hexagonal_shuriken");
        define(values, "chakra", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.PROJECTILE, false,
                "blinding_bubbles explosive_bubble ink_bubble_explosion acid_permeation");
        define(values, "chakra", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.FIELD, false,
                "drowning_bubble soap_bubble_slime leech_gap wisdom_wolf_decay");
        define(values, "chakra", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.GUARD, false,
                "bubbles_broad_defence");
        define(values, "chakra", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.MOVEMENT, false,
                "bubbles_drift");
        define(values, "chakra", Family.BONE, 0xD8D0BD, 0xFFFFEC, Style.WEAPON, false,
                "dance_camellia dance_clematis_flower dance_clematis_vine dance_larch dance_willow ten_finger_bullets");
        define(values, "chakra", Family.BONE, 0xD8D0BD, 0xFFFFEC, Style.FIELD, false,
                "dance_seedling_fern");
        define(values, "chakra", Family.INSECT, 0xB6A135, 0xFFF48E, Style.WEAPON, false,
                "armour_sticky_gold spider_sticky_gold spider_war_bow");
        define(values, "chakra", Family.INK, 0x263846, 0xA5CBD0, Style.PROJECTILE, false,
                "super_beast_drawing super_god_drawing ink_flush tiger_vision_bullet");
        define(values, "chakra", Family.INK, 0x263846, 0xA5CBD0, Style.FIELD, false,
                "ink_mist");
        // One SEAL FIELD row holding sealing and unsealing ids alike. Both kinds resolve to the
        // same profile fields and differ only in variant.
        define(values, "chakra", Family.SEAL, 0xE9C564, 0xFFF8D3, Style.FIELD, false,
                "five_elements_seal five_elements_unseal evil_sealing_method five_seal_barrier four_violet_flames four_red_yang adamantine_sealing_chains adamantine_attacking_chains contract_seal debuff_sealing eight_trigrams_sealing_style iron_armour_seal namikaze_zero_style_sealing");
        define(values, "chakra", Family.SEAL, 0xE9C564, 0xFFF8D3, Style.UTILITY, false,
                "chakra_absorption");
        define(values, "chakra", Family.YANG, 0xEFC958, 0xFFF5C1, Style.PROJECTILE, false,
                "bee_bomb thousand_bee_stings resonating_echo_drill flower_scattering_dance needle_hell");
        define(values, "chakra", Family.DUST, 0xE3E5D2, 0xFFFFFF, Style.UTILITY, false,
                "dust_release");
        define(values, "chakra", Family.DARK, 0x4B3579, 0xCB8BFF, Style.UTILITY, false,
                "dark_release");
        define(values, "chakra", Family.STEEL, 0x91A8BE, 0xEAF5FF, Style.UTILITY, false,
                "steel_release");
        define(values, "chakra", Family.SWIFT, 0x87E7D0, 0xEDFFFF, Style.UTILITY, false,
                "swift_release");
        define(values, "chakra", Family.DUST, 0xE3E5D2, 0xFFFFFF, Style.FIELD, false,
                "primitive_world_detachment");
        define(values, "chakra", Family.DARK, 0x4B3579, 0xCB8BFF, Style.FIELD, false,
                "inhaling_maw");
        define(values, "chakra", Family.DARK, 0x4B3579, 0xCB8BFF, Style.BEAM, false,
                "dark_judgment");
        define(values, "chakra", Family.STEEL, 0x91A8BE, 0xEAF5FF, Style.GUARD, false,
                "impervious_armour");
        define(values, "chakra", Family.SWIFT, 0x87E7D0, 0xEDFFFF, Style.MOVEMENT, false,
                "shadowless_flight");
        // dragon_blaze_release is first defined here. ender_dragon_jinchuriki lists it again with
        // identical fields, and because chakra sorts earlier, INHERITED keeps this row.
        define(values, "chakra", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.UTILITY, false,
                "dragon_blaze_release");
        // melee_rasenshuriken is a persistent WIND WEAPON. The elemental rasenshuriken rows that
        // follow are non-persistent projectiles.
        define(values, "chakra", Family.WIND, 0xA5F5DE, 0xF5FFFF, Style.WEAPON, true,
                "melee_rasenshuriken");
        // Each elemental rasenshuriken row below gets its own color, accent 0xFFFFFF, PROJECTILE
        // and false. These colors differ from the element's usual pair: MAGNET here uses 0xD8BC73,
        // while the other MAGNET rows use 0xB49148.
        define(values, "chakra", Family.MAGNET, 0xD8BC73, 0xFFFFFF, Style.PROJECTILE, false,
                "magnet_rasenshuriken");
        define(values, "chakra", Family.BOIL, 0xE2F4CD, 0xFFFFFF, Style.PROJECTILE, false,
                "boil_rasenshuriken");
        define(values, "chakra", Family.STORM, 0x77C9FF, 0xFFFFFF, Style.PROJECTILE, false,
                "storm_rasenshuriken");
        define(values, "chakra", Family.WOOD, 0x69A851, 0xFFFFFF, Style.PROJECTILE, false,
                "wood_rasenshuriken");
        define(values, "chakra", Family.ICE, 0xA7EEFF, 0xFFFFFF, Style.PROJECTILE, false,
                "ice_rasenshuriken");
        define(values, "chakra", Family.EXPLOSION, 0xFFCB64, 0xFFFFFF, Style.PROJECTILE, false,
                "explosion_rasenshuriken");
        define(values, "chakra", Family.SCORCH, 0xFF913D, 0xFFFFFF, Style.PROJECTILE, false,
                "scorch_rasenshuriken");
        define(values, "chakra", Family.CRYSTAL, 0xEB83D5, 0xFFFFFF, Style.PROJECTILE, false,
                "crystal_rasenshuriken");
        define(values, "chakra", Family.DARK, 0x8357DC, 0xFFFFFF, Style.PROJECTILE, false,
                "dark_rasenshuriken");
        define(values, "chakra", Family.STEEL, 0xBDCEDA, 0xFFFFFF, Style.PROJECTILE, false,
                "steel_rasenshuriken");
        define(values, "chakra", Family.SWIFT, 0xC6FFF1, 0xFFFFFF, Style.PROJECTILE, false,
                "swift_rasenshuriken");
        define(values, "chakra", Family.EARTH, 0x82613F, 0xFFFFFF, Style.PROJECTILE, false,
                "mud_rasenshuriken");
        define(values, "chakra", Family.WIND, 0x8FE0C1, 0xFFFFFF, Style.PROJECTILE, false,
                "typhoon_rasenshuriken");
        define(values, "chakra", Family.DUST, 0xFFF1CC, 0xFFFFFF, Style.PROJECTILE, false,
                "dust_rasenshuriken");
        define(values, "chakra", Family.DRAGON, 0xBD59EE, 0xFFFFFF, Style.PROJECTILE, false,
                "dragon_blaze_rasenshuriken");
        // chakra_suppression is a CHAKRA GUARD row with the group's default pair, separate from
        // chakra_control because the style differs.
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.GUARD, false,
                "chakra_suppression");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.MOVEMENT, false,
                "hiding_like_a_mole");
        define(values, "chakra", Family.WATER, 0x238FDD, 0xBAF6FF, Style.SENSE, false,
                "rain_tiger");
        define(values, "chakra", Family.EARTH, 0x9B7042, 0xE6C394, Style.WAVE, false,
                "earth_flow_river");
        define(values, "chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.SUMMON, false,
                "lightning_shadow_clone");
        define(values, "chakra", Family.YIN, 0xA275D3, 0xE4C5FF, Style.SUMMON, false,
                "mist_servant haze_clone");
        define(values, "chakra", Family.INSECT, 0xB6A135, 0xFFF48E, Style.GUARD, false,
                "insect_jar");
        define(values, "chakra", Family.YANG, 0xEFC958, 0xFFF5C1, Style.TRANSFORM, false,
                "partial_expansion super_expansion butterfly_mode four_legs_technique");
        // mode_flight is one of the ids nativeLayer reports as native. It is matched there by
        // equality, not by the aura prefixes.
        define(values, "chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "mode_flight");
        // From here to the end of the chakra group, every row holds ids that nativeLayer accepts
        // by prefix: chakra_aura_, chakra_wing_aura_ or chakra_weapon_aura_. All are
        // non-persistent CHAKRA UTILITY with accent 0xFFFFFF, and only color changes between rows.
        // The numeric suffixes are part of the id strings and are not parsed anywhere here.
        define(values, "chakra", Family.CHAKRA, 0xFFFFFF, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_baryon_1 chakra_aura_baryon_2 chakra_aura_baryon_3 chakra_aura_baryon_4 chakra_aura_baryon_5 chakra_aura_baryon_6 chakra_aura_baryon_7 chakra_aura_baryon_8 chakra_aura_baryon_9 chakra_aura_susanoo_9 chakra_aura_susanoo_left_9 chakra_aura_susanoo_right_9 chakra_wing_aura_susanoo_9 chakra_wing_aura_susanoo_left_9 chakra_wing_aura_susanoo_right_9 chakra_weapon_aura_left_9 chakra_weapon_aura_right_9");
        define(values, "chakra", Family.CHAKRA, 0xFFFC52, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_kurama chakra_wing_aura_kurama");
        define(values, "chakra", Family.CHAKRA, 0xD729FF, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_jean chakra_wing_aura_jean");
        define(values, "chakra", Family.CHAKRA, 0xD8B16C, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_shukaku chakra_wing_aura_shukaku");
        define(values, "chakra", Family.CHAKRA, 0x268BFA, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_matatabi chakra_wing_aura_matatabi");
        define(values, "chakra", Family.CHAKRA, 0x929BA5, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_isobu chakra_wing_aura_isobu");
        define(values, "chakra", Family.CHAKRA, 0xC72D25, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_son_goku chakra_wing_aura_son_goku");
        define(values, "chakra", Family.CHAKRA, 0xF0F1F4, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_kokuo chakra_wing_aura_kokuo");
        define(values, "chakra", Family.CHAKRA, 0xE4E9F4, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_saiken chakra_wing_aura_saiken");
        define(values, "chakra", Family.CHAKRA, 0x415C8C, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_chomei chakra_wing_aura_chomei");
        define(values, "chakra", Family.CHAKRA, 0xA16AC4, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_gyuki chakra_wing_aura_gyuki");
        define(values, "chakra", Family.CHAKRA, 0x39E6D0, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_tenseigan chakra_wing_aura_tenseigan");
        define(values, "chakra", Family.CHAKRA, 0x79D8FF, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_lightning chakra_wing_aura_lightning");
        define(values, "chakra", Family.CHAKRA, 0xFF681C, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_lava chakra_wing_aura_lava");
        define(values, "chakra", Family.CHAKRA, 0x32E85A, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_gates_green chakra_wing_aura_gates_green");
        define(values, "chakra", Family.CHAKRA, 0x539BFF, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_gates_blue chakra_wing_aura_gates_blue");
        define(values, "chakra", Family.CHAKRA, 0xEF2925, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_gates_red chakra_wing_aura_gates_red");
        define(values, "chakra", Family.CHAKRA, 0x913DDB, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_raimei chakra_wing_aura_raimei");
        define(values, "chakra", Family.CHAKRA, 0x8058BC, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_kokuyo chakra_wing_aura_kokuyo");
        define(values, "chakra", Family.CHAKRA, 0xAD64E6, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_0 chakra_aura_susanoo_left_0 chakra_aura_susanoo_right_0 chakra_wing_aura_susanoo_0 chakra_wing_aura_susanoo_left_0 chakra_wing_aura_susanoo_right_0 chakra_weapon_aura_left_0 chakra_weapon_aura_right_0");
        define(values, "chakra", Family.CHAKRA, 0xEF873A, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_1 chakra_aura_susanoo_left_1 chakra_aura_susanoo_right_1 chakra_wing_aura_susanoo_1 chakra_wing_aura_susanoo_left_1 chakra_wing_aura_susanoo_right_1 chakra_weapon_aura_left_1 chakra_weapon_aura_right_1");
        define(values, "chakra", Family.CHAKRA, 0x538CE5, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_2 chakra_aura_susanoo_left_2 chakra_aura_susanoo_right_2 chakra_wing_aura_susanoo_2 chakra_wing_aura_susanoo_left_2 chakra_wing_aura_susanoo_right_2 chakra_weapon_aura_left_2 chakra_weapon_aura_right_2");
        define(values, "chakra", Family.CHAKRA, 0x48C9DC, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_3 chakra_aura_susanoo_left_3 chakra_aura_susanoo_right_3 chakra_wing_aura_susanoo_3 chakra_wing_aura_susanoo_left_3 chakra_wing_aura_susanoo_right_3 chakra_weapon_aura_left_3 chakra_weapon_aura_right_3");
        define(values, "chakra", Family.CHAKRA, 0x75CB57, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_4 chakra_aura_susanoo_left_4 chakra_aura_susanoo_right_4 chakra_wing_aura_susanoo_4 chakra_wing_aura_susanoo_left_4 chakra_wing_aura_susanoo_right_4 chakra_weapon_aura_left_4 chakra_weapon_aura_right_4");
        define(values, "chakra", Family.CHAKRA, 0xEE4545, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_5 chakra_aura_susanoo_left_5 chakra_aura_susanoo_right_5 chakra_wing_aura_susanoo_5 chakra_wing_aura_susanoo_left_5 chakra_wing_aura_susanoo_right_5 chakra_weapon_aura_left_5 chakra_weapon_aura_right_5");
        define(values, "chakra", Family.CHAKRA, 0xE4C654, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_17 chakra_aura_susanoo_left_17 chakra_aura_susanoo_right_17 chakra_wing_aura_susanoo_17 chakra_wing_aura_susanoo_left_17 chakra_wing_aura_susanoo_right_17 chakra_weapon_aura_left_17 chakra_weapon_aura_right_17");
        define(values, "chakra", Family.CHAKRA, 0xEF91BF, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_19 chakra_aura_susanoo_left_19 chakra_aura_susanoo_right_19 chakra_wing_aura_susanoo_19 chakra_wing_aura_susanoo_left_19 chakra_wing_aura_susanoo_right_19 chakra_weapon_aura_left_19 chakra_weapon_aura_right_19");
        define(values, "chakra", Family.CHAKRA, 0x55505F, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_21 chakra_aura_susanoo_left_21 chakra_aura_susanoo_right_21 chakra_wing_aura_susanoo_21 chakra_wing_aura_susanoo_left_21 chakra_wing_aura_susanoo_right_21 chakra_weapon_aura_left_21 chakra_weapon_aura_right_21");
        define(values, "chakra", Family.CHAKRA, 0x000000, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_23 chakra_aura_susanoo_left_23 chakra_aura_susanoo_right_23 chakra_wing_aura_susanoo_23 chakra_wing_aura_susanoo_left_23 chakra_wing_aura_susanoo_right_23 chakra_weapon_aura_left_23 chakra_weapon_aura_right_23");
        define(values, "chakra", Family.CHAKRA, 0x154D2D, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_25 chakra_aura_susanoo_left_25 chakra_aura_susanoo_right_25 chakra_wing_aura_susanoo_25 chakra_wing_aura_susanoo_left_25 chakra_wing_aura_susanoo_right_25 chakra_weapon_aura_left_25 chakra_weapon_aura_right_25");
        define(values, "chakra", Family.CHAKRA, 0xE52030, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_27 chakra_aura_susanoo_left_27 chakra_aura_susanoo_right_27 chakra_wing_aura_susanoo_27 chakra_wing_aura_susanoo_left_27 chakra_wing_aura_susanoo_right_27 chakra_weapon_aura_left_27 chakra_weapon_aura_right_27");
        define(values, "chakra", Family.CHAKRA, 0x800020, 0xFFFFFF, Style.UTILITY, false,
                "chakra_aura_susanoo_29 chakra_aura_susanoo_left_29 chakra_aura_susanoo_right_29 chakra_wing_aura_susanoo_29 chakra_wing_aura_susanoo_left_29 chakra_wing_aura_susanoo_right_29 chakra_weapon_aura_left_29 chakra_weapon_aura_right_29");
        // One call holding many leveled ids. vitality, vitality_2 and the rest each get a separate
        // key and variant, and all share TAIJUTSU, UTILITY and false.
        define(values, "chakra_body_enhancement", Family.TAIJUTSU, 0x75D790, 0xF5FFD9, Style.UTILITY, false,
                "body_enhancement vitality vitality_2 vitality_3 vitality_4 vitality_5 chakra_reserves chakra_reserves_2 chakra_reserves_3 chakra_reserves_4 chakra_reserves_5 ninja_dash ninja_dash_2 ninja_dash_3 vitality_6 vitality_7 vitality_8 vitality_9 vitality_10 vitality_11 vitality_12 chakra_reserves_6 chakra_reserves_7 chakra_reserves_8 chakra_reserves_9 chakra_reserves_10 chakra_reserves_11 chakra_reserves_12 ninja_dash_4 ninja_dash_5 ninja_dash_6 body_resilience body_resilience_2 body_resilience_3 body_resilience_4 body_resilience_5 body_resilience_6 body_resilience_7 body_resilience_8 shinobi_agility shinobi_agility_2 shinobi_agility_3 shinobi_agility_4 shinobi_agility_5 faster_handsigns single_handsign jutsu_strength jutsu_strength_2 jutsu_strength_3 jutsu_strength_4 jutsu_strength_5 jutsu_strength_6 jutsu_strength_7 jutsu_strength_8");
        // Keyed by the power's own name, giving creation_of_all_things/creation_of_all_things,
        // with persistent true.
        define(values, "creation_of_all_things", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.UTILITY, true,
                "creation_of_all_things");
        // visit_inner_world is first defined here. Each tailed-beast power that lists it passes
        // the same CHAKRA MOVEMENT row, so the INHERITED copy matches all of them.
        define(values, "eight_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "eight_tails_jinchuriki", Family.BEAST, 0xA16AC4, 0xD9C3E7, Style.UTILITY, false,
                "eight_tails_jinchuriki");
        // tailed_beast_bomb and the two spiralling spheres are first defined here. INHERITED
        // therefore gives eight_tails_jinchuriki's BEAST colors 0xA16AC4/0xD9C3E7, persistent, to
        // powers that have no row of their own for them.
        define(values, "eight_tails_jinchuriki", Family.BEAST, 0xA16AC4, 0xD9C3E7, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        // The bijuu form ids and baryon_mode are first defined here. INHERITED uses
        // eight_tails_jinchuriki's colors, while the other jinchuriki powers list these ids with
        // their own colors for direct lookups.
        define(values, "eight_tails_jinchuriki", Family.BEAST, 0xA16AC4, 0xD9C3E7, Style.TRANSFORM, false,
                "gyuki_chakra_mode gyuki_transformation bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // planetary_rasengan first appears here, grouped with gyuki_chakra_arms, so INHERITED
        // takes this persistent BEAST WEAPON row.
        define(values, "eight_tails_jinchuriki", Family.BEAST, 0xA16AC4, 0xD9C3E7, Style.WEAPON, true,
                "gyuki_chakra_arms planetary_rasengan");
        // An INK row inside a beast power, reusing the INK pair 0x263846/0xA5CBD0 from the chakra
        // ink rows. ten_tails_jinchuriki lists gyuki_ink_stream again with the same values.
        define(values, "eight_tails_jinchuriki", Family.INK, 0x263846, 0xA5CBD0, Style.BEAM, true,
                "gyuki_ink_stream");
        define(values, "eight_tails_jinchuriki", Family.BEAST, 0xA16AC4, 0xD9C3E7, Style.WAVE, true,
                "gyuki_tentacle_sweep");
        define(values, "eight_tails_jinchuriki", Family.BEAST, 0xA16AC4, 0xD9C3E7, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        // elder_guardian_jinchuriki rows use 0x428D83/0xD5D6AE, apart from the beam row, which
        // passes its own pair.
        define(values, "elder_guardian_jinchuriki", Family.BEAST, 0x428D83, 0xD5D6AE, Style.UTILITY, false,
                "elder_guardian_jinchuriki");
        define(values, "elder_guardian_jinchuriki", Family.BEAST, 0x428D83, 0xD5D6AE, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form elder_guardian_chakra_mode");
        define(values, "elder_guardian_jinchuriki", Family.BEAST, 0xCF765B, 0xFFF3B5, Style.BEAM, false,
                "guardian_beam elder_guardian_beam");
        define(values, "elder_guardian_jinchuriki", Family.BEAST, 0x428D83, 0xD5D6AE, Style.WAVE, false,
                "guardian_fatigue_wave");
        define(values, "elder_guardian_jinchuriki", Family.BEAST, 0x428D83, 0xD5D6AE, Style.GUARD, true,
                "guardian_spine_guard");
        // ender_dragon_jinchuriki repeats chakra's dragon_blaze_release. The keys differ by power,
        // so define's duplicate check is not triggered.
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.UTILITY, false,
                "ender_dragon_jinchuriki dragon_blaze_release");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.PROJECTILE, false,
                "dragon_blaze_dragon_bullet dragon_breath_aura dragon_crystal_restoration dragon_fireball");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.WEAPON, true,
                "ender_crystal_punch");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.TRANSFORM, false,
                "jean_chakra_mode");
        // ender_dragon_jinchuriki's bijuu forms use 0xE8873A/0xFFE29D, the BEAST pair also used by
        // chakra's sage_pack rows and ten_tails_jinchuriki, instead of the power's DRAGON pair.
        define(values, "ender_dragon_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.WAVE, false,
                "dragon_wingbeat");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.BEAM, false,
                "dragon_breath_stream");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.GUARD, false,
                "dragon_scale_guard");
        define(values, "ender_dragon_jinchuriki", Family.DRAGON, 0xCA67F5, 0xF2CDFF, Style.MOVEMENT, false,
                "ender_rift_step");
        define(values, "ender_dragon_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "ender_dragon_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.PROJECTILE, true,
                "spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "ender_dragon_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken");
        // eternal_mangekyo_sharingan lists mangekyo_sharingan again with the same SHARINGAN values
        // as artificial_mangekyo_sharingan. INHERITED keeps the artificial row, which comes first.
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        // flamethrower, tsukuyomi, kagutsuchi_katana and blaze_release are first defined in this
        // power's rows, so INHERITED takes eternal_mangekyo_sharingan's versions of them.
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.BEAM, true,
                "flamethrower");
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "tsukuyomi");
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.WEAPON, false,
                "kagutsuchi_katana");
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, false,
                "amaterasu_flame_wall kagutsuchi_flame_spikes");
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, true,
                "blaze_release");
        // Color and accent are both 0xFFFFFF for this power's susanoo rows. Both are plain ints,
        // so a profile may carry two equal colors.
        define(values, "eternal_mangekyo_sharingan", Family.SUSANOO, 0xFFFFFF, 0xFFFFFF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "eternal_mangekyo_sharingan", Family.SUSANOO, 0xFFFFFF, 0xFFFFFF, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "five_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "five_tails_jinchuriki", Family.BEAST, 0xF0F1F4, 0xF9F9FA, Style.UTILITY, false,
                "five_tails_jinchuriki");
        define(values, "five_tails_jinchuriki", Family.BEAST, 0xF0F1F4, 0xF9F9FA, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        // five_tails_jinchuriki switches to Family.BOIL for its own forms and arms, but keeps the
        // BEAST family for the shared tailed-beast ids, all with its 0xF0F1F4 base.
        define(values, "five_tails_jinchuriki", Family.BOIL, 0xF0F1F4, 0xF9F9FA, Style.TRANSFORM, false,
                "kokuo_chakra_mode kokuo_transformation");
        define(values, "five_tails_jinchuriki", Family.BOIL, 0xF0F1F4, 0xF9F9FA, Style.WEAPON, true,
                "kokuo_chakra_arms");
        define(values, "five_tails_jinchuriki", Family.BOIL, 0xD9F1E5, 0xFFFFFF, Style.PROJECTILE, true,
                "kokuo_unrivalled_strength kokuo_horn_charge");
        define(values, "five_tails_jinchuriki", Family.BEAST, 0xF0F1F4, 0xF9F9FA, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "five_tails_jinchuriki", Family.BEAST, 0xF0F1F4, 0xF9F9FA, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "five_tails_jinchuriki", Family.BEAST, 0xF0F1F4, 0xF9F9FA, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        define(values, "four_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "four_tails_jinchuriki", Family.BEAST, 0xC72D25, 0xE8ABA7, Style.UTILITY, false,
                "four_tails_jinchuriki");
        define(values, "four_tails_jinchuriki", Family.BEAST, 0xC72D25, 0xE8ABA7, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "four_tails_jinchuriki", Family.LAVA, 0xC72D25, 0xE8ABA7, Style.TRANSFORM, false,
                "son_goku_chakra_mode son_goku_transformation");
        define(values, "four_tails_jinchuriki", Family.LAVA, 0xC72D25, 0xE8ABA7, Style.WEAPON, true,
                "son_goku_chakra_arms");
        define(values, "four_tails_jinchuriki", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.PROJECTILE, true,
                "son_goku_scorching_rocks son_goku_lava_eruption");
        define(values, "four_tails_jinchuriki", Family.BEAST, 0xC72D25, 0xE8ABA7, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "four_tails_jinchuriki", Family.BEAST, 0xC72D25, 0xE8ABA7, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "four_tails_jinchuriki", Family.BEAST, 0xC72D25, 0xE8ABA7, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // friendly_sasuke_chakra repeats chakra's chidori and fireball_jutsu rows exactly. Direct
        // lookup returns these records, whose variants come from friendly_sasuke_chakra keys.
        define(values, "friendly_sasuke_chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, true,
                "chidori");
        define(values, "friendly_sasuke_chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.PROJECTILE, false,
                "fireball_jutsu");
        define(values, "fugaku_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "spectral_flame_ring ketsudan enkoku_ketsudan");
        define(values, "fugaku_mangekyo_sharingan", Family.SUSANOO, 0xEF873A, 0xFF0000, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "fugaku_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "fugaku_mangekyo_sharingan", Family.SUSANOO, 0xEF873A, 0xFF0000, Style.PROJECTILE, false,
                "yasaka_magatama");
        // The four susanoo ids are listed in a different order than in most rows. Order within a
        // string only changes insertion order, so keys() lists full_susanoo first for this power
        // while each profile stays the same.
        define(values, "geo_ale_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "geo_ale_eternal_mangekyo_sharingan", Family.SUSANOO, 0x000000, 0xAA55FF, Style.TRANSFORM, false,
                "full_susanoo perfect_susanoo susanoo_rib_cage skeletal_susanoo");
        define(values, "geo_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "geo_mangekyo_sharingan", Family.SUSANOO, 0x000000, 0xAA55FF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        // geo_dragon is a SHADOW summon, and the kokujin row that follows shares its SHADOW pair
        // with a WEAPON style.
        define(values, "geo_mangekyo_sharingan", Family.SHADOW, 0x09060F, 0xAA55FF, Style.SUMMON, false,
                "geo_dragon");
        define(values, "geo_mangekyo_sharingan", Family.SHADOW, 0x09060F, 0xAA55FF, Style.WEAPON, false,
                "kokujin kokujin_dual_blades kokujin_hammer kokujin_scythe kokujin_dual_axes");
        define(values, "geo_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "geo_mangekyo_sharingan", Family.SUSANOO, 0x000000, 0xAA55FF, Style.PROJECTILE, false,
                "yasaka_magatama");
        // full_counter_absorb and full_counter_return share one pair and differ in style, GUARD
        // against BEAM, which is why they need two calls.
        define(values, "geo_mangekyo_sharingan", Family.CHAKRA, 0x9A50E0, 0xECD0FF, Style.GUARD, false,
                "full_counter_absorb");
        define(values, "geo_mangekyo_sharingan", Family.CHAKRA, 0x9A50E0, 0xECD0FF, Style.BEAM, false,
                "full_counter_return");
        // golden_rinnegan's own id is a persistent GRAVITY SENSE row. The only other persistent
        // golden_rinnegan row is saruiwa.
        define(values, "golden_rinnegan", Family.GRAVITY, 0xE8BA45, 0xFFF1B0, Style.SENSE, true,
                "golden_rinnegan");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xE8BA45, 0xFFF1B0, Style.PROJECTILE, false,
                "black_receivers");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xE8BA45, 0xFFF1B0, Style.FIELD, false,
                "outer_path_chains");
        define(values, "golden_rinnegan", Family.SUMMON, 0xE8BA45, 0xFFF1B0, Style.SUMMON, false,
                "gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival");
        // red_rinnegan_absorption first appears here. red_rinnegan's later row and the boss row
        // pass the same colors, but INHERITED keeps golden_rinnegan's.
        define(values, "golden_rinnegan", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.GUARD, false,
                "red_rinnegan_absorption");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.PROJECTILE, false,
                "red_rinnegan_release momoshiki_elemental_barrage momoshiki_giant_rasengan caged_heat_arson_prison");
        define(values, "golden_rinnegan", Family.EARTH, 0xA58B70, 0xE5CFAC, Style.PROJECTILE, false,
                "inukaitakerunomikoto");
        define(values, "golden_rinnegan", Family.FIRE, 0xFF7E23, 0xFFE2A1, Style.PROJECTILE, false,
                "pheasant_hunt");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.WEAPON, false,
                "momoshiki_chakra_weapons momoshiki_chakra_axe momoshiki_chakra_staff");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xE8BA45, 0xFFF1B0, Style.GUARD, false,
                "preta_path_absorption");
        // saruiwa is a persistent LAVA GUARD with its own pair, unlike the LAVA rows in the chakra
        // group.
        define(values, "golden_rinnegan", Family.LAVA, 0xFF681A, 0x635A46, Style.GUARD, true,
                "saruiwa");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xAA59E5, 0xDCAAFF, Style.PROJECTILE, false,
                "urashiki_gyokko");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xAA59E5, 0xDCAAFF, Style.FIELD, false,
                "urashiki_gyokko_wave urashiki_wing_strike");
        define(values, "golden_rinnegan", Family.CHAKRA, 0xAA59E5, 0xDCAAFF, Style.MOVEMENT, false,
                "urashiki_talon_strike");
        // Every green_rinnegan row uses 0x49DE7B/0xBDFFD0 while the family varies across EARTH,
        // CHAKRA, YANG, SEAL and SUMMON, so color and family are set independently.
        define(values, "green_rinnegan", Family.EARTH, 0x49DE7B, 0xBDFFD0, Style.FIELD, false,
                "worldshaping worldshaping_cage");
        define(values, "green_rinnegan", Family.EARTH, 0x49DE7B, 0xBDFFD0, Style.GUARD, false,
                "worldshaping_wall");
        define(values, "green_rinnegan", Family.EARTH, 0x49DE7B, 0xBDFFD0, Style.UTILITY, false,
                "worldshaping_platform worldshaping_stairs");
        define(values, "green_rinnegan", Family.EARTH, 0x49DE7B, 0xBDFFD0, Style.PROJECTILE, false,
                "worldshaping_launch");
        define(values, "green_rinnegan", Family.CHAKRA, 0x49DE7B, 0xBDFFD0, Style.GUARD, false,
                "body_enchantment body_enchantment_thorns perfect_cube");
        define(values, "green_rinnegan", Family.YANG, 0x49DE7B, 0xBDFFD0, Style.UTILITY, false,
                "body_enchantment_mending");
        // dimension_portal is first defined here, as MOVEMENT, so INHERITED gives that style.
        // sasuke_rinnegan lists the same id as FIELD, so the style for one id can differ between
        // powers.
        define(values, "green_rinnegan", Family.CHAKRA, 0x49DE7B, 0xBDFFD0, Style.MOVEMENT, false,
                "body_enchantment_feather_falling dimension_portal");
        define(values, "green_rinnegan", Family.CHAKRA, 0x49DE7B, 0xBDFFD0, Style.SENSE, false,
                "sculk_resonance");
        define(values, "green_rinnegan", Family.CHAKRA, 0x49DE7B, 0xBDFFD0, Style.PROJECTILE, false,
                "ender_gates black_receivers");
        define(values, "green_rinnegan", Family.SEAL, 0x49DE7B, 0xBDFFD0, Style.UTILITY, false,
                "undying_seal undying_seal_ally");
        // Family.SUMMON with Style.FIELD. The next row pairs SUMMON with SUMMON, so the family
        // alone does not decide the style.
        define(values, "green_rinnegan", Family.SUMMON, 0x49DE7B, 0xBDFFD0, Style.FIELD, false,
                "soul_evocation soul_evocation_hands");
        define(values, "green_rinnegan", Family.SUMMON, 0x49DE7B, 0xBDFFD0, Style.SUMMON, false,
                "soul_evocation_familiar gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival");
        // select_dimension is first defined here. The kokugan, rinne_sharingan, sasuke_rinnegan
        // and urashiki_rinnegan rows list it with other families and colors for their own keys.
        define(values, "green_rinnegan", Family.CHAKRA, 0x49DE7B, 0xBDFFD0, Style.UTILITY, false,
                "soul_evocation_wololo select_dimension");
        define(values, "green_rinnegan", Family.CHAKRA, 0x49DE7B, 0xBDFFD0, Style.FIELD, false,
                "outer_path_chains");
        // A single-row power. hashirama_chakra/wood_dragon_bullet repeats chakra's WOOD PROJECTILE
        // fields.
        define(values, "hashirama_chakra", Family.WOOD, 0x59A34F, 0xCFED85, Style.PROJECTILE, false,
                "wood_dragon_bullet");
        define(values, "hikari_mangekyo_sharingan", Family.SUSANOO, 0xE52030, 0xFF69B4, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "hikari_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "yachihoko_branding yachihoko_absorption yachihoko_domination yachihoko_transfer yachihoko_memory_erasure engraved_tsukuyomi");
        define(values, "hikari_naka_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "hikari_naka_eternal_mangekyo_sharingan", Family.SUSANOO, 0xE52030, 0xFF69B4, Style.TRANSFORM, false,
                "full_susanoo perfect_susanoo susanoo_rib_cage skeletal_susanoo");
        // The only row for hiramekarei, a plain CHAKRA TRANSFORM with the id transform.
        define(values, "hiramekarei", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.TRANSFORM, false,
                "transform");
        define(values, "itachi_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "itachi_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.BEAM, true,
                "flamethrower");
        define(values, "itachi_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "tsukuyomi");
        define(values, "itachi_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "itachi_mangekyo_sharingan", Family.SUSANOO, 0xEF873A, 0xF7C9A6, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "itachi_mangekyo_sharingan", Family.SUSANOO, 0xEF873A, 0xF7C9A6, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "izuna_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "izuna_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false,
                "blink_counter");
        define(values, "izuna_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "mangekyo_mark");
        define(values, "izuna_mangekyo_sharingan", Family.SUSANOO, 0xE4C654, 0xF2E5B2, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "izuna_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "izuna_mangekyo_sharingan", Family.SUSANOO, 0xE4C654, 0xF2E5B2, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "jiraiya_chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.WEAPON, true,
                "odama_rasengan");
        // In kaguya_karma only the toggle row is persistent. The absorb, release and rift rows
        // share family and colors but differ in style and flag. momoshiki_karma below follows the
        // same pattern with its own color.
        define(values, "kaguya_karma", Family.YIN_YANG, 0xCCEDF2, 0xFFFFFF, Style.TRANSFORM, true,
                "kaguya_karma_toggle");
        define(values, "kaguya_karma", Family.YIN_YANG, 0xCCEDF2, 0xFFFFFF, Style.GUARD, false,
                "kaguya_karma_absorb");
        define(values, "kaguya_karma", Family.YIN_YANG, 0xCCEDF2, 0xFFFFFF, Style.BEAM, false,
                "kaguya_karma_release");
        define(values, "kaguya_karma", Family.YIN_YANG, 0xCCEDF2, 0xFFFFFF, Style.MOVEMENT, false,
                "kaguya_karma_rift");
        define(values, "kakashi_chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, true,
                "chidori");
        define(values, "kakashi_chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.PROJECTILE, false,
                "fireball_jutsu");
        define(values, "kid_sasuke_chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, true,
                "chidori");
        define(values, "kid_sasuke_chakra", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "three_tomoe_sharingan");
        // kokugan swaps color and accent between its UTILITY and MOVEMENT rows and its PROJECTILE
        // row. The boss isshiki rows reuse these two arrangements.
        define(values, "kokugan", Family.CHAKRA, 0xDDAA32, 0x17171D, Style.UTILITY, false,
                "kokugan sukunahikona sukunahikona_nullify daikokuten_store daikokuten_retrieve kokugan_perception chakra_erasure select_dimension");
        define(values, "kokugan", Family.CHAKRA, 0x17171D, 0xDDAA32, Style.PROJECTILE, false,
                "daikokuten_cubes daikokuten_pillars twin_crash");
        define(values, "kokugan", Family.CHAKRA, 0xDDAA32, 0x17171D, Style.MOVEMENT, false,
                "dimension_portal");
        // madara_chakra's majestic_destroyer_flame repeats chakra's FIRE WAVE values. chakra sorts
        // first, so INHERITED uses chakra's row.
        define(values, "madara_chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.WAVE, false,
                "majestic_destroyer_flame");
        // almighty_pull and, in the next row, almighty_push are first defined here. pain_chakra,
        // rinnegan and sasuke_rinnegan repeat the same GRAVITY pair for them.
        define(values, "madara_chakra", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.FIELD, false,
                "almighty_pull");
        define(values, "madara_chakra", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.WAVE, false,
                "almighty_push");
        define(values, "madara_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        // tenchi_gyakuten and korin share this GRAVITY UTILITY row. madara_mangekyo_sharingan and
        // the boss table repeat the same values under their own keys.
        define(values, "madara_eternal_mangekyo_sharingan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.UTILITY, false,
                "tenchi_gyakuten korin");
        define(values, "madara_eternal_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false,
                "blink_counter");
        define(values, "madara_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "mangekyo_mark");
        define(values, "madara_eternal_mangekyo_sharingan", Family.SUSANOO, 0x55505F, 0xB2B0B7, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "madara_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "madara_eternal_mangekyo_sharingan", Family.SUSANOO, 0x55505F, 0xB2B0B7, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "madara_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "madara_mangekyo_sharingan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.UTILITY, false,
                "tenchi_gyakuten korin");
        define(values, "madara_mangekyo_sharingan", Family.SUSANOO, 0x538CE5, 0xB1CBF3, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "madara_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "madara_mangekyo_sharingan", Family.SUSANOO, 0x538CE5, 0xB1CBF3, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "minato_chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.WEAPON, true,
                "rasengan");
        define(values, "minato_chakra", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false,
                "flying_raijin");
        define(values, "momoshiki_karma", Family.YIN_YANG, 0xE7526F, 0xFFFFFF, Style.TRANSFORM, true,
                "momoshiki_karma_toggle");
        define(values, "momoshiki_karma", Family.YIN_YANG, 0xE7526F, 0xFFFFFF, Style.GUARD, false,
                "momoshiki_karma_absorb");
        define(values, "momoshiki_karma", Family.YIN_YANG, 0xE7526F, 0xFFFFFF, Style.BEAM, false,
                "momoshiki_karma_release");
        define(values, "momoshiki_karma", Family.YIN_YANG, 0xE7526F, 0xFFFFFF, Style.MOVEMENT, false,
                "momoshiki_karma_rift");
        // naka_mangekyo_sharingan's WATER rows use a dark base with a bright accent,
        // 0x031323/0x29DCE8, across four styles.
        define(values, "naka_mangekyo_sharingan", Family.WATER, 0x031323, 0x29DCE8, Style.TRANSFORM, false,
                "meisui");
        define(values, "naka_mangekyo_sharingan", Family.WATER, 0x031323, 0x29DCE8, Style.FIELD, false,
                "meikai_no_uzu meisui_sphere");
        define(values, "naka_mangekyo_sharingan", Family.WATER, 0x031323, 0x29DCE8, Style.WEAPON, false,
                "meisui_tendrils");
        define(values, "naka_mangekyo_sharingan", Family.WATER, 0x031323, 0x29DCE8, Style.WAVE, false,
                "meisui_current meisui_wave");
        define(values, "naka_mangekyo_sharingan", Family.SUSANOO, 0x48C9DC, 0xAA55FF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "naka_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "naka_mangekyo_sharingan", Family.SUSANOO, 0x48C9DC, 0xAA55FF, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "naruto_chakra", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.WEAPON, true,
                "rasengan");
        define(values, "nine_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.UTILITY, false,
                "nine_tails_jinchuriki");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.TRANSFORM, false,
                "kurama_chakra_mode kurama_transformation bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.WEAPON, false,
                "kurama_chakra_arms");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.PROJECTILE, false,
                "kurama_chakra_transfer super_mini_beast_ball mini_rasenshuriken beast_ball_rasenshuriken");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.SENSE, false,
                "negative_emotions_sensing");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.WAVE, false,
                "tailed_beast_shockwave");
        define(values, "nine_tails_jinchuriki", Family.BEAST, 0xF5CB36, 0xFFF4AE, Style.WEAPON, true,
                "planetary_rasengan");
        // fireball is a different id from chakra's fireball_jutsu. The two keys share nothing, and
        // INHERITED keeps them as separate entries.
        define(values, "obito_chakra", Family.FIRE, 0xFF6625, 0xFFE79B, Style.PROJECTILE, false,
                "fireball");
        // kamui_intangibility is a persistent KAMUI GUARD. The boss row with the same id and
        // colors passes false.
        define(values, "obito_chakra", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.GUARD, true,
                "kamui_intangibility");
        define(values, "obito_chakra", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.WAVE, false,
                "almighty_push");
        define(values, "obito_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "obito_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.FIELD, false,
                "kamui_portal");
        define(values, "obito_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.GUARD, true,
                "kamui_intangibility");
        define(values, "obito_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false,
                "kamui_self_teleportation");
        // kamui_snipe and, two rows down, kamui_lightning_cutter are persistent. The other KAMUI
        // rows of this power are not.
        define(values, "obito_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.FIELD, true,
                "kamui_snipe");
        define(values, "obito_mangekyo_sharingan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.WEAPON, true,
                "kamui_lightning_cutter");
        define(values, "obito_mangekyo_sharingan", Family.SUSANOO, 0x48C9DC, 0xACE6EF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "obito_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "obito_mangekyo_sharingan", Family.SUSANOO, 0x48C9DC, 0xACE6EF, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "obito_rai_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "obito_rai_eternal_mangekyo_sharingan", Family.SUSANOO, 0x48C9DC, 0xACE6EF, Style.TRANSFORM, false,
                "full_susanoo perfect_susanoo susanoo_rib_cage skeletal_susanoo");
        define(values, "one_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "one_tails_jinchuriki", Family.BEAST, 0xD8B16C, 0xEFDFC4, Style.UTILITY, false,
                "one_tails_jinchuriki");
        define(values, "one_tails_jinchuriki", Family.BEAST, 0xD8B16C, 0xEFDFC4, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "one_tails_jinchuriki", Family.SAND, 0xD8B16C, 0xEFDFC4, Style.TRANSFORM, false,
                "shukaku_chakra_mode shukaku_transformation");
        define(values, "one_tails_jinchuriki", Family.SAND, 0xD8B16C, 0xEFDFC4, Style.WEAPON, true,
                "shukaku_chakra_arms");
        define(values, "one_tails_jinchuriki", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.PROJECTILE, true,
                "shukaku_air_bullet shukaku_sand_seal");
        define(values, "one_tails_jinchuriki", Family.BEAST, 0xD8B16C, 0xEFDFC4, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "one_tails_jinchuriki", Family.BEAST, 0xD8B16C, 0xEFDFC4, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "one_tails_jinchuriki", Family.BEAST, 0xD8B16C, 0xEFDFC4, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // pain_chakra's preta_path_absorption is a persistent GRAVITY GUARD. Direct lookups for
        // pain_chakra return this row, while unlisted powers get blue_rinnegan's non-persistent
        // CHAKRA version through INHERITED.
        define(values, "pain_chakra", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.FIELD, false,
                "almighty_pull");
        define(values, "pain_chakra", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.WAVE, false,
                "almighty_push");
        define(values, "pain_chakra", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.GUARD, true,
                "preta_path_absorption");
        // rai_mangekyo_sharingan groups several weapon ids in one SHADOW WEAPON row with a brown
        // base pair.
        define(values, "rai_mangekyo_sharingan", Family.SHADOW, 0x6E502C, 0xF6C76A, Style.WEAPON, false,
                "bukishokan kagekaji kagekaji_sword kagekaji_spear kagekaji_axe kagekaji_shuriken");
        define(values, "rai_mangekyo_sharingan", Family.CHAKRA, 0xE52A3F, 0xFFD7D7, Style.PROJECTILE, false,
                "chakra_detonation");
        define(values, "rai_mangekyo_sharingan", Family.SUSANOO, 0xEE4545, 0x0080FF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "rai_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "rai_mangekyo_sharingan", Family.SUSANOO, 0xEE4545, 0x0080FF, Style.PROJECTILE, false,
                "yasaka_magatama");
        // red_rinnegan's own id is GRAVITY SENSE persistent, like golden_rinnegan's, but with the
        // red pair its other rows share.
        define(values, "red_rinnegan", Family.GRAVITY, 0xFF3028, 0xFFD0A8, Style.SENSE, true,
                "red_rinnegan");
        define(values, "red_rinnegan", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.PROJECTILE, false,
                "black_receivers red_rinnegan_release momoshiki_elemental_barrage");
        define(values, "red_rinnegan", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.FIELD, false,
                "outer_path_chains");
        define(values, "red_rinnegan", Family.SUMMON, 0xFF3028, 0xFFD0A8, Style.SUMMON, false,
                "gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival");
        define(values, "red_rinnegan", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.GUARD, false,
                "red_rinnegan_absorption preta_path_absorption");
        define(values, "rin_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "rin_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "echo recurrence");
        define(values, "rin_mangekyo_sharingan", Family.SUSANOO, 0xEF91BF, 0xF7CDE2, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "rin_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "rin_mangekyo_sharingan", Family.SUSANOO, 0xEF91BF, 0xF7CDE2, Style.PROJECTILE, false,
                "yasaka_magatama");
        // rinne_sharingan gives almost every row a different family and pair: SHARINGAN, BONE,
        // TAIJUTSU, YANG, GRAVITY, DARK and CHAKRA.
        define(values, "rinne_sharingan", Family.SHARINGAN, 0xCA253B, 0xF5C9D0, Style.SENSE, true,
                "rinne_sharingan_awakening");
        define(values, "rinne_sharingan", Family.BONE, 0xA0A0A0, 0xEEE7D8, Style.PROJECTILE, false,
                "all_killing_ash_bones");
        define(values, "rinne_sharingan", Family.TAIJUTSU, 0xEEE7D8, 0xFFFFFF, Style.WAVE, false,
                "eighty_gods_vacuum_attack");
        define(values, "rinne_sharingan", Family.YANG, 0xEEE7D8, 0xFFFFFF, Style.PROJECTILE, false,
                "rabbit_hair_needle");
        define(values, "rinne_sharingan", Family.GRAVITY, 0xB8B8C0, 0xE6E5EA, Style.FIELD, false,
                "heavenly_gravity");
        define(values, "rinne_sharingan", Family.DARK, 0x060608, 0x57575B, Style.FIELD, false,
                "expansive_truth_seeking_ball");
        define(values, "rinne_sharingan", Family.CHAKRA, 0xC94E7B, 0xFFFFFF, Style.UTILITY, false,
                "select_dimension");
        define(values, "rinne_sharingan", Family.CHAKRA, 0xC94E7B, 0xFFFFFF, Style.MOVEMENT, false,
                "dimension_portal");
        define(values, "rinne_sharingan", Family.CHAKRA, 0xC94E7B, 0xFFFFFF, Style.GUARD, false,
                "preta_path_absorption");
        // rinnegan/rinnegan is first defined here. sasuke_rinnegan lists rinnegan again in its own
        // persistent SENSE row.
        define(values, "rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.SENSE, true,
                "rinnegan");
        define(values, "rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.WAVE, false,
                "almighty_push");
        define(values, "rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.FIELD, false,
                "almighty_pull chibaku_tensei");
        // King_of_hell, the shared summon ids and the animal_path ids sit in one SUMMON row.
        // sasuke_rinnegan repeats this list exactly.
        define(values, "rinnegan", Family.SUMMON, 0xA3D2C0, 0xF1FFEF, Style.SUMMON, false,
                "king_of_hell gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival animal_path_panda animal_path_ox animal_path_bird animal_path_chameleon animal_path_dog");
        define(values, "rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.GUARD, true,
                "preta_path_absorption");
        define(values, "rinnegan", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.PROJECTILE, false,
                "asura_missiles black_receivers asura_attack");
        define(values, "rinnegan", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.FIELD, false,
                "outer_path_chains");
        define(values, "rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.UTILITY, false,
                "human_path");
        define(values, "rinnegan", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.BEAM, false,
                "flaming_arrow_arm");
        // rinnegan's susanoo rows use 0xA577ED/0xE6D5FF, the pair the boss susanoo_guard and
        // susanoo_slash rows also use.
        define(values, "rinnegan", Family.SUSANOO, 0xA577ED, 0xE6D5FF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "sarada_fugaku_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "sarada_fugaku_eternal_mangekyo_sharingan", Family.SUSANOO, 0x800020, 0xFFFFFF, Style.TRANSFORM, false,
                "full_susanoo perfect_susanoo susanoo_rib_cage skeletal_susanoo");
        // sarada_mangekyo_sharingan has no mangekyo_sharingan or izanami row. Those ids resolve
        // for it through INHERITED.
        define(values, "sarada_mangekyo_sharingan", Family.SUSANOO, 0x800020, 0xFFFFFF, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "sarada_mangekyo_sharingan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.GUARD, false,
                "ohirume_creation ohirume_defense");
        define(values, "sarada_mangekyo_sharingan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.FIELD, false,
                "ohirume_attraction ohirume_crush");
        define(values, "sarada_mangekyo_sharingan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.MOVEMENT, false,
                "ohirume_flight");
        define(values, "sarada_mangekyo_sharingan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.WAVE, false,
                "ohirume_detonation");
        // sasuke_chakra repeats adult_sasuke_chakra's amaterasu values under its own key.
        define(values, "sasuke_chakra", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, true,
                "amaterasu");
        define(values, "sasuke_chakra", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.WEAPON, true,
                "chidori onyx_chidori");
        define(values, "sasuke_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "sasuke_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.BEAM, true,
                "flamethrower");
        define(values, "sasuke_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.WEAPON, false,
                "kagutsuchi_katana");
        define(values, "sasuke_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, false,
                "amaterasu_flame_wall kagutsuchi_flame_spikes");
        // blaze_release is persistent here, but sasuke_rinnegan's row for it passes false.
        // INHERITED keeps eternal_mangekyo_sharingan's persistent row.
        define(values, "sasuke_mangekyo_sharingan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, true,
                "blaze_release");
        define(values, "sasuke_mangekyo_sharingan", Family.SUSANOO, 0xAD64E6, 0xDAB9F3, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "sasuke_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "sasuke_mangekyo_sharingan", Family.SUSANOO, 0xAD64E6, 0xDAB9F3, Style.PROJECTILE, false,
                "yasaka_magatama");
        // One persistent SENSE row holds both sasuke_rinnegan and rinnegan as ids for this power.
        define(values, "sasuke_rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.SENSE, true,
                "sasuke_rinnegan rinnegan");
        define(values, "sasuke_rinnegan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false,
                "amenotejikara");
        define(values, "sasuke_rinnegan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.UTILITY, false,
                "select_dimension");
        define(values, "sasuke_rinnegan", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.FIELD, false,
                "dimension_portal");
        define(values, "sasuke_rinnegan", Family.LIGHTNING, 0x7C9DFF, 0xE7F8FF, Style.PROJECTILE, false,
                "indras_arrow");
        define(values, "sasuke_rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.WAVE, false,
                "almighty_push");
        define(values, "sasuke_rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.FIELD, false,
                "almighty_pull chibaku_tensei");
        define(values, "sasuke_rinnegan", Family.SUMMON, 0xA3D2C0, 0xF1FFEF, Style.SUMMON, false,
                "king_of_hell gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival animal_path_panda animal_path_ox animal_path_bird animal_path_chameleon animal_path_dog");
        define(values, "sasuke_rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.GUARD, true,
                "preta_path_absorption");
        define(values, "sasuke_rinnegan", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.PROJECTILE, false,
                "asura_missiles black_receivers asura_attack");
        define(values, "sasuke_rinnegan", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.FIELD, false,
                "outer_path_chains");
        define(values, "sasuke_rinnegan", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.UTILITY, false,
                "human_path");
        define(values, "sasuke_rinnegan", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.BEAM, false,
                "flaming_arrow_arm");
        // sasuke_rinnegan also carries the sharingan ids, so direct lookup hits for them under
        // this power without the '#' source path.
        define(values, "sasuke_rinnegan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "sasuke_rinnegan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.BEAM, true,
                "flamethrower");
        define(values, "sasuke_rinnegan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "tsukuyomi");
        define(values, "sasuke_rinnegan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.WEAPON, false,
                "kagutsuchi_katana");
        // blaze_release is grouped here with the flame ids in a non-persistent FIELD row, unlike
        // its persistent rows in other powers.
        define(values, "sasuke_rinnegan", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, false,
                "amaterasu_flame_wall kagutsuchi_flame_spikes blaze_release");
        define(values, "sasuke_rinnegan", Family.SUSANOO, 0xAD64E6, 0xDAB9F3, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        // The senjutsu ids are persistent TRANSFORM rows named without _toggle. chakra's *_toggle
        // ids are different, non-persistent keys.
        define(values, "senjutsu", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.TRANSFORM, true,
                "toad_sage_mode snake_sage_mode slug_sage_mode enderman_sage_mode creeper_sage_mode wolf_sage_mode axolotl_sage_mode six_paths_sage_mode");
        define(values, "seven_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "seven_tails_jinchuriki", Family.BEAST, 0x415C8C, 0xB3BDD1, Style.UTILITY, false,
                "seven_tails_jinchuriki");
        define(values, "seven_tails_jinchuriki", Family.BEAST, 0x415C8C, 0xB3BDD1, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "seven_tails_jinchuriki", Family.INSECT, 0x415C8C, 0xB3BDD1, Style.TRANSFORM, false,
                "chomei_chakra_mode chomei_transformation");
        define(values, "seven_tails_jinchuriki", Family.INSECT, 0x415C8C, 0xB3BDD1, Style.WEAPON, true,
                "chomei_chakra_arms");
        define(values, "seven_tails_jinchuriki", Family.INSECT, 0xB6A135, 0xFFF48E, Style.PROJECTILE, true,
                "chomei_scale_powder");
        define(values, "seven_tails_jinchuriki", Family.INSECT, 0xB6A135, 0xFFF48E, Style.GUARD, true,
                "chomei_cocoon");
        define(values, "seven_tails_jinchuriki", Family.BEAST, 0x415C8C, 0xB3BDD1, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "seven_tails_jinchuriki", Family.BEAST, 0x415C8C, 0xB3BDD1, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "seven_tails_jinchuriki", Family.BEAST, 0x415C8C, 0xB3BDD1, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // Four sharingan ids share one persistent SENSE row. kid_sasuke_chakra lists
        // three_tomoe_sharingan again under its own key.
        define(values, "sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "one_tomoe_sharingan two_tomoe_sharingan three_tomoe_sharingan sharingan_reflexes");
        define(values, "sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.PROJECTILE, false,
                "genjutsu shackling_stakes");
        define(values, "sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.GUARD, false,
                "mirror_heaven_earth izanagi");
        define(values, "sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, false,
                "jutsu_copying");
        define(values, "shin_baru_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "shin_baru_eternal_mangekyo_sharingan", Family.SUSANOO, 0xEE4545, 0xF7ABAB, Style.TRANSFORM, false,
                "full_susanoo perfect_susanoo susanoo_rib_cage skeletal_susanoo");
        define(values, "shisui_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "shisui_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false,
                "kotoamatsukami kotoamatsukami_area");
        define(values, "shisui_mangekyo_sharingan", Family.SUSANOO, 0x75CB57, 0xC0E7B3, Style.TRANSFORM, false,
                "susanoo_rib_cage skeletal_susanoo full_susanoo perfect_susanoo");
        define(values, "shisui_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.UTILITY, false,
                "izanami");
        define(values, "shisui_mangekyo_sharingan", Family.SUSANOO, 0x75CB57, 0xC0E7B3, Style.PROJECTILE, false,
                "yasaka_magatama");
        define(values, "shisui_naori_eternal_mangekyo_sharingan", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.SENSE, true,
                "mangekyo_sharingan");
        define(values, "shisui_naori_eternal_mangekyo_sharingan", Family.SUSANOO, 0x75CB57, 0xC0E7B3, Style.TRANSFORM, false,
                "full_susanoo perfect_susanoo susanoo_rib_cage skeletal_susanoo");
        define(values, "six_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "six_tails_jinchuriki", Family.BEAST, 0xE4E9F4, 0xF4F6FA, Style.UTILITY, false,
                "six_tails_jinchuriki");
        define(values, "six_tails_jinchuriki", Family.BEAST, 0xE4E9F4, 0xF4F6FA, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "six_tails_jinchuriki", Family.POISON, 0xE4E9F4, 0xF4F6FA, Style.TRANSFORM, false,
                "saiken_chakra_mode saiken_transformation");
        define(values, "six_tails_jinchuriki", Family.POISON, 0xE4E9F4, 0xF4F6FA, Style.WEAPON, true,
                "saiken_chakra_arms");
        define(values, "six_tails_jinchuriki", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.BEAM, true,
                "saiken_acid_stream");
        define(values, "six_tails_jinchuriki", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.PROJECTILE, true,
                "saiken_corrosive_gas");
        define(values, "six_tails_jinchuriki", Family.BEAST, 0xE4E9F4, 0xF4F6FA, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "six_tails_jinchuriki", Family.BEAST, 0xE4E9F4, 0xF4F6FA, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "six_tails_jinchuriki", Family.BEAST, 0xE4E9F4, 0xF4F6FA, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // ten_tails_jinchuriki lists many other beasts' ids under its own power, each with that
        // beast's element colors. ten_tails sorts before three_tails and two_tails, so for ids
        // such as matatabi_blue_fireball and isobu_water_blast the INHERITED copy comes from here.
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.UTILITY, false,
                "ten_tails_jinchuriki");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.TRANSFORM, false,
                "ten_tails_chakra_mode");
        define(values, "ten_tails_jinchuriki", Family.SEAL, 0xE9C564, 0xFFF8D3, Style.FIELD, false,
                "six_paths_ten_tails_coffin_seal");
        define(values, "ten_tails_jinchuriki", Family.WOOD, 0x59A34F, 0xCFED85, Style.SUMMON, false,
                "manifest_god_tree");
        // absorb_god_tree passes false and absorbed_god_tree passes true. The near-identical ids
        // are different keys with different flags.
        define(values, "ten_tails_jinchuriki", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.TRANSFORM, false,
                "absorb_god_tree");
        define(values, "ten_tails_jinchuriki", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.TRANSFORM, true,
                "absorbed_god_tree");
        define(values, "ten_tails_jinchuriki", Family.SAND, 0xCDA55A, 0xF8E3A7, Style.PROJECTILE, true,
                "shukaku_air_bullet shukaku_sand_seal");
        define(values, "ten_tails_jinchuriki", Family.FIRE, 0x268BFA, 0xA8D0FD, Style.PROJECTILE, true,
                "matatabi_blue_fireball");
        define(values, "ten_tails_jinchuriki", Family.FIRE, 0x268BFA, 0xA8D0FD, Style.WEAPON, true,
                "matatabi_cat_claw");
        define(values, "ten_tails_jinchuriki", Family.WATER, 0x238FDD, 0xBAF6FF, Style.PROJECTILE, true,
                "isobu_water_blast");
        define(values, "ten_tails_jinchuriki", Family.WATER, 0x238FDD, 0xBAF6FF, Style.WEAPON, true,
                "isobu_coral_palm");
        define(values, "ten_tails_jinchuriki", Family.LAVA, 0xFC4D24, 0xFFD14B, Style.PROJECTILE, true,
                "son_goku_scorching_rocks son_goku_lava_eruption");
        define(values, "ten_tails_jinchuriki", Family.BOIL, 0xD9F1E5, 0xFFFFFF, Style.PROJECTILE, true,
                "kokuo_unrivalled_strength kokuo_horn_charge");
        define(values, "ten_tails_jinchuriki", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.BEAM, true,
                "saiken_acid_stream");
        define(values, "ten_tails_jinchuriki", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.PROJECTILE, true,
                "saiken_corrosive_gas");
        define(values, "ten_tails_jinchuriki", Family.INSECT, 0xB6A135, 0xFFF48E, Style.PROJECTILE, true,
                "chomei_scale_powder");
        define(values, "ten_tails_jinchuriki", Family.INSECT, 0xB6A135, 0xFFF48E, Style.GUARD, true,
                "chomei_cocoon");
        define(values, "ten_tails_jinchuriki", Family.INK, 0x263846, 0xA5CBD0, Style.BEAM, true,
                "gyuki_ink_stream");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.WAVE, true,
                "gyuki_tentacle_sweep");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.PROJECTILE, false,
                "kurama_chakra_transfer super_mini_beast_ball mini_rasenshuriken beast_ball_rasenshuriken");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.SENSE, false,
                "negative_emotions_sensing");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.WAVE, false,
                "tailed_beast_shockwave");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "ten_tails_jinchuriki", Family.BEAST, 0xE8873A, 0xFFE29D, Style.WEAPON, false,
                "kurama_chakra_arms");
        // tenseigan's own id is persistent SENSE. The boss toneri_* rows later reuse the pairs of
        // the tenseigan attraction, absorption, wheel and curse rows under other ids.
        define(values, "tenseigan", Family.BYAKUGAN, 0x63F1E8, 0xD9FFFF, Style.SENSE, true,
                "tenseigan");
        define(values, "tenseigan", Family.BYAKUGAN, 0x63F1E8, 0xD9FFFF, Style.TRANSFORM, true,
                "tenseigan_chakra_mode");
        // Two GRAVITY ids in one WAVE row. The boss toneri_attraction and toneri_repulsion row
        // repeats the family, colors and style.
        define(values, "tenseigan", Family.GRAVITY, 0x75F5D8, 0xF1FFFF, Style.WAVE, false,
                "tenseigan_attraction tenseigan_repulsion");
        define(values, "tenseigan", Family.CHAKRA, 0x75F5D8, 0xD9FFFF, Style.FIELD, true,
                "tenseigan_chakra_absorption");
        define(values, "tenseigan", Family.STEEL, 0xFFD66B, 0xFFF5C5, Style.BEAM, false,
                "golden_wheel_reincarnation_explosion");
        define(values, "tenseigan", Family.WIND, 0xBBF5EC, 0xFFFFFF, Style.PROJECTILE, false,
                "silver_wheel_reincarnation_explosion");
        define(values, "tenseigan", Family.CHAKRA, 0x46E85A, 0xC4FFA5, Style.PROJECTILE, false,
                "puppet_cursing_sphere");
        define(values, "three_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "three_tails_jinchuriki", Family.BEAST, 0x929BA5, 0xD3D7DB, Style.UTILITY, false,
                "three_tails_jinchuriki");
        define(values, "three_tails_jinchuriki", Family.BEAST, 0x929BA5, 0xD3D7DB, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "three_tails_jinchuriki", Family.WATER, 0x929BA5, 0xD3D7DB, Style.TRANSFORM, false,
                "isobu_chakra_mode isobu_transformation");
        define(values, "three_tails_jinchuriki", Family.WATER, 0x929BA5, 0xD3D7DB, Style.WEAPON, true,
                "isobu_chakra_arms");
        define(values, "three_tails_jinchuriki", Family.WATER, 0x238FDD, 0xBAF6FF, Style.PROJECTILE, true,
                "isobu_water_blast");
        define(values, "three_tails_jinchuriki", Family.WATER, 0x238FDD, 0xBAF6FF, Style.WEAPON, true,
                "isobu_coral_palm");
        define(values, "three_tails_jinchuriki", Family.BEAST, 0x929BA5, 0xD3D7DB, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "three_tails_jinchuriki", Family.BEAST, 0x929BA5, 0xD3D7DB, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "three_tails_jinchuriki", Family.BEAST, 0x929BA5, 0xD3D7DB, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // truth_seeking_orbs/truth_seeking_orbs is a persistent GUARD. The boss id of the same
        // name passes false and lives in the other table.
        define(values, "truth_seeking_orbs", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.GUARD, true,
                "truth_seeking_orbs");
        define(values, "truth_seeking_orbs", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.PROJECTILE, false,
                "shoot_truth_seeking_orb");
        define(values, "truth_seeking_orbs", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.FIELD, false,
                "truth_seeking_orb_scorched_earth");
        define(values, "truth_seeking_orbs", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.GUARD, false,
                "truth_seeking_orb_shield");
        define(values, "truth_seeking_orbs", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.WEAPON, false,
                "truth_seeking_orb_staff");
        define(values, "two_tails_jinchuriki", Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Style.MOVEMENT, false,
                "visit_inner_world");
        define(values, "two_tails_jinchuriki", Family.BEAST, 0x268BFA, 0xA8D0FD, Style.UTILITY, false,
                "two_tails_jinchuriki");
        define(values, "two_tails_jinchuriki", Family.BEAST, 0x268BFA, 0xA8D0FD, Style.PROJECTILE, true,
                "tailed_beast_bomb spiralling_strife_spheres spiralling_absorption_sphere");
        define(values, "two_tails_jinchuriki", Family.FIRE, 0x268BFA, 0xA8D0FD, Style.TRANSFORM, false,
                "matatabi_chakra_mode matatabi_transformation");
        define(values, "two_tails_jinchuriki", Family.FIRE, 0x268BFA, 0xA8D0FD, Style.WEAPON, true,
                "matatabi_chakra_arms matatabi_cat_claw");
        define(values, "two_tails_jinchuriki", Family.FIRE, 0x268BFA, 0xA8D0FD, Style.PROJECTILE, true,
                "matatabi_blue_fireball");
        define(values, "two_tails_jinchuriki", Family.BEAST, 0x268BFA, 0xA8D0FD, Style.WEAPON, true,
                "planetary_rasengan");
        define(values, "two_tails_jinchuriki", Family.BEAST, 0x268BFA, 0xA8D0FD, Style.PROJECTILE, false,
                "mini_rasenshuriken beast_ball_rasenshuriken super_mini_beast_ball");
        define(values, "two_tails_jinchuriki", Family.BEAST, 0x268BFA, 0xA8D0FD, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form baryon_mode");
        // urashiki_rinnegan's rows match blue_rinnegan's urashiki rows in family and accents but
        // use 0x800020 as color. The boss urashiki rows copy this pair.
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xD791A5, Style.SENSE, true,
                "urashiki_rinnegan");
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xD791A5, Style.GUARD, false,
                "preta_path_absorption urashiki_chakra_barrier");
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xD791A5, Style.UTILITY, false,
                "select_dimension");
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xD791A5, Style.MOVEMENT, false,
                "dimension_portal");
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xFF6473, Style.PROJECTILE, false,
                "urashiki_fishing_hook amenosubaruboshinomikoto urashiki_stolen_release");
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xD791A5, Style.FIELD, false,
                "palace_of_the_dragon_king outer_path_chains");
        define(values, "urashiki_rinnegan", Family.CHAKRA, 0x800020, 0xD791A5, Style.PROJECTILE, false,
                "black_receivers");
        define(values, "urashiki_rinnegan", Family.SUMMON, 0x800020, 0xD791A5, Style.SUMMON, false,
                "gedo_mazo phantom_dragons_nine_consuming_seals ten_tails_revival");
        define(values, "warden_jinchuriki", Family.BEAST, 0x18505B, 0x7DEFDB, Style.UTILITY, false,
                "warden_jinchuriki");
        define(values, "warden_jinchuriki", Family.BEAST, 0x18505B, 0x7DEFDB, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form bijuu_skeletal_demon_form warden_chakra_mode");
        define(values, "warden_jinchuriki", Family.BEAST, 0x48BEB9, 0xB1FFF1, Style.BEAM, false,
                "warden_sonic_boom");
        define(values, "warden_jinchuriki", Family.BEAST, 0x18505B, 0x7DEFDB, Style.WAVE, false,
                "warden_resonant_roar warden_darkness_pulse");
        define(values, "warden_jinchuriki", Family.BEAST, 0x18505B, 0x7DEFDB, Style.SENSE, false,
                "warden_echo_sense");
        // wither_jinchuriki splits its TRANSFORM ids across three color pairs, so bijuu_aura_form
        // and bijuu_skeletal_demon_form get different colors under this power.
        define(values, "wither_jinchuriki", Family.BEAST, 0x454459, 0xAFDAE3, Style.UTILITY, false,
                "wither_jinchuriki");
        define(values, "wither_jinchuriki", Family.BEAST, 0x19DCE2, 0xB9FAFB, Style.TRANSFORM, false,
                "bijuu_aura_form bijuu_demon_form");
        define(values, "wither_jinchuriki", Family.BEAST, 0x19DCE2, 0x181C20, Style.TRANSFORM, false,
                "bijuu_skeletal_demon_form");
        define(values, "wither_jinchuriki", Family.BEAST, 0x454459, 0xAFDAE3, Style.TRANSFORM, false,
                "wither_chakra_mode");
        define(values, "wither_jinchuriki", Family.BEAST, 0x454459, 0xAFDAE3, Style.PROJECTILE, false,
                "wither_skull");
        define(values, "wither_jinchuriki", Family.BEAST, 0x387BA3, 0x99E3EE, Style.PROJECTILE, false,
                "charged_wither_skull");
        define(values, "wither_jinchuriki", Family.BEAST, 0x454459, 0xAFDAE3, Style.WAVE, false,
                "withering_burst");
        // Last catalog row. Everything defined up to here feeds CATALOG and therefore INHERITED.
        define(values, "wither_jinchuriki", Family.BEAST, 0x454459, 0xAFDAE3, Style.GUARD, true,
                "wither_armor");
        // Wraps the finished map in a read-only view that reads through to values. For that reason
        // the boss table below starts from a new map instead of clearing this one; clearing would
        // empty CATALOG too.
        CATALOG = Collections.unmodifiableMap(values);
        // Builds the per-ability fallbacks from CATALOG alone, before BOSS_CASTS exists. Boss ids
        // therefore never become shared fallbacks.
        Map<String, AbilityVisualProfile> inherited = new LinkedHashMap<>();
        for (var entry : CATALOG.entrySet()) {
            String key = entry.getKey();
            // Cuts each key after the '/' that define inserted, so adult_sasuke_chakra/amaterasu
            // becomes amaterasu. putIfAbsent keeps the first profile in CATALOG order and ignores
            // later powers listing the same id.
            inherited.putIfAbsent(key.substring(key.indexOf('/') + 1), entry.getValue());
        }
        INHERITED = Collections.unmodifiableMap(inherited);
        // A fresh map, so duplicate checks for the boss table see only boss rows. Collisions with
        // catalog keys cannot occur anyway, since no catalog power is named boss_combat.
        values = new LinkedHashMap<>();
        // Every boss row uses the power boss_combat and passes false for persistent. These are
        // reached by forAbility only when the caller's power normalizes to boss_combat.
        define(values, "boss_combat", Family.GRAVITY, 0x75F5D8, 0xF1FFFF, Style.WAVE, false, "toneri_attraction toneri_repulsion");
        define(values, "boss_combat", Family.CHAKRA, 0x75F5D8, 0xD9FFFF, Style.FIELD, false, "toneri_absorption");
        define(values, "boss_combat", Family.STEEL, 0xFFD66B, 0xFFF5C5, Style.BEAM, false, "toneri_golden_wheel");
        define(values, "boss_combat", Family.WIND, 0xBBF5EC, 0xFFFFFF, Style.PROJECTILE, false, "toneri_silver_wheel");
        define(values, "boss_combat", Family.CHAKRA, 0x46E85A, 0xC4FFA5, Style.PROJECTILE, false, "toneri_puppet_curse");
        // The isshiki rows reuse kokugan's two arrangements of 0xDDAA32 and 0x17171D, with color
        // and accent swapped for the projectile row.
        define(values, "boss_combat", Family.CHAKRA, 0xDDAA32, 0x17171D, Style.UTILITY, false, "isshiki_shrink isshiki_store isshiki_retrieve");
        define(values, "boss_combat", Family.CHAKRA, 0x17171D, 0xDDAA32, Style.PROJECTILE, false, "isshiki_cubes isshiki_pillars isshiki_twin_crash");
        define(values, "boss_combat", Family.CHAKRA, 0xDDAA32, 0x17171D, Style.GUARD, false, "isshiki_absorption");
        define(values, "boss_combat", Family.CHAKRA, 0xFF2038, 0xFFC2BF, Style.MOVEMENT, false, "kinshiki_charge");
        define(values, "boss_combat", Family.CHAKRA, 0xFF2038, 0xFFC2BF, Style.WEAPON, false, "kinshiki_axe_sweep");
        define(values, "boss_combat", Family.CHAKRA, 0xFF2038, 0xFFC2BF, Style.WAVE, false, "kinshiki_ground_slam");
        define(values, "boss_combat", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.UTILITY, false, "tenchi_gyakuten korin");
        // susanoo_guard and susanoo_slash share rinnegan's susanoo pair and differ only in style.
        define(values, "boss_combat", Family.SUSANOO, 0xA577ED, 0xE6D5FF, Style.GUARD, false, "susanoo_guard");
        define(values, "boss_combat", Family.SUSANOO, 0xA577ED, 0xE6D5FF, Style.WEAPON, false, "susanoo_slash");
        // The boss yasaka_magatama uses 0x75CB57/0xC0E7B3, the pair of shisui_mangekyo_sharingan's
        // row, not the one INHERITED holds for this id.
        define(values, "boss_combat", Family.SUSANOO, 0x75CB57, 0xC0E7B3, Style.PROJECTILE, false, "yasaka_magatama");
        define(values, "boss_combat", Family.TAIJUTSU, 0xD9CDBB, 0xFFEFDE, Style.GUARD, false, "projectile_deflection");
        define(values, "boss_combat", Family.INSECT, 0xEAE5C7, 0xFFFAEB, Style.GUARD, false, "cocoon_guard");
        define(values, "boss_combat", Family.WIND, 0xABDFD2, 0xF5FFFF, Style.PROJECTILE, false, "drilling_air_bullet");
        define(values, "boss_combat", Family.SAND, 0xD0AF74, 0xF8E3A7, Style.FIELD, false, "desert_seal");
        define(values, "boss_combat", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.GUARD, false, "kamui_intangibility");
        define(values, "boss_combat", Family.KAMUI, 0x702799, 0xD6A8E6, Style.MOVEMENT, false, "kamui_reposition");
        define(values, "boss_combat", Family.FIRE, 0xEE5422, 0xFFE79B, Style.GUARD, false, "uchiha_flame_formation");
        // Same colors as the catalog amaterasu rows but non-persistent. A boss cast and a catalog
        // power asking for amaterasu can therefore differ in the flag.
        define(values, "boss_combat", Family.SHARINGAN, 0x38263F, 0xD076F6, Style.FIELD, false, "amaterasu");
        define(values, "boss_combat", Family.SHARINGAN, 0xCF2E50, 0xFFB6CE, Style.FIELD, false, "tsukuyomi");
        define(values, "boss_combat", Family.KAMUI, 0xA27CCF, 0xF0DEFF, Style.MOVEMENT, false, "amenotejikara");
        // preta_absorption is a different id from preta_path_absorption, so it matches none of the
        // catalog rows for that ability.
        define(values, "boss_combat", Family.GRAVITY, 0xB073ED, 0xEBDBFF, Style.GUARD, false, "preta_absorption");
        define(values, "boss_combat", Family.YIN_YANG, 0x948B9D, 0xE4E1EF, Style.SUMMON, false, "limbo");
        // The boss truth_seeking_orbs passes false, while the catalog row with the same ability id
        // passes true.
        define(values, "boss_combat", Family.YIN_YANG, 0xE4E1EF, 0xA889DE, Style.GUARD, false, "truth_seeking_orbs");
        define(values, "boss_combat", Family.STEEL, 0x98AFBF, 0xEAF5FF, Style.PROJECTILE, false, "senbon_volley scythe_throw");
        define(values, "boss_combat", Family.WATER, 0x238FDD, 0xBAF6FF, Style.PROJECTILE, false, "water_needles puppet_water_jet");
        define(values, "boss_combat", Family.ICE, 0x73CEF4, 0xF0FFFF, Style.FIELD, false, "ice_spikes");
        define(values, "boss_combat", Family.POISON, 0xA2C35A, 0xE8F9B4, Style.PROJECTILE, false, "poison_senbon");
        define(values, "boss_combat", Family.PAPER, 0xF5F0DD, 0xFFFFFF, Style.PROJECTILE, false, "paper_spear");
        define(values, "boss_combat", Family.PAPER, 0xF4F0DD, 0xFFFFFF, Style.FIELD, false, "paper_binding");
        define(values, "boss_combat", Family.PAPER, 0xE5E1D4, 0xFFFFFF, Style.TRANSFORM, false, "shikigami_dance");
        define(values, "boss_combat", Family.SHADOW, 0x171316, 0x857880, Style.FIELD, false, "earth_grudge_fear");
        define(values, "boss_combat", Family.STEEL, 0xCBD9E3, 0xF2F7FF, Style.WEAPON, false, "kusanagi_extension scythe_sweep");
        define(values, "boss_combat", Family.YANG, 0xA7BC96, 0xEFE4D2, Style.TRANSFORM, false, "skin_shedding");
        define(values, "boss_combat", Family.BEAST, 0xDDD1B2, 0xFFF2CA, Style.MOVEMENT, false, "beast_full_charge");
        define(values, "boss_combat", Family.BEAST, 0xDDD1B2, 0xEFE4CE, Style.WAVE, false, "tail_sweep wing_strike beast_roar");
        define(values, "boss_combat", Family.BEAST, 0xDDD1B2, 0xEFE4CE, Style.WEAPON, false, "claw_strike");
        define(values, "boss_combat", Family.SEAL, 0x9B0718, 0xEF8174, Style.FIELD, false, "blood_collection jashin_ritual");
        define(values, "boss_combat", Family.SEAL, 0x9B0718, 0xEF8174, Style.WEAPON, false, "curse_strike");
        define(values, "boss_combat", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.GUARD, false, "red_rinnegan_absorption");
        define(values, "boss_combat", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.PROJECTILE, false, "red_rinnegan_release momoshiki_elemental_barrage momoshiki_giant_rasengan");
        define(values, "boss_combat", Family.EARTH, 0xA58B70, 0xE5CFAC, Style.PROJECTILE, false, "inukaitakerunomikoto");
        define(values, "boss_combat", Family.FIRE, 0xFF7E23, 0xFFE2A1, Style.PROJECTILE, false, "pheasant_hunt");
        define(values, "boss_combat", Family.CHAKRA, 0xFF3028, 0xFFD0A8, Style.WEAPON, false, "momoshiki_chakra_weapons");
        // The urashiki boss rows repeat urashiki_rinnegan's pairs. The rewind and origami row
        // instead uses blue_rinnegan's 0x268BFF base.
        define(values, "boss_combat", Family.CHAKRA, 0x800020, 0xFF6473, Style.PROJECTILE, false, "urashiki_fishing_hook amenosubaruboshinomikoto urashiki_stolen_release");
        define(values, "boss_combat", Family.CHAKRA, 0x800020, 0xD791A5, Style.GUARD, false, "urashiki_chakra_barrier");
        define(values, "boss_combat", Family.CHAKRA, 0x800020, 0xD791A5, Style.FIELD, false, "palace_of_the_dragon_king");
        define(values, "boss_combat", Family.CHAKRA, 0x268BFF, 0xFFFFFF, Style.MOVEMENT, false, "urashiki_temporal_rewind urashiki_origami");
        define(values, "boss_combat", Family.CHAKRA, 0x800020, 0xD791A5, Style.MOVEMENT, false, "urashiki_dimension_step");
        define(values, "boss_combat", Family.CHAKRA, 0xAA59E5, 0xDCAAFF, Style.PROJECTILE, false, "urashiki_gyokko");
        define(values, "boss_combat", Family.CHAKRA, 0xAA59E5, 0xDCAAFF, Style.FIELD, false, "urashiki_gyokko_wave urashiki_wing_strike");
        define(values, "boss_combat", Family.CHAKRA, 0xAA59E5, 0xDCAAFF, Style.MOVEMENT, false, "urashiki_talon_strike");
        // Closes the boss table as a read-only view over this second map. No further define calls
        // follow.
        BOSS_CASTS = Collections.unmodifiableMap(values);
    }

    /**
     * Expands one table row into one map entry per id. Each id is joined to power with '/', given
     * a variant from the key's hash, and stored with the shared family, colors, style and flag. A
     * repeated key in the same map throws, and because this runs in the static initializer the
     * throw fails class initialization: the first use raises ExceptionInInitializerError and later
     * uses NoClassDefFoundError.
     */
    private static void define(Map<String, AbilityVisualProfile> values, String power, Family family,
                               int color, int accent, Style style, boolean persistent, String ids) {
        // split(" ") treats every single space as a separator. It drops trailing empty strings but
        // keeps leading ones or those from doubled spaces, which would become keys ending in '/'.
        for (String id : ids.split(" ")) {
            // Builds the key as power + "/" + id, for example "byakugan" with "byakugan_allview"
            // giving byakugan/byakugan_allview, the same form forAbility builds for lookups.
            String key = power + "/" + id;
            // put returns the previous mapping, which drives the duplicate check without a
            // separate containsKey. floorMod keeps the variant in 0..255 when hashCode is
            // negative: a hash of -300 gives 212, where -300 % 256 would give -44. String.hashCode
            // is fixed by the Java platform specification, so a key yields the same variant in
            // every run.
            var previous = values.put(key, new AbilityVisualProfile(
                    family,
                    color,
                    accent,
                    Math.floorMod(key.hashCode(), 256),
                    style,
                    persistent
            ));
            // The new profile has already replaced the old one when this throws, but the exception
            // aborts the static initializer, so the map is never published.
            if (previous != null) {
                throw new IllegalStateException("Duplicate visual profile: " + key);
            }
        }
    }

    /**
     * Resolves a profile in strict priority order: the power's own row beats a boss row, which
     * beats the row of the power named before '#' in the ability id, which beats the shared
     * INHERITED row, then the body_flicker case, then the default. Every branch returns a non-null
     * record.
     */
    public static AbilityVisualProfile forAbility(String powerId, String abilityId) {
        String power = normalizePower(powerId);
        String ability = normalizeAbility(abilityId);
        // The key uses the normalized power and ability. For powerId "ns:byakugan" and abilityId
        // "air_palm" it is byakugan/air_palm, exactly as define stored it.
        String key = power + "/" + ability;
        // A hit returns the shared stored record, whose variant was hashed from this same key.
        var direct = CATALOG.get(key);
        if (direct != null) {
            return direct;
        }
        // Hits only when the power normalizes to boss_combat, the one prefix used in that table.
        var boss = BOSS_CASTS.get(key);
        if (boss != null) {
            return boss;
        }
        // Tests the raw abilityId, because normalizeAbility has already dropped everything up to
        // the last '#'. Trace powerId "ns:rin_mangekyo_sharingan" with abilityId
        // "itachi_mangekyo_sharingan#tsukuyomi": the key rin_mangekyo_sharingan/tsukuyomi misses
        // both tables, the source power becomes itachi_mangekyo_sharingan, and its FIELD tsukuyomi
        // row is returned with itachi's variant.
        if (abilityId != null && abilityId.contains("#")) {
            // Takes the text before the last '#', and normalizePower then cuts again at the first
            // '#' and strips a namespace. For "a#b#c" the source power is "a" and the ability is
            // "c".
            String sourcePower = normalizePower(abilityId.substring(0, abilityId.lastIndexOf('#')));
            // Only CATALOG is searched for the source power, so a boss_combat prefix before '#'
            // finds nothing here.
            var sourceAbility = CATALOG.get(sourcePower + "/" + ability);
            if (sourceAbility != null) {
                return sourceAbility;
            }
        }
        // Reached when no keyed lookup matched. Any catalog power listing the ability supplies the
        // shared fields.
        var shared = INHERITED.get(ability);
        if (shared != null) {
            // Copies the shared fields into a new record but rehashes the variant from the
            // caller's key, which is exactly the variant define would have given this power's own
            // row. Two unlisted powers asking for the same ability thus get the same colors, and
            // variants that differ whenever their keys hash to different values modulo 256.
            return new AbilityVisualProfile(shared.family, shared.color, shared.accent,
                    Math.floorMod(key.hashCode(), 256), shared.style, shared.persistent);
        }
        // Only reached when body_flicker has no row anywhere. It uses the SWIFT pair from chakra's
        // swift_release row with MOVEMENT.
        if (ability.equals("body_flicker")) {
            return new AbilityVisualProfile(Family.SWIFT, 0x87E7D0, 0xEDFFFF,
                    Math.floorMod(key.hashCode(), 256), Style.MOVEMENT, false);
        }
        // The last resort for an unknown ability under any power: chakra's default pair with
        // UTILITY, non-persistent, and a variant hashed from the key.
        return new AbilityVisualProfile(Family.CHAKRA, 0x37B7F1, 0xDAF8FF, Math.floorMod(key.hashCode(), 256),
                Style.UTILITY, false);
    }

    /**
     * Reports whether a profile comes from a table rather than a built fallback, using narrower
     * rules than forAbility. It checks the direct and boss keys and accepts INHERITED only for
     * powers starting with mixed_mangekyo. It never tries the '#' source power, so forAbility can
     * return a catalog row for a '#'-qualified ability that this method reports false for.
     */
    public static boolean covered(String powerId, String abilityId) {
        String power = normalizePower(powerId);
        String ability = normalizeAbility(abilityId);
        String key = power + "/" + ability;
        // && binds tighter than ||, so the mixed_mangekyo prefix test only gates the INHERITED
        // check, not the two keyed lookups.
        return CATALOG.containsKey(key)
                || BOSS_CASTS.containsKey(key)
                || power.startsWith("mixed_mangekyo") && INHERITED.containsKey(ability);
    }

    /**
     * Ignores the power entirely. It is true when any catalog power lists the normalized ability:
     * "x#ns:izanami" normalizes to izanami and returns true.
     */
    public static boolean inherited(String abilityId) {
        return INHERITED.containsKey(normalizeAbility(abilityId));
    }

    /**
     * Decides by name only, without consulting any table. It is true just for chakra-power aura
     * ids and mode_flight.
     */
    public static boolean nativeLayer(String powerId, String abilityId) {
        String ability = normalizeAbility(abilityId);
        // The power must normalize to exactly chakra, so chakra_body_enhancement fails, while
        // "ns:chakra#x" normalizes to chakra and passes.
        if (!normalizePower(powerId).equals("chakra")) {
            return false;
        }
        // Three separate prefixes are needed because chakra_wing_aura_ and chakra_weapon_aura_ do
        // not start with chakra_aura_. Prefix matching also accepts aura ids that have no catalog
        // row.
        return ability.startsWith("chakra_aura_")
                || ability.startsWith("chakra_weapon_aura_")
                || ability.startsWith("chakra_wing_aura_")
                || ability.equals("mode_flight");
    }

    /**
     * Returns a read-only key view of CATALOG in define order. Boss keys are excluded, and any
     * attempt to modify the view throws UnsupportedOperationException.
     */
    public static Set<String> keys() {
        return CATALOG.keySet();
    }

    /**
     * Counts catalog keys only, one per id per power, so a row listing four ids adds four. Boss
     * rows add nothing.
     */
    public static int catalogSize() {
        return CATALOG.size();
    }

    /**
     * Decides by name only. endsWith covers every *_mangekyo_sharingan power, including the
     * eternal ones, while rinne_sharingan and plain sharingan need explicit checks. A power such
     * as kid_sasuke_chakra returns false even though it has a sharingan row.
     */
    public static boolean dojutsuPower(String powerId) {
        String power = normalizePower(powerId);
        return power.equals("byakugan")
                || power.equals("tenseigan")
                || power.equals("sharingan")
                || power.equals("rinnegan")
                || power.equals("golden_rinnegan")
                || power.equals("red_rinnegan")
                || power.equals("blue_rinnegan")
                || power.equals("urashiki_rinnegan")
                || power.equals("sasuke_rinnegan")
                || power.equals("rinne_sharingan")
                || power.endsWith("mangekyo_sharingan")
                || power.startsWith("mixed_mangekyo");
    }

    /**
     * Maps null to "", keeps the text before the first '#', then drops everything through the
     * first ':'. "ns:sharingan#2" becomes sharingan.
     */
    private static String normalizePower(String powerId) {
        if (powerId == null) {
            return "";
        }
        // Cuts at the first '#', while normalizeAbility cuts at the last one. For "a#b#c" the
        // power side keeps "a" and the ability side keeps "c".
        int hash = powerId.indexOf('#');
        if (hash >= 0) {
            powerId = powerId.substring(0, hash);
        }
        // Only the first ':' is removed: "a:b:c" becomes "b:c", which then matches no table key of
        // that form.
        int namespace = powerId.indexOf(':');
        return namespace >= 0 ? powerId.substring(namespace + 1) : powerId;
    }

    /**
     * Maps null to "", keeps the text after the last '#', then drops everything through the first
     * ':'. "x#ns:izanami" becomes izanami.
     */
    private static String normalizeAbility(String abilityId) {
        if (abilityId == null) {
            return "";
        }
        // Using the last '#' lets an ability id carry a source power that itself contains '#'.
        // forAbility rereads the raw string to recover that prefix.
        int hash = abilityId.lastIndexOf('#');
        if (hash >= 0) {
            abilityId = abilityId.substring(hash + 1);
        }
        // Strips the namespace after the '#' cut, so a namespace written before '#' is removed by
        // the cut and one written after it by this step.
        int namespace = abilityId.indexOf(':');
        return namespace >= 0 ? abilityId.substring(namespace + 1) : abilityId;
    }
}
