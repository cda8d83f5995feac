/*
 * Holds base stats for galdetra entities, keyed by registry path. apply writes them into attribute
 * builders, and a UchihaBosses profile takes priority over the table. Entity joins go through
 * onJoin. Freshly spawned entities with a profile are stamped with the current stats version.
 * Entities loaded from disk go to migrate, which rewrites their four attribute bases when their
 * stamp is older and keeps their health ratio. techniqueDamage separately scales technique damage
 * by the caster's class.
 */
package com.galdetra;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class CharacterBalance {
    private CharacterBalance() {}

    /**
     * Integer key in the entity's persistent data recording which stats revision it carries;
     * migrate compares it against version().
     */
    private static final String VERSION_TAG = "galdetra:character_balance_version";
    private static final int VERSION = 1;

    /**
     * Values go unchanged to the four attributes set in apply and migrate, in the order health,
     * attack, armor, speed.
     */
    record Stats(double health, double attack, double armor, double speed) {}

    /**
     * Keys are entity registry paths in the galdetra namespace. onJoin and migrate look them up
     * by path.
     */
    static final Map<String, Stats> PROFILES = Map.ofEntries(
            Map.entry("white_zetsu", new Stats(30, 4, 2, 0.23)),
            Map.entry("black_zetsu", new Stats(80, 8, 4, 0.28)),
            Map.entry("kid_sakura", new Stats(40, 3, 0, 0.27)),
            Map.entry("kid_gaara", new Stats(160, 7, 8, 0.29)),
            Map.entry("teen_hanabi", new Stats(140, 9, 4, 0.32)),
            Map.entry("hanabi", new Stats(55, 5, 1, 0.30)),
            Map.entry("kid_neji", new Stats(85, 7, 2, 0.33)),
            Map.entry("kid_hinata", new Stats(60, 5, 1, 0.30)),
            Map.entry("kid_rock_lee", new Stats(80, 9, 2, 0.35)),
            Map.entry("adult_sakura", new Stats(460, 28, 11, 0.33)),
            Map.entry("adult_naruto", new Stats(1000, 28, 16, 0.40)),
            Map.entry("adult_sasuke", new Stats(1000, 28, 16, 0.40)),
            Map.entry("friendly_sasuke", new Stats(300, 14, 8, 0.36)),
            Map.entry("kid_sasuke", new Stats(90, 7, 2, 0.33)),
            Map.entry("kid_naruto", new Stats(110, 6, 2, 0.31)),
            Map.entry("hinata", new Stats(150, 9, 4, 0.32)),
            Map.entry("neji", new Stats(190, 11, 5, 0.35)),
            Map.entry("rock_lee", new Stats(210, 14, 5, 0.37)),
            Map.entry("might_guy", new Stats(380, 18, 8, 0.37)),
            Map.entry("sakura", new Stats(250, 22, 6, 0.32)),
            Map.entry("naruto", new Stats(360, 14, 8, 0.35)),
            Map.entry("kakashi", new Stats(240, 13, 7, 0.36)),
            Map.entry("gaara", new Stats(350, 12, 14, 0.30)),
            Map.entry("hiruzen", new Stats(360, 14, 8, 0.33)),
            Map.entry("mei_terumi", new Stats(390, 12, 9, 0.31)),
            Map.entry("tsunade", new Stats(420, 26, 10, 0.31)),
            Map.entry("jiraiya", new Stats(420, 16, 9, 0.34)),
            Map.entry("tobirama", new Stats(480, 17, 10, 0.38)),
            Map.entry("minato", new Stats(460, 17, 9, 0.40)),
            Map.entry("hashirama", new Stats(800, 22, 14, 0.35)),
            Map.entry("zabuza", new Stats(180, 6, 6, 0.34)),
            Map.entry("haku", new Stats(150, 9, 4, 0.38)),
            Map.entry("hidan", new Stats(240, 7, 7, 0.34)),
            Map.entry("konan", new Stats(280, 10, 6, 0.34)),
            Map.entry("deidara", new Stats(280, 9, 6, 0.34)),
            Map.entry("sasori", new Stats(320, 10, 9, 0.33)),
            Map.entry("kakuzu", new Stats(380, 13, 12, 0.33)),
            Map.entry("orochimaru", new Stats(440, 13, 10, 0.35)),
            Map.entry("kisame", new Stats(460, 10, 10, 0.34)),
            Map.entry("itachi", new Stats(360, 13, 8, 0.37)),
            Map.entry("pain", new Stats(560, 17, 12, 0.34)),
            Map.entry("sasuke", new Stats(580, 18, 11, 0.38)),
            Map.entry("mangekyo_madara", new Stats(520, 17, 10, 0.35)),
            Map.entry("tobi", new Stats(500, 16, 10, 0.36)),
            Map.entry("obito", new Stats(650, 18, 12, 0.36)),
            Map.entry("madara", new Stats(850, 24, 14, 0.37)),
            Map.entry("ten_tails_madara", new Stats(1000, 30, 18, 0.36)),
            Map.entry("rinnegan_sasuke", new Stats(1000, 28, 16, 0.40)),
            Map.entry("shukaku", new Stats(650, 24, 16, 0.25)),
            Map.entry("matatabi", new Stats(600, 25, 12, 0.33)),
            Map.entry("isobu", new Stats(750, 25, 20, 0.23)),
            Map.entry("son_goku", new Stats(720, 29, 16, 0.28)),
            Map.entry("kokuo", new Stats(700, 30, 14, 0.35)),
            Map.entry("saiken", new Stats(750, 24, 14, 0.23)),
            Map.entry("chomei", new Stats(680, 25, 12, 0.29)),
            Map.entry("gyuki", new Stats(900, 32, 16, 0.29)),
            Map.entry("kurama", new Stats(1000, 36, 16, 0.34)),
            Map.entry("gamamaru", new Stats(500, 16, 12, 0.18)),
            Map.entry("white_snake_sage", new Stats(550, 20, 12, 0.00)),
            Map.entry("katsuyu", new Stats(600, 0, 12, 0.20)),
            Map.entry("summoned_slug", new Stats(60, 0, 4, 0.20)),
            Map.entry("giant_summoned_slug", new Stats(400, 0, 12, 0.20)),
            Map.entry("summoned_toad", new Stats(80, 10, 3, 0.30)),
            Map.entry("giant_summoned_toad", new Stats(350, 20, 10, 0.30)),
            Map.entry("gamabunta", new Stats(450, 24, 12, 0.30)),
            Map.entry("myoboku_toad", new Stats(220, 16, 8, 0.24)),
            Map.entry("summoned_snake", new Stats(70, 9, 3, 0.30)),
            Map.entry("giant_summoned_snake", new Stats(480, 26, 12, 0.32)),
            Map.entry("aoda", new Stats(400, 22, 10, 0.32)),
            Map.entry("cave_snake", new Stats(140, 12, 6, 0.27)),
            Map.entry("madara_limbo", new Stats(100, 18, 8, 0.38))
    );

    public static AttributeSupplier.Builder apply(String id, AttributeSupplier.Builder builder) {
        // A boss profile for the same id overrides the PROFILES entry; an id found in neither
        // leaves the builder untouched.
        UchihaBosses.Profile boss = UchihaBosses.profile(id);
        Stats stats = boss == null
                ? PROFILES.get(id)
                : new Stats(boss.health, boss.attack, boss.armor, boss.speed);
        if (stats == null) return builder;
        return builder.m_22268_(Attributes.f_22276_, stats.health)
                .m_22268_(Attributes.f_22281_, stats.attack)
                .m_22268_(Attributes.f_22284_, stats.armor)
                .m_22268_(Attributes.f_22279_, stats.speed);
    }

    @SubscribeEvent public static void onJoin(EntityJoinLevelEvent event) {
        // Continues only for a LivingEntity, and only when the level check m_5776_ is false.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity mob)) return;
        // Entities read from saves are brought up to date here, so only fresh spawns reach the
        // stamping below.
        if (event.loadedFromDisk()) {
            migrate(mob);
            return;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id != null && "galdetra".equals(id.m_135827_()) && PROFILES.containsKey(id.m_135815_())) {
            // A fresh spawn already got its values from apply. Stamping it with the current
            // version makes migrate skip it on later loads.
            mob.getPersistentData().m_128405_(VERSION_TAG, version(id.m_135815_()));
        }
    }

    private static int version(String id) {
        // adult_sasuke alone requires version 2. Saved adult_sasuke entities stamped 1 are
        // therefore migrated once more, while every other profile stays at 1.
        return id.equals("adult_sasuke") ? 2 : VERSION;
    }

    static void migrate(LivingEntity mob) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id == null || !"galdetra".equals(id.m_135827_())) return;
        CompoundTag tag = mob.getPersistentData();
        // A missing key reads as 0, so an entity saved without a stamp is always below the
        // required version and gets migrated.
        if (tag.m_128451_(VERSION_TAG) >= version(id.m_135815_())) return;
        Stats stats = PROFILES.get(id.m_135815_());
        // Without a profile nothing is stamped, so the entity is checked again on every load.
        if (stats == null) return;
        // Captures the ratio of m_21223_ to m_21233_ before the base values change, with the
        // divisor floored at 1 so a zero cannot divide. The ratio is reapplied against the new
        // values.
        float healthFraction = mob.m_21223_() / Math.max(1, mob.m_21233_());
        mob.m_21051_(Attributes.f_22276_).m_22100_(stats.health);
        mob.m_21051_(Attributes.f_22281_).m_22100_(stats.attack);
        mob.m_21051_(Attributes.f_22284_).m_22100_(stats.armor);
        mob.m_21051_(Attributes.f_22279_).m_22100_(stats.speed);
        // AdultSasukeEntity also gets two further attribute bases, 48.0 and 0.8, which apply never
        // sets.
        if (mob instanceof AdultSasukeEntity) {
            mob.m_21051_(Attributes.f_22277_).m_22100_(48.0);
            mob.m_21051_(Attributes.f_22278_).m_22100_(0.8);
        }
        // Reapplies the ratio capped at 1: 150 of 300 is 0.5, so a new base of 1000 yields 500.
        mob.m_21153_(Math.min(1f, healthFraction) * mob.m_21233_());
        tag.m_128405_(VERSION_TAG, version(id.m_135815_()));
    }

    public static float techniqueDamage(LivingEntity caster, float base) {
        // The first matching class wins. Base 12 from a KidGaaraEntity gives 12 * 7/12 = 7, and
        // any caster not listed gets base back.
        if (caster instanceof KidGaaraEntity) return base * (7f / 12f);
        if (caster instanceof AdultSakuraEntity) return base * 1.10f;
        if (caster instanceof KidSakuraEntity) return base * 0.20f;
        if (caster instanceof KidNarutoEntity) return base * 0.70f;
        if (caster instanceof KidSasukeEntity) return base * 0.75f;
        return base;
    }
}
