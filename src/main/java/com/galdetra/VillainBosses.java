/*
 * Declares each villain boss as a Profile constant holding its stats, reward, weapon id and move
 * list, and turns those constants into registered entity types and summoning scrolls. register is
 * given the entity and item DeferredRegisters; for each profile in declaration order it adds a
 * VillainBossEntity type and an "<id>_spawn_egg" item, filling TYPES and SCROLLS, which keep that
 * order. profile looks a constant up by id, and types resolves the registered types, so it only
 * works once the registry objects are present.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class VillainBosses {

    /**
     * Arguments are id, name, rank, health, attack, armor, speed, reward, slim, weapon item id (""
     * for none) and moves. id is also the registry path, the "entity.galdetra.<id>" translation
     * suffix and the spawn egg prefix, so it must be unique and stable.
     */
    public enum Profile {
        /**
         * Kinshiki, Toneri and Isshiki are compared by identity in VillainBossEntity and in
         * register, so renaming or removing them changes goals, attributes and hitbox size there.
         */
        KINSHIKI("kinshiki", "Kinshiki Otsutsuki", ShinobiRanks.DangerRank.S, 1024, 32, 20, .34, 16_000, false, "kinshiki_battleaxe", special("kinshiki_charge", "kinshiki_axe_sweep", "kinshiki_ground_slam")),
        /**
         * An empty weapon id, as here, leaves VillainBossEntity with an empty main hand.
         */
        JIROBO("jirobo", "Jirobo", ShinobiRanks.DangerRank.D, 280, 12, 8, .29, 1_400, false, "", chakra("earth_mausoleum_dumpling", "mud_wall", "chakra_absorption")),
        KIDOMARU("kidomaru", "Kidomaru", ShinobiRanks.DangerRank.D, 240, 10, 6, .34, 1_500, false, "", chakra("spider_bind", "armour_sticky_gold", "spider_sticky_gold", "spider_war_bow", "spider_cocoon")),
        TAYUYA("tayuya", "Tayuya", ShinobiRanks.DangerRank.D, 230, 9, 5, .33, 1_500, false, "", chakra("phantom_sound_chains")),
        SAKON_UKON("sakon_ukon", "Sakon and Ukon", ShinobiRanks.DangerRank.D, 300, 14, 7, .35, 1_600, false, "", chakra("summoning_rashomon", "shadow_clone_jutsu")),
        KABUTO_YAKUSHI("kabuto_yakushi", "Kabuto Yakushi", ShinobiRanks.DangerRank.B, 680, 17, 11, .37, 3_900, true, "", chakra("chakra_scalpel", "mystical_palm", "temple_of_nirvana", "hidden_shadow_snake_hands", "phantom_sound_chains")),
        KIMIMARO("kimimaro", "Kimimaro", ShinobiRanks.DangerRank.C, 440, 18, 11, .37, 2_800, false, "", chakra("dance_clematis_vine", "dance_clematis_flower", "dance_camellia", "dance_larch", "ten_finger_bullets")),
        DANZO_SHIMURA("danzo_shimura", "Danzo Shimura", ShinobiRanks.DangerRank.B, 640, 17, 10, .33, 3_800, false, "kunai", chakra("vacuum_sphere", "vacuum_wave", "vacuum_serial_waves", "vacuum_great_sphere")),
        HANZO("hanzo", "Hanzo", ShinobiRanks.DangerRank.B, 620, 19, 11, .36, 3_700, false, "iron_kama", special("poison_senbon", "scythe_sweep", "scythe_throw")),
        DOSU_KINUTA("dosu_kinuta", "Dosu Kinuta", ShinobiRanks.DangerRank.D, 210, 10, 5, .32, 1_000, false, "", chakra("resonating_echo_drill")),
        ZAKU_ABUMI("zaku_abumi", "Zaku Abumi", ShinobiRanks.DangerRank.D, 200, 9, 4, .32, 1_000, false, "", chakra("decapitating_airwaves", "extreme_decapitating_airwaves")),
        KIN_TSUCHI("kin_tsuchi", "Kin Tsuchi", ShinobiRanks.DangerRank.D, 180, 8, 4, .34, 900, false, "", combine(chakra("bell_ring_genjutsu"), special("senbon_volley"))),
        YOROI_AKADO("yoroi_akado", "Yoroi Akado", ShinobiRanks.DangerRank.D, 220, 11, 6, .31, 1_100, false, "", chakra("chakra_absorption")),
        GARI("gari", "Gari", ShinobiRanks.DangerRank.C, 400, 18, 8, .35, 2_500, false, "", combine(chakra("blast_palm"), special("projectile_deflection"))),
        PAKURA("pakura", "Pakura", ShinobiRanks.DangerRank.C, 380, 15, 8, .36, 2_600, true, "", chakra("scorching_orb", "extremely_steaming_murder")),
        RASA("rasa", "Rasa", ShinobiRanks.DangerRank.B, 600, 17, 12, .31, 3_600, false, "", chakra("gold_dust_protective_wall", "gold_dust_funeral")),
        GUREN("guren", "Guren", ShinobiRanks.DangerRank.C, 430, 16, 10, .34, 2_800, true, "", chakra("crystal_imprisonment", "jade_crystal_blade", "crystal_shuriken_dance", "crystal_falling_dragon", "crystal_armour")),
        GENGETSU_HOZUKI("gengetsu_hozuki", "Gengetsu Hozuki", ShinobiRanks.DangerRank.B, 620, 16, 10, .34, 3_700, false, "", chakra("water_gun", "illusionary_mist")),
        MANGETSU_HOZUKI("mangetsu_hozuki", "Mangetsu Hozuki", ShinobiRanks.DangerRank.C, 420, 18, 9, .37, 2_800, false, "hiramekarei", chakra("water_gun", "hiding_in_water", "silent_killing")),
        FUGUKI_SUIKAZAN("fuguki_suikazan", "Fuguki Suikazan", ShinobiRanks.DangerRank.C, 480, 19, 12, .29, 2_700, false, "samehada", combine(special("senbon_volley"), chakra("silent_killing", "chakra_absorption"))),
        JININ_AKEBINO("jinin_akebino", "Jinin Akebino", ShinobiRanks.DangerRank.C, 440, 21, 10, .31, 2_600, false, "diamond_battle_axe", chakra("silent_killing")),
        TONERI("toneri", "Toneri Otsutsuki", ShinobiRanks.DangerRank.S, 1_200, 26, 18, .36, 14_000, false, "", special("toneri_attraction", "toneri_repulsion", "toneri_absorption", "toneri_golden_wheel", "toneri_silver_wheel", "truth_seeking_orbs", "toneri_puppet_curse")),
        /**
         * Isshiki's 2_400 health gives 342 for the health / 7 value set in VillainBossEntity's
         * constructor.
         */
        ISSHIKI("isshiki", "Isshiki Otsutsuki", ShinobiRanks.DangerRank.S, 2_400, 42, 24, .42, 18_000, false, "", special("isshiki_shrink", "isshiki_store", "isshiki_retrieve", "isshiki_cubes", "isshiki_pillars", "isshiki_twin_crash", "isshiki_absorption"));
        public final String id, name, weapon;
        public final ShinobiRanks.DangerRank rank;
        public final double health, attack, armor, speed;
        public final int reward;
        public final boolean slim;
        public final List<NpcTraining.Lesson> moves;

        Profile(String id, String name, ShinobiRanks.DangerRank rank, double health, double attack, double armor, double speed, int reward, boolean slim, String weapon, List<NpcTraining.Lesson> moves) {
            this.id = id;
            this.name = name;
            this.rank = rank;
            this.health = health;
            this.attack = attack;
            this.armor = armor;
            this.speed = speed;
            this.reward = reward;
            this.slim = slim;
            this.weapon = weapon;
            // List.copyOf makes moves unmodifiable and rejects null elements.
            this.moves = List.copyOf(moves);
        }
    }

    /**
     * Filled only by register; both maps are empty until it has run.
     */
    public static final Map<Profile, RegistryObject<EntityType<VillainBossEntity>>> TYPES = new LinkedHashMap<>();
    public static final Map<Profile, RegistryObject<Item>> SCROLLS = new LinkedHashMap<>();

    /**
     * Each helper tags its ids with one lesson category, "chakra" here and "boss_combat" in
     * special, keeping the given order.
     */
    private static List<NpcTraining.Lesson> chakra(String... ids) {
        return Arrays.stream(ids).map(id -> new NpcTraining.Lesson("chakra", id)).toList();
    }

    private static List<NpcTraining.Lesson> special(String... ids) {
        return Arrays.stream(ids).map(id -> new NpcTraining.Lesson("boss_combat", id)).toList();
    }

    @SafeVarargs
    private static List<NpcTraining.Lesson> combine(List<NpcTraining.Lesson>... groups) {
        return Arrays.stream(groups).flatMap(List::stream).toList();
    }

    public static void register(DeferredRegister<EntityType<?>> entities, DeferredRegister<Item> items) {
        for (Profile profile : Profile.values()) {
            // Size values: Kinshiki 1.1 by 3.6, Isshiki 0.7 by 2.4, every other profile 0.6 by
            // 2.0. The loop's profile is captured, so each type's factory builds a
            // VillainBossEntity for its own constant.
            var type = entities.register(profile.id, () -> EntityType.Builder.m_20704_((EntityType<VillainBossEntity> entityType, Level level) -> new VillainBossEntity(entityType, level, profile), MobCategory.MONSTER)
                    .m_20699_(profile == Profile.KINSHIKI ? 1.1F : profile == Profile.ISSHIKI ? .7F : .6F, profile == Profile.KINSHIKI ? 3.6F : profile == Profile.ISSHIKI ? 2.4F : 2.0F).m_20702_(12).m_20712_("galdetra:" + profile.id));
            TYPES.put(profile, type);
            // The scroll supplier captures type, the same RegistryObject stored in TYPES, so the
            // scroll and the map refer to one registration.
            SCROLLS.put(profile, items.register(profile.id + "_spawn_egg", () -> new SummoningScrollItem(type, 0x27232E, 0x9E2834, new Item.Properties())));
        }
    }

    /**
     * Linear scan by id; an unknown id gives null rather than an exception, so callers must check.
     */
    public static Profile profile(String id) { return Arrays.stream(Profile.values()).filter(profile -> profile.id.equals(id)).findFirst().orElse(null); }
    /**
     * Calls get on each RegistryObject in TYPES order, so it depends on register and the registry
     * filling having finished first.
     */
    public static List<EntityType<? extends Mob>> types() { return TYPES.values().stream().<EntityType<? extends Mob>>map(RegistryObject::get).toList(); }

    private VillainBosses() {}
}
