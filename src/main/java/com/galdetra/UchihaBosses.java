/*
 * Registers one entity type and one summoning scroll item for each Profile and keeps both in maps
 * keyed by profile. Profile holds each boss's display name, danger rank, combat stats, reward and
 * move list, and derives the registry id and palette style from its family. register must run
 * before types() reads the registered types, and profile() maps an id string back to its constant.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class UchihaBosses {
    /**
     * LinkedHashMap keeps enum declaration order, which types() and any iteration over SCROLLS
     * follow.
     */
    public static final Map<Profile, RegistryObject<EntityType<UchihaBossEntity>>> TYPES = new LinkedHashMap<>();
    public static final Map<Profile, RegistryObject<Item>> SCROLLS = new LinkedHashMap<>();

    public static void register(DeferredRegister<EntityType<?>> entities, DeferredRegister<Item> items) {
        for (var p : Profile.values()) {
            // Each lambda captures its own p, so every type constructs a UchihaBossEntity bound to
            // that profile; the hitbox is 0.6 by 2.0 and "galdetra:" plus the id is passed to the
            // final builder call.
            RegistryObject<EntityType<UchihaBossEntity>> type = entities.register(p.id, () -> EntityType.Builder.<UchihaBossEntity>m_20704_((t, l) -> new UchihaBossEntity(t, l, p), MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.0F).m_20702_(12).m_20712_("galdetra:" + p.id));
            TYPES.put(p, type);
            // The scroll id appends "_spawn_egg" to the entity id, e.g. uchiha_rin_spawn_egg, and
            // holds the same RegistryObject so it reaches the type only when asked.
            SCROLLS.put(p, items.register(p.id + "_spawn_egg", () -> new SummoningScrollItem(type, 0x222027, 0xA62027, new Item.Properties())));
        }
    }

    public static Profile profile(String id) {
        // Matches against id, not family or name, so profile("uchiha_shisui") gives SHISUI while
        // profile("shisui") gives null; callers must handle null.
        return Arrays.stream(Profile.values()).filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    public static List<EntityType<? extends Mob>> types() {
        // Calls get on each RegistryObject, so it only works after the deferred registers have
        // filled in their entries.
        return TYPES.values().stream().<EntityType<? extends Mob>>map(RegistryObject::get).toList();
    }

    private UchihaBosses() {
    }

    public enum Profile {
        /**
         * Constructor arguments in order: family, display name, danger rank, health, attack,
         * armor, speed, reward, comma-separated moves.
         */
        IZUNA("izuna", "Izuna", ShinobiRanks.DangerRank.B, 480, 16, 9, 0.37D, 3000, "blink_counter,mangekyo_mark,susanoo_guard,susanoo_slash,yasaka_magatama"),
        RIN("rin", "Naori", ShinobiRanks.DangerRank.C, 360, 12, 7, 0.34D, 2200, "echo,recurrence,susanoo_guard,susanoo_slash,yasaka_magatama"),
        SHISUI("shisui", "Shisui", ShinobiRanks.DangerRank.A, 650, 19, 11, 0.42D, 4500, "kotoamatsukami,kotoamatsukami_area,susanoo_guard,susanoo_slash,yasaka_magatama"),
        ARTIFICIAL("artificial", "Shin", ShinobiRanks.DangerRank.C, 400, 13, 8, 0.32D, 2400, "weapon_mark,telekinetic_throw,weapon_recall,weapon_disarm,weapon_storm"),
        FUGAKU("fugaku", "Fugaku", ShinobiRanks.DangerRank.B, 560, 18, 12, 0.33D, 3500, "spectral_flame_ring,ketsudan,enkoku_ketsudan,susanoo_guard,yasaka_magatama"),
        RAI("rai", "Rai", ShinobiRanks.DangerRank.B, 500, 17, 10, 0.36D, 3200, "bukishokan,kagekaji,susanoo_guard,susanoo_slash,yasaka_magatama"),
        NAKA("naka", "Naka", ShinobiRanks.DangerRank.B, 540, 15, 11, 0.32D, 3400, "meisui,meisui_tendrils,meisui_sphere,meisui_wave,meikai_no_uzu"),
        BARU("baru", "Baru", ShinobiRanks.DangerRank.A, 700, 20, 12, 0.38D, 4700, "raimei,raiden_chain_lightning,raiden_thunder_binding,raiden_lightning_armor,raiden_thunder_spear"),
        ALE("ale", "Ale", ShinobiRanks.DangerRank.A, 820, 22, 16, 0.30D, 5000, "kokuyo,kokuyo_spikes,kokuyo_armor,kokuyo_detonation,kokuyo_jigoku"),
        HIKARI("hikari", "Hikari", ShinobiRanks.DangerRank.A, 760, 18, 12, 0.36D, 4900, "yachihoko_branding,yachihoko_absorption,engraved_tsukuyomi,susanoo_guard,susanoo_slash"),
        SARADA("sarada", "Sarada", ShinobiRanks.DangerRank.A, 680, 20, 11, 0.39D, 4600, "ohirume_creation,ohirume_attraction,ohirume_crush,ohirume_defense,ohirume_detonation");
        public final String family, name, id; public final ShinobiRanks.DangerRank rank; public final double health, attack, armor, speed; public final int reward; public final List<String> moves;
        /**
         * id prefixes the family with "uchiha_", so RIN's id is uchiha_rin even though its name is
         * Naori; moves splits the comma string into an immutable list, five entries for each
         * constant here.
         */
        Profile(String f, String n, ShinobiRanks.DangerRank r, double h, double a, double ar, double s, int rw, String mv) { family = f; name = n; id = "uchiha_" + f; rank = r; health = h; attack = a; armor = ar; speed = s; reward = rw; moves = List.of(mv.split(",")); }
        /**
         * Looks the style up by family, e.g. "galdetra:izuna_mangekyo_sharingan".
         */
        public int style() { return SusanooPalette.style(new ResourceLocation("galdetra", family + "_mangekyo_sharingan")); }
    }
}
