/*
 * Implements a single-use scroll item bound to one ability id of the galdetra:chakra power, along
 * with the static requirement helpers it relies on. A fixed table maps each ability id to the
 * ability ids that must already be unlocked. A ShinobiExpansionJutsu match replaces that table
 * list, and an ElementalRasenshuriken variant adds its release and rasenshuriken. When the item is
 * used, the code looks up the player's ability instance and refuses if it is absent, already
 * bought or has locked requirements; otherwise it marks the ability bought, syncs it and consumes
 * one scroll. The gate and the chat lines listing met and missing requirements both draw on the
 * table, so editing an entry changes what is enforced and what the player is shown.
 */
package com.galdetra;

import com.galdetra.client.JutsuScrollRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.property.SyncType;

/**
 * A consumable jutsu scroll. Using it marks the matching chakra ability as bought once all of its
 * prerequisite abilities are unlocked; otherwise the missing requirements are listed in chat.
 */
public class JutsuScrollItem extends Item {

    /**
     * Every ability lookup in this class resolves ids against this one power. An id only counts as
     * a requirement, or as a learnable ability, if it is defined under galdetra:chakra.
     */
    private static final ResourceLocation CHAKRA_POWER = new ResourceLocation("galdetra", "chakra");
    /**
     * Maps an ability id to the ids that must be unlocked before its scroll can be learned; ids
     * absent here get an empty list. Map.ofEntries throws on a duplicate key, so listing an
     * ability twice breaks class initialization, and the resulting map is immutable. Entries can
     * chain: glacial_impalement needs crystal_shard_burst, which needs ice_shard_bullet, which
     * needs ice_release. Only the direct list of the scroll being used is checked, not the whole
     * chain.
     */
    static final Map<String, List<String>> REQUIREMENTS = Map.ofEntries(
        Map.entry("melee_rasenshuriken", List.of("rasenshuriken", "wind_release")), Map.entry("reverse_summoning_toad", List.of("chakra_control")),
        Map.entry("reverse_summoning_snake", List.of("chakra_control")), Map.entry("reverse_summoning_slug", List.of("chakra_control")),
        Map.entry("eight_trigrams_sealing_style", List.of("chakra_control")), Map.entry("iron_armour_seal", List.of("chakra_control")),
        Map.entry("namikaze_zero_style_sealing", List.of("chakra_control")), Map.entry("rasengan_barrage", List.of("rasengan")),
        Map.entry("big_ball_rasenshuriken", List.of("rasenshuriken", "wind_release")), Map.entry("bursting_extreme_winds", List.of("typhoon_release", "bursting_strong_winds")),
        Map.entry("bursting_strong_winds", List.of("typhoon_release")), Map.entry("muddy_water_wall", List.of("mud_release")),
        Map.entry("bottomless_mud_hole", List.of("mud_release")), Map.entry("shadowless_flight", List.of("swift_release")),
        Map.entry("impervious_armour", List.of("steel_release")), Map.entry("dark_judgment", List.of("dark_release", "inhaling_maw")),
        Map.entry("inhaling_maw", List.of("dark_release")), Map.entry("primitive_world_detachment", List.of("dust_release")),
        Map.entry("snakes_mouth", List.of("water_release")), Map.entry("lightning_rod", List.of("lightning_release")),
        Map.entry("flower_scattering_dance", List.of("wind_release")), Map.entry("hair_binding", List.of("yang_release")),
        Map.entry("extreme_decapitating_airwaves", List.of("chakra_control")), Map.entry("decapitating_airwaves", List.of("chakra_control")),
        Map.entry("resonating_echo_drill", List.of("chakra_control")), Map.entry("thousand_bee_stings", List.of("yang_release")),
        Map.entry("bee_honey", List.of("yang_release")), Map.entry("bee_bomb", List.of("yang_release")),
        Map.entry("sixteen_pillar_bind", List.of("lightning_release")), Map.entry("mud_spore", List.of("earth_release")), Map.entry("beast_wave_gale_palm", List.of("wind_release")), Map.entry("beast_wave_palm", List.of("wind_release")), Map.entry("spiralling_wind_ball", List.of("wind_release")),
        Map.entry("great_sickle_weasel", List.of("wind_release")), Map.entry("stormy_blockade", List.of("water_release")), Map.entry("water_heavens", List.of("water_release")),
        Map.entry("wild_water_wave", List.of("water_release")), Map.entry("water_whip", List.of("water_release")),
        Map.entry("contract_seal", List.of("yin_yang_release")), Map.entry("adamantine_attacking_chains", List.of("yin_yang_release")),
        Map.entry("adamantine_sealing_chains", List.of("yin_yang_release")), Map.entry("four_red_yang", List.of("yin_yang_release")),
        Map.entry("four_violet_flames", List.of("yin_yang_release")), Map.entry("five_seal_barrier", List.of("yin_yang_release")),
        Map.entry("chakra_absorption", List.of("yin_yang_release")), Map.entry("evil_sealing_method", List.of("yin_yang_release")),
        Map.entry("five_elements_unseal", List.of("yin_yang_release")), Map.entry("five_elements_seal", List.of("yin_yang_release")),
        Map.entry("illusionary_mist", List.of("yin_release")), Map.entry("flower_petal_escape", List.of("yin_release")),
        Map.entry("toad_confrontation_chant", List.of("yin_release")), Map.entry("phantom_sound_chains", List.of("yin_release")),
        Map.entry("bell_ring_genjutsu", List.of("yin_release")), Map.entry("tree_binding_death", List.of("yin_release")),
        Map.entry("sly_mind_affect", List.of("yin_release")), Map.entry("double_false_surroundings", List.of("yin_release")),
        Map.entry("false_surroundings", List.of("yin_release")), Map.entry("hell_viewing", List.of("yin_release")),
        Map.entry("thousand_years_death", List.of("chakra_control")), Map.entry("front_lotus", List.of("chakra_control")),
        Map.entry("shadow_dancing_leaf", List.of("chakra_control")), Map.entry("lion_combo", List.of("chakra_control")),
        Map.entry("leaf_drop", List.of("chakra_control")), Map.entry("leaf_strong_whirlwind", List.of("chakra_control")),
        Map.entry("leaf_great_whirlwind", List.of("chakra_control")), Map.entry("tiger_vision_bullet", List.of("yin_release")), Map.entry("ink_flush", List.of("yin_release")),
        Map.entry("ink_mist", List.of("yin_release")), Map.entry("super_god_drawing", List.of("yin_release")),
        Map.entry("super_beast_drawing", List.of("yin_release")), Map.entry("spider_web_unrolling", List.of("yang_release")),
        Map.entry("spider_web_flower", List.of("yang_release")), Map.entry("spider_web_area", List.of("yang_release")),
        Map.entry("spider_war_bow", List.of("yang_release")), Map.entry("spider_sticky_gold", List.of("yang_release")),
        Map.entry("spider_cocoon", List.of("yang_release")), Map.entry("spider_bind", List.of("yang_release")),
        Map.entry("armour_sticky_gold", List.of("yang_release")), Map.entry("ten_finger_bullets", List.of("yang_release")),
        Map.entry("dance_willow", List.of("yang_release")), Map.entry("dance_seedling_fern", List.of("yang_release")),
        Map.entry("dance_larch", List.of("yang_release")), Map.entry("dance_clematis_vine", List.of("yang_release")),
        Map.entry("dance_clematis_flower", List.of("yang_release")), Map.entry("dance_camellia", List.of("yang_release")),
        Map.entry("wisdom_wolf_decay", List.of("water_release")), Map.entry("leech_gap", List.of("water_release")),
        Map.entry("acid_permeation", List.of("water_release")), Map.entry("bubbles_drift", List.of("water_release")),
        Map.entry("bubbles_broad_defence", List.of("water_release")), Map.entry("soap_bubble_slime", List.of("water_release")),
        Map.entry("ink_bubble_explosion", List.of("water_release")), Map.entry("explosive_bubble", List.of("water_release")),
        Map.entry("drowning_bubble", List.of("water_release")), Map.entry("blinding_bubbles", List.of("water_release")),
        Map.entry("giant_hexagonal_shuriken", List.of("crystal_release")), Map.entry("gods_crossings", List.of("crystal_release")),
        Map.entry("crystal_falling_dragon", List.of("crystal_release")), Map.entry("string_of_glory", List.of("crystal_release")),
        Map.entry("crystal_shuriken_dance", List.of("crystal_release")), Map.entry("jade_wall_eighth", List.of("crystal_release")),
        Map.entry("jade_crystal_prison", List.of("crystal_release")), Map.entry("pressure_points_harm_death", List.of("crystal_release")),
        Map.entry("jade_crystal_labyrinth", List.of("crystal_release")), Map.entry("jade_hexagonal_pillars", List.of("crystal_release")),
        Map.entry("jade_crystal_blade", List.of("crystal_release")), Map.entry("growing_crystal_thorns", List.of("crystal_release")),
        Map.entry("crystal_wheel", List.of("crystal_release")), Map.entry("crystal_pentagonal_prison", List.of("crystal_release")),
        Map.entry("crystal_needles", List.of("crystal_release")), Map.entry("crystal_lance", List.of("crystal_release")),
        Map.entry("crystal_imprisonment", List.of("crystal_release")), Map.entry("crystal_encampment", List.of("crystal_release")),
        Map.entry("crimson_fruit", List.of("crystal_release")), Map.entry("crystal_armour", List.of("crystal_release")),
        Map.entry("wind_cast_net", List.of("wind_release")), Map.entry("super_added_weight", List.of("earth_release")),
        Map.entry("light_weight_rock", List.of("earth_release")), Map.entry("starch_syrup_field", List.of("water_release")),
        Map.entry("water_mirror", List.of("water_release")), Map.entry("thousand_water_needles", List.of("water_release")),
        Map.entry("great_flame_flower", List.of("fire_release")), Map.entry("chidori_katana", List.of("chidori")),
        Map.entry("purple_electricity", List.of("lightning_release")), Map.entry("halo_hurricane_arrow", List.of("scorch_release", "wind_release", "fire_release")), Map.entry("great_exploding_water_wave", List.of("water_release")),
        Map.entry("wood_expulsion", List.of("wood_release")), Map.entry("flowering_trees", List.of("wood_release")),
        Map.entry("silent_strangle", List.of("wood_release")), Map.entry("hotei_technique", List.of("wood_release")),
        Map.entry("delicate_illness_extraction", List.of("yang_release")), Map.entry("body_pathway_derangement", List.of("yang_release", "lightning_release")),
        Map.entry("temple_of_nirvana", List.of("yin_release")), Map.entry("shadow_imitation_shuriken", List.of("yin_release")),
        Map.entry("shadow_gathering", List.of("yin_release")), Map.entry("frozen_capturing_field", List.of("ice_release")),
        Map.entry("ice_crystal_wall", List.of("ice_release")), Map.entry("ten_thousand_ice_petals", List.of("ice_release")),
        Map.entry("erupting_propulsion_fist", List.of("boil_release")), Map.entry("lava_rasenshuriken", List.of("lava_release", "rasenshuriken", "yin_yang_release")), Map.entry("lava_chakra_mode", List.of("lava_release")),
        Map.entry("scorching_stream_rock", List.of("lava_release")), Map.entry("third_eye", List.of("chakra_control")),
        Map.entry("shield_of_sand", List.of("chakra_control")), Map.entry("sand_clone", List.of("chakra_control")),
        Map.entry("desert_suspension", List.of("chakra_control")), Map.entry("sand_bullet", List.of("chakra_control")),
        Map.entry("quicksand_waterfall", List.of("chakra_control")), Map.entry("sand_drizzle", List.of("chakra_control")),
        Map.entry("gold_dust_funeral", List.of("magnet_release")), Map.entry("hundred_healings", List.of("yang_release")),
        Map.entry("bringer_of_darkness", List.of("yin_release")), Map.entry("shadow_imitation", List.of("yin_release")),
        Map.entry("ice_breaking_fist", List.of("ice_release")), Map.entry("ice_sword", List.of("ice_release")),
        Map.entry("ice_rock_dome", List.of("ice_release")), Map.entry("c4_karura", List.of("explosion_release")),
        Map.entry("c3", List.of("explosion_release")), Map.entry("c2_dragon", List.of("explosion_release")),
        Map.entry("extremely_steaming_murder", List.of("scorch_release")), Map.entry("storm_light_fang", List.of("storm_release", "yin_yang_release")),
        Map.entry("unrivalled_strength", List.of("boil_release")), Map.entry("skilled_mist", List.of("boil_release")),
        Map.entry("flower_fruit_mountain", List.of("lava_release")), Map.entry("rubber_wall", List.of("lava_release")),
        Map.entry("quicklime_congealing", List.of("lava_release")), Map.entry("melting_apparition", List.of("lava_release")),
        Map.entry("water_release_rasengan", List.of("rasengan", "water_release")), Map.entry("lightning_release_rasengan", List.of("rasengan", "lightning_release")),
        Map.entry("wind_release_rasengan", List.of("rasengan", "wind_release")), Map.entry("earth_release_rasengan", List.of("rasengan", "earth_release")),
        Map.entry("fire_release_rasengan", List.of("rasengan", "fire_release")), Map.entry("magnet_rasengan", List.of("magnet_release", "rasengan")),
        Map.entry("gold_dust_protective_wall", List.of("magnet_release")), Map.entry("iron_sand_world_method", List.of("magnet_release")),
        Map.entry("iron_sand_gathering_assault", List.of("magnet_release")), Map.entry("iron_sand_drizzle", List.of("magnet_release")),
        Map.entry("fireball_jutsu", List.of("fire_release")), Map.entry("fire_dragon_bullet", List.of("fire_release")), Map.entry("lightning_dragon_bullet", List.of("lightning_release")),
        Map.entry("earth_dragon_attack", List.of("earth_release")), Map.entry("wind_dragon_attack", List.of("wind_release")), Map.entry("water_bullet", List.of("water_release")),
        Map.entry("kirin", List.of("lightning_release")), Map.entry("ice_mirrors", List.of("ice_release")),
        Map.entry("deep_forest_emergence", List.of("wood_release")), Map.entry("chidori_stream", List.of("chidori")),
        Map.entry("sand_coffin", List.of("chakra_control")), Map.entry("lava_field", List.of("lava_release")),
        Map.entry("steam_burst", List.of("boil_release")), Map.entry("laser_circus", List.of("storm_release")),
        Map.entry("blast_palm", List.of("explosion_release")), Map.entry("scorching_orb", List.of("scorch_release")),
        Map.entry("vitality_pulse", List.of("yang_release")), Map.entry("seismic_sense", List.of("earth_release")),
        Map.entry("substitution", List.of("chakra_control")), Map.entry("flame_sweep", List.of("fire_release")),
        Map.entry("ember_brand", List.of("fire_release")), Map.entry("cleansing_wave", List.of("water_release")),
        Map.entry("undertow", List.of("water_release")), Map.entry("updraft", List.of("wind_release")),
        Map.entry("fault_line", List.of("earth_release")), Map.entry("thunderclap", List.of("lightning_release")),
        Map.entry("paralysis_touch", List.of("lightning_release")), Map.entry("freezing_touch", List.of("ice_release")),
        Map.entry("glacial_armor", List.of("ice_release")), Map.entry("binding_pollen", List.of("wood_release")),
        Map.entry("siphoning_roots", List.of("wood_release")), Map.entry("iron_sand_hail", List.of("magnet_release")),
        Map.entry("magnetic_anchor", List.of("magnet_release")), Map.entry("molten_lance", List.of("lava_release")),
        Map.entry("false_darkness", List.of("yin_release")), Map.entry("rejuvenation", List.of("yang_release")),
        Map.entry("chidori_senbon", List.of("chidori")), Map.entry("water_fang_bullet", List.of("water_release")),
        Map.entry("swamp_of_the_underworld", List.of("earth_release")), Map.entry("intelligent_hard_work", List.of("fire_release")),
        Map.entry("flaming_hail", List.of("fire_release")), Map.entry("hiding_in_ash", List.of("fire_release")),
        Map.entry("dragon_flame_song", List.of("fire_release")), Map.entry("phoenix_nail_crimson", List.of("fire_release")),
        Map.entry("water_clone", List.of("water_release")), Map.entry("water_formation_pillar", List.of("water_release")),
        Map.entry("water_trumpet", List.of("water_release")), Map.entry("water_colliding_wave", List.of("water_release")),
        Map.entry("water_gun", List.of("water_release")), Map.entry("hiding_in_water", List.of("water_release")),
        Map.entry("five_feeding_sharks", List.of("water_release")), Map.entry("great_shark_bullet", List.of("water_release")),
        Map.entry("heavenly_weeping", List.of("water_release")), Map.entry("gale_palm", List.of("wind_release")),
        Map.entry("wind_cutter", List.of("wind_release")), Map.entry("vacuum_sphere", List.of("wind_release")),
        Map.entry("vacuum_wave", List.of("wind_release")), Map.entry("dust_cloud", List.of("wind_release")),
        Map.entry("added_weight_rock", List.of("earth_release")), Map.entry("earth_mausoleum_dumpling", List.of("earth_release")),
        Map.entry("dropping_lid", List.of("earth_release")), Map.entry("earth_sandwich", List.of("earth_release")),
        Map.entry("moving_earth_core", List.of("earth_release")), Map.entry("lightning_transmission", List.of("lightning_release")),
        Map.entry("lightning_beast", List.of("lightning_release")), Map.entry("black_panther", List.of("lightning_release")),
        Map.entry("wave_of_inspiration", List.of("lightning_release")), Map.entry("lightning_chakra_mode", List.of("lightning_release")),
        Map.entry("wood_locking_wall", List.of("wood_release")), Map.entry("four_pillar_prison", List.of("wood_release")),
        Map.entry("four_pillar_house", List.of("wood_release")), Map.entry("wood_cutting", List.of("wood_release")),
        Map.entry("paper_chakram", List.of("chakra_control")), Map.entry("paper_clone", List.of("chakra_control")),
        Map.entry("clay_clone", List.of("explosion_release")), Map.entry("explosive_landmines", List.of("explosion_release")),
        Map.entry("chakra_scalpel", List.of("chakra_control")), Map.entry("debuff_sealing", List.of("chakra_control")),
        Map.entry("mystical_palm", List.of("chakra_control")), Map.entry("shadow_sewing", List.of("yin_release")),
        Map.entry("shadow_neck_binding", List.of("yin_release")), Map.entry("insect_sphere", List.of("chakra_control")),
        Map.entry("hidden_shadow_snake_hands", List.of("chakra_control")), Map.entry("snake_authority_spell", List.of("chakra_control")),
        Map.entry("summoning_rashomon", List.of("chakra_control")), Map.entry("summoning_snake", List.of("chakra_control")),
        Map.entry("summoning_toad", List.of("chakra_control")), Map.entry("summoning_slug", List.of("chakra_control")),
        Map.entry("summoning_giant_slug", List.of("chakra_control")), Map.entry("summoning_giant_toad", List.of("chakra_control")),
        Map.entry("summoning_aoda", List.of("chakra_control")), Map.entry("summoning_giant_snake", List.of("chakra_control")),
        Map.entry("paper_shuriken", List.of("chakra_control")), Map.entry("c1_clay_birds", List.of("explosion_release")),
        Map.entry("water_shark_bullet", List.of("water_release")), Map.entry("lightning_false_darkness", List.of("lightning_release")),
        Map.entry("shuriken_shadow_clone", List.of("shadow_clone_jutsu")), Map.entry("ice_shard_bullet", List.of("ice_release")), Map.entry("crystal_shard_burst", List.of("ice_shard_bullet")), Map.entry("glacial_impalement", List.of("crystal_shard_burst")),
        Map.entry("water_dragon_bullet", List.of("water_release")), Map.entry("wood_dragon_bullet", List.of("wood_release")),
        Map.entry("tree_bind", List.of("wood_release")), Map.entry("water_prison", List.of("water_release")),
        Map.entry("water_formation_wall", List.of("water_release")), Map.entry("water_severing_wave", List.of("water_release")),
        Map.entry("hidden_mist_jutsu", List.of("water_release")), Map.entry("great_breakthrough", List.of("wind_release")),
        Map.entry("vacuum_serial_waves", List.of("wind_release")), Map.entry("vacuum_great_sphere", List.of("wind_release")),
        Map.entry("open_destruction", List.of("wind_release")), Map.entry("vacuum_blade", List.of("wind_release")),
        Map.entry("rasengan", List.of("chakra_control")), Map.entry("odama_rasengan", List.of("rasengan")),
        Map.entry("flying_raijin", List.of("chakra_control")), Map.entry("shadow_clone_jutsu", List.of("chakra_control")),
        Map.entry("multi_shadow_clone_jutsu", List.of("shadow_clone_jutsu")), Map.entry("first_explosion_jutsu", List.of("shadow_clone_jutsu")),
        Map.entry("rasenshuriken", List.of("rasengan", "wind_release")), Map.entry("ground_pound", List.of("chakra_control")),
        Map.entry("leaf_whirlwind", List.of("chakra_control")), Map.entry("leaf_rising_wind", List.of("chakra_control")),
        Map.entry("dynamic_entry", List.of("chakra_control")), Map.entry("chidori", List.of("lightning_release")),
        Map.entry("chidori_sharp_spear", List.of("chidori")), Map.entry("onyx_chidori", List.of("chidori")),
        Map.entry("majestic_destroyer_flame", List.of("fire_release")), Map.entry("phoenix_flower_jutsu", List.of("fire_release")),
        Map.entry("ash_pile_burning", List.of("fire_release")), Map.entry("mud_wall", List.of("earth_release")),
        Map.entry("earth_dragon_bullet", List.of("earth_release")), Map.entry("boulder_hurl", List.of("earth_release")),
        Map.entry("hardening_technique", List.of("earth_release"))
    );
    /**
     * The single ability this scroll teaches. It is fixed at construction and never validated
     * against REQUIREMENTS, so an id missing from the table simply gets no table requirements.
     */
    private final String abilityId;

    /**
     * Resolves prerequisites in priority order. A ShinobiExpansionJutsu match wins, then the three
     * hard-coded combined releases, then the table, and finally an empty list. The hard-coded
     * cases exist only in this method, because meetsRequirements and learningPrerequisites read
     * REQUIREMENTS directly. For example, ice_release yields water_release and wind_release here
     * but an empty list from the table.
     */
    static List<String> prerequisites(String abilityId) {
        var expansion = ShinobiExpansionJutsu.fromId(abilityId);
        if (expansion != null) return expansion.prerequisites();
        return switch (abilityId) {
            // Each combined release requires both of its base releases. None of these three ids is
            // a key in REQUIREMENTS, so without these cases they would fall to the empty default.
            case "yin_yang_release" -> List.of("yin_release", "yang_release");
            case "ice_release" -> List.of("water_release", "wind_release");
            case "wood_release" -> List.of("water_release", "earth_release");
            default -> REQUIREMENTS.getOrDefault(abilityId, List.of());
        };
    }

    /**
     * Overload with nothing inherited, so every direct requirement must be unlocked on the player
     * itself. This is the form the scroll's use path calls.
     */
    static boolean meetsRequirements(Player player, String abilityId) {
        return meetsRequirements(player, abilityId, Set.of());
    }

    /**
     * Returns true only when every gate passes. An elemental rasenshuriken variant first needs
     * both its release and rasenshuriken, checked through ElementalRasenshurikenEvents. After
     * that, each direct requirement from ShinobiExpansionJutsu or the table must resolve to an
     * unlocked instance. Ids in inherited are skipped, letting a caller treat them as already
     * satisfied. An id with no variant and no list entries returns true.
     */
    static boolean meetsRequirements(Player player, String abilityId, Set<String> inherited) {
        var rasenshuriken = ElementalRasenshuriken.fromId(abilityId);
        // A missing release or a missing base rasenshuriken short-circuits to false before any
        // list requirement is looked up.
        if (rasenshuriken != null
                && (!ElementalRasenshurikenEvents.unlocked(player, rasenshuriken.release) || !ElementalRasenshurikenEvents.unlocked(player, "rasenshuriken"))) return false;
        var expansion = ShinobiExpansionJutsu.fromId(abilityId);
        // An expansion entry replaces the table list entirely rather than adding to it, and the
        // hard-coded cases from prerequisites are not used here.
        List<String> requirements = expansion == null ? REQUIREMENTS.getOrDefault(abilityId, List.of()) : expansion.prerequisites();
        for (String id : requirements) {
            // A skipped id is neither looked up nor required to exist in the power, so inheriting
            // an id also bypasses the null check below.
            if (inherited.contains(id)) continue;
            AbilityInstance requirement = new AbilityReference(CHAKRA_POWER, id).getEntry(player);
            // A requirement the chakra power does not define counts the same as a locked one. An
            // id in the table that has no matching ability therefore keeps this scroll from being
            // learned.
            if (requirement == null || !requirement.isUnlocked()) return false;
        }
        return true;
    }

    /**
     * Builds the list shown to the player: variant requirements first, then the expansion or table
     * entries. The LinkedHashSet keeps first-seen order and drops repeats. For example, a variant
     * with release X and table entries rasenshuriken and Y gives X, rasenshuriken, Y, and omits Y
     * if it equals X. As in meetsRequirements, the three combined releases from prerequisites are
     * not consulted.
     */
    static List<String> learningPrerequisites(String abilityId) {
        var result = new LinkedHashSet<String>();
        var variant = ElementalRasenshuriken.fromId(abilityId);
        if (variant != null) {
            result.add(variant.release);
            result.add("rasenshuriken");
        }
        var expansion = ShinobiExpansionJutsu.fromId(abilityId);
        result.addAll(expansion == null ? REQUIREMENTS.getOrDefault(abilityId, List.of()) : expansion.prerequisites());
        // Returns an immutable list, so callers iterating it cannot change the set.
        return List.copyOf(result);
    }

    /**
     * Prefers the display name configured on the chakra power's ability with exactly this id,
     * scanning the abilities in order and returning the first match. When the power is missing or
     * has no such ability, it builds a title from the id. That fallback capitalises each
     * underscore-separated word, so c2_dragon becomes C2 Dragon. An empty segment from a doubled
     * underscore stays empty, which leaves a double space.
     */
    static Component abilityTitle(Player player, String id) {
        Power power = PowerManager.getInstance(player.m_9236_()).getPower(CHAKRA_POWER);
        if (power != null) for (AbilityConfiguration configuration : power.getAbilities()) if (configuration.getId().equals(id)) return configuration.getDisplayName();
        // Fall back to a title-cased version of the id, e.g. "water_bullet" -> "Water Bullet"
        return Component.m_237113_(Arrays.stream(id.split("_")).map(word -> word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1)).collect(Collectors.joining(" ")));
    }

    /**
     * Produces one coloured line per learning prerequisite, in learningPrerequisites order. A
     * prerequisite counts as met only if the player's chakra power has that ability and it is
     * unlocked, the same per-id test meetsRequirements uses. The variant release, however, is
     * shown by this ability test here, whereas the gate checks it through
     * ElementalRasenshurikenEvents.
     */
    static List<Component> learningRequirementLines(Player player, String abilityId) {
        var lines = new ArrayList<Component>();
        for (String id : learningPrerequisites(abilityId)) {
            AbilityInstance prerequisite = new AbilityReference(CHAKRA_POWER, id).getEntry(player);
            boolean met = prerequisite != null && prerequisite.isUnlocked();
            // Both translation keys receive the ability title as their argument. Only the key and
            // the colour, green for met and red for missing, depend on met.
            lines.add(Component.m_237110_(met ? "message.galdetra.scroll.requirement_met" : "message.galdetra.scroll.requirement_missing", abilityTitle(player, id))
                    .m_130940_(met ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // The result is immutable; an ability with no prerequisites yields an empty list rather
        // than null.
        return List.copyOf(lines);
    }

    /**
     * Sends a heading naming the target ability, then each requirement line in order, all through
     * player.m_213846_. With no prerequisites, only the heading is sent.
     */
    static void showLearningRequirements(Player player, String abilityId) {
        player.m_213846_(Component.m_237110_("message.galdetra.scroll.requirements", abilityTitle(player, abilityId)));
        for (Component line : learningRequirementLines(player, abilityId)) player.m_213846_(line);
    }

    /**
     * Marks the ability bought by setting BuyableCondition.BOUGHT on this instance, then syncs
     * that property with SyncType.SELF. Setting must come first, since the sync sends the
     * property's current value. This method does no requirement checks of its own, so callers must
     * gate it.
     */
    static void learn(Player player, AbilityInstance ability) {
        ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
        ability.syncProperty(BuyableCondition.BOUGHT, player, SyncType.SELF);
    }

    public String abilityId() {
        return abilityId;
    }

    /**
     * Supplies a client extension whose custom renderer is JutsuScrollRenderer.instance(), so
     * every scroll item draws through that one shared renderer.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return JutsuScrollRenderer.instance();
            }
        });
    }

    /**
     * Each scroll item is bound to one ability id for its lifetime; properties pass straight to
     * Item.
     */
    public JutsuScrollItem(String abilityId, Properties properties) {
        super(properties);
        this.abilityId = abilityId;
    }

    /**
     * Runs the learning flow as a fixed sequence of refusals: ability not defined for the player,
     * already bought, then requirements not met. Only when all three pass is the ability learned.
     * Each refusal returns m_19100_ with the stack untouched, so a scroll is spent only on the
     * success path, which returns m_19096_.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack scroll = player.m_21120_(hand);
        // When level.f_46443_ is set, the method returns at once, so lookups, messages, property
        // changes and consumption only happen when it is false.
        if (level.f_46443_) return InteractionResultHolder.m_19092_(scroll, true);

        // Resolves this scroll's ability on the player's chakra power; null means the power has no
        // ability with this id.
        AbilityInstance ability = new AbilityReference(CHAKRA_POWER, abilityId).getEntry(player);
        if (ability == null) {
            // After the no-power message, the requirement list is still shown so the player sees
            // what the ability would need.
            player.m_213846_(Component.m_237115_("message.galdetra.scroll.no_power"));
            showLearningRequirements(player, abilityId);
            return InteractionResultHolder.m_19100_(scroll);
        }
        // Checked before requirements, so an ability already bought reports already_learned even
        // when its prerequisites are not currently unlocked, and no second scroll is consumed.
        if (ability.getProperty(BuyableCondition.BOUGHT)) {
            player.m_5661_(Component.m_237115_("message.galdetra.scroll.already_learned"), true);
            return InteractionResultHolder.m_19100_(scroll);
        }
        // Uses the overload with nothing inherited, so every direct requirement and any variant
        // release must be unlocked now.
        if (!meetsRequirements(player, abilityId)) {
            showLearningRequirements(player, abilityId);
            return InteractionResultHolder.m_19100_(scroll);
        }

        // The ability is marked bought and synced before the stack changes, so the scroll is only
        // shrunk after learning has been applied.
        learn(player, ability);
        // One scroll is consumed unless player.m_150110_().f_35937_ is set, in which case the
        // stack count stays as it is.
        if (!player.m_150110_().f_35937_) scroll.m_41774_(1);
        player.m_5661_(Component.m_237115_("message.galdetra.scroll.learned"), true);
        // The same stack object is returned in every branch; only its count may have changed here.
        return InteractionResultHolder.m_19096_(scroll);
    }
}
