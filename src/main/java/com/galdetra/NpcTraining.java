/*
 * Lets players learn abilities, take missions and buy items from friendly NPC teachers through a
 * three-row chest menu whose slots hold icons rather than real items. A main-hand, empty-handed
 * interaction with an entity that passes isTeacher is cancelled on both sides; on the server it
 * opens a TrainingMenu once canTrain passes. The menu takes the teacher's lesson list from
 * lessons(teacher) once, and refresh redraws one of three screens: lessons, missions or tailed
 * beasts. Clicks go to learn, paging, the mission and beast handlers, the emerald shop or the
 * guard controls. Each action checks canTrain again, so moving away or losing sight of the teacher
 * stops it.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.condition.ExperienceLevelBuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.SyncType;

/**
 * Registered on the Forge event bus for the "galdetra" mod id so that interact receives entity
 * interaction events without being constructed.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class NpcTraining {
    /**
     * The class has only static members and a nested menu type, so it is never instantiated.
     */
    private NpcTraining() {
    }

    /**
     * A teachable entry is a power id under the "galdetra" namespace plus an ability id inside
     * it. As a record it compares by value, so a freshly built Lesson matches one from the
     * teacher's list in contains and distinct.
     */
    record Lesson(String power, String ability) {
        /**
         * Resolves this lesson's ability for the given player through an AbilityReference to
         * "galdetra:<power>" and the ability id. Callers treat a null result as "no_power".
         */
        AbilityInstance entry(Player player) {
            return new AbilityReference(new ResourceLocation("galdetra", power), ability).getEntry(player);
        }

        /**
         * Builds the translation key "menu.galdetra.training.lesson.<ability>". For example, the
         * ability id rasengan gives "menu.galdetra.training.lesson.rasengan".
         */
        Component title() {
            return text("lesson." + ability);
        }
    }

    /**
     * All sage lessons use the "senjutsu" power. learn compares against SAGE_MODE_LESSON only to
     * choose between the "sage_success" and "sage_success_other" messages.
     */
    static final Lesson SAGE_MODE_LESSON = new Lesson("senjutsu", "toad_sage_mode");
    static final Lesson SNAKE_SAGE_MODE_LESSON = new Lesson("senjutsu", "snake_sage_mode");
    static final Lesson SLUG_SAGE_MODE_LESSON = new Lesson("senjutsu", "slug_sage_mode");
    static final Lesson ENDERMAN_SAGE_MODE_LESSON = new Lesson("senjutsu", "enderman_sage_mode");
    static final Lesson CREEPER_SAGE_MODE_LESSON = new Lesson("senjutsu", "creeper_sage_mode");
    static final Lesson WOLF_SAGE_MODE_LESSON = new Lesson("senjutsu", "wolf_sage_mode");
    static final Lesson AXOLOTL_SAGE_MODE_LESSON = new Lesson("senjutsu", "axolotl_sage_mode");

    /**
     * Both tests must pass. A "senjutsu" lesson whose ability is not in
     * SenjutsuProgression.LESSONS goes through the ordinary buyable-ability path in status and
     * learn.
     */
    private static boolean isSageLesson(Lesson lesson) {
        return lesson.power().equals("senjutsu") && SenjutsuProgression.LESSONS.contains(lesson.ability());
    }

    /**
     * This flat level price applies to every sage lesson. status compares it with f_36078_, learn
     * takes it away with m_6749_, and the menu shows it as the cost.
     */
    static final int SAGE_MODE_LEVELS = 50;
    /**
     * The two weapon prices are counts of Items.f_42616_ that buyWeapon removes from the
     * inventory.
     */
    static final int KUSANAGI_PRICE = 64;
    static final int ADAMANTINE_STAFF_PRICE = 64;

    /**
     * Builds lessons under the "chakra" power in the order the ids are given. That order becomes
     * the order shown in the menu.
     */
    private static List<Lesson> chakra(String... ids) {
        return Arrays.stream(ids).map(id -> new Lesson("chakra", id)).toList();
    }

    /**
     * The base list comes first and the additions follow, and combine drops repeats. For example,
     * Jiraiya gets 9 base lessons plus 5 additions with no overlap, which gives 14 lessons, or two
     * pages of PAGE_SIZE 7.
     */
    static List<Lesson> lessons(Entity teacher) {
        return combine(existingLessons(teacher), expansionLessons(teacher));
    }

    /**
     * The first matching branch wins, so a teacher gets the additions of only one branch. Anything
     * unmatched adds nothing.
     */
    private static List<Lesson> expansionLessons(Entity teacher) {
        if (teacher instanceof JiraiyaEntity) {
            return chakra("toad_oil_bullet", "flame_bullet", "needle_jizo", "needle_hell", "genjutsu_release");
        }
        if (teacher instanceof KakashiEntity) {
            return chakra("lightning_shadow_clone", "hiding_like_a_mole", "double_suicide_decapitation",
                    "earth_shore_return", "hiding_with_camouflage", "genjutsu_release",
                    "earth_rock_shelter", "earth_flow_divide");
        }
        if (teacher instanceof HiruzenEntity) {
            return chakra("earth_flow_river", "earth_style_rampart", "flame_bullet", "flying_swallow",
                    "earth_rock_shelter", "earth_flow_divide");
        }
        if (teacher instanceof GaaraEntity) {
            return chakra("concealed_sand_picture_cat", "sand_clone", "desert_suspension");
        }
        if (teacher instanceof TobiramaEntity) {
            return chakra("great_waterfall");
        }
        if (teacher instanceof OrochimaruEntity) {
            return chakra("temporary_paralysis", "hiding_like_a_mole");
        }
        // Sakura and Tsunade share the same single addition.
        if (teacher instanceof SakuraEntity || teacher instanceof TsunadeEntity) {
            return chakra("genjutsu_release");
        }
        // A FriendlySasukeEntity and any entity that SasukeCompanions reports as a companion get
        // the same addition.
        if (teacher instanceof FriendlySasukeEntity || SasukeCompanions.isCompanion(teacher)) {
            return chakra("great_dragon_fire");
        }
        return List.of();
    }

    /**
     * The first matching branch decides the whole base list, so the order of the instanceof tests
     * matters for entities that could match more than one. Villagers are tested first and yield at
     * most one sage lesson.
     */
    private static List<Lesson> existingLessons(Entity teacher) {
        if (teacher instanceof Villager villager) {
            Lesson lesson = villagerLesson(villager);
            return lesson == null ? List.of() : List.of(lesson);
        }
        // Shinobi teach their own arsenal. A FUINJUTSU specialist also gets two sealing lessons
        // appended after it, and combine removes any that the arsenal already holds.
        if (teacher instanceof ShinobiEntity shinobi) {
            return shinobi.specialization() == ShinobiSpecialization.FUINJUTSU
                    ? combine(shinobi.arsenal(), chakra("iron_armour_seal", "namikaze_zero_style_sealing"))
                    : shinobi.arsenal();
        }
        if (teacher instanceof OrochimaruEntity) {
            return chakra("reverse_summoning_snake", "cursed_seal_heaven");
        }
        // Katsuyu teaches only while isSage() is true. Otherwise the later tests run, and none of
        // them match, so the result is an empty list.
        if (teacher instanceof KatsuyuEntity slug && slug.isSage()) {
            return List.of(new Lesson("chakra", "summoning_slug"),
                    new Lesson("chakra", "summoning_giant_slug"), SLUG_SAGE_MODE_LESSON);
        }
        if (teacher instanceof WhiteSnakeSageEntity) {
            return List.of(new Lesson("chakra", "hidden_shadow_snake_hands"),
                    new Lesson("chakra", "snake_authority_spell"), new Lesson("chakra", "summoning_snake"),
                    new Lesson("chakra", "summoning_giant_snake"),
                    new Lesson("chakra", "summoning_aoda"), new Lesson("chakra", "summoning_rashomon"),
                    SNAKE_SAGE_MODE_LESSON);
        }
        if (teacher instanceof GamamaruEntity) {
            return List.of(new Lesson("chakra", "summoning_toad"), new Lesson("chakra", "summoning_giant_toad"),
                    new Lesson("chakra", "toad_confrontation_chant"), SAGE_MODE_LESSON);
        }
        if (teacher instanceof HiruzenEntity) {
            return chakra("fireball_jutsu", "fire_dragon_bullet", "phoenix_flower_jutsu",
                    "earth_dragon_bullet", "mud_wall", "shadow_clone_jutsu", "shuriken_shadow_clone",
                    "five_elements_unseal", "four_red_yang");
        }
        if (teacher instanceof MeiTerumiEntity) {
            return chakra("melting_apparition", "water_bullet");
        }
        if (teacher instanceof TobiramaEntity) {
            return chakra("water_dragon_bullet", "water_bullet", "water_prison", "water_formation_wall",
                    "water_severing_wave", "water_colliding_wave", "heavenly_weeping", "water_clone",
                    "shadow_clone_jutsu", "flying_raijin", "bringer_of_darkness", "four_red_yang", "substitution");
        }
        if (teacher instanceof GaaraEntity) {
            return chakra("sand_coffin", "sand_drizzle", "quicksand_waterfall", "sand_bullet",
                    "shield_of_sand", "third_eye", "substitution");
        }
        if (teacher instanceof JiraiyaEntity) {
            return chakra("fire_release_rasengan", "rasengan", "odama_rasengan", "debuff_sealing",
                    "shadow_clone_jutsu", "swamp_of_the_underworld", "five_elements_unseal",
                    "substitution", "reverse_summoning_toad");
        }
        if (teacher instanceof NarutoEntity) {
            // Four lists are merged in order: 13 chakra lessons, the "nine_tails_jinchuriki" power
            // lessons, reverse_summoning_toad, and every ElementalRasenshuriken id except
            // DRAGON_BLAZE. When the teacher is also a KidNarutoEntity, the last three lists are
            // empty and only the first 13 remain.
            return combine(chakra("shadow_clone_jutsu", "rasengan", "odama_rasengan",
                    "multi_shadow_clone_jutsu", "rasenshuriken", "rasengan_barrage", "big_ball_rasenshuriken",
                    "magnet_rasengan", "lava_rasenshuriken", "unrivalled_strength", "halo_hurricane_arrow",
                    "thousand_years_death", "substitution"),
                    teacher instanceof KidNarutoEntity ? List.of() : power("nine_tails_jinchuriki",
                            "tailed_beast_bomb", "kurama_chakra_arms", "kurama_chakra_transfer",
                            "tailed_beast_shockwave", "super_mini_beast_ball", "planetary_rasengan",
                            "spiralling_strife_spheres", "spiralling_absorption_sphere",
                            "mini_rasenshuriken", "beast_ball_rasenshuriken"),
                    teacher instanceof KidNarutoEntity ? List.of() : chakra("reverse_summoning_toad"),
                    teacher instanceof KidNarutoEntity ? List.of() : Arrays.stream(ElementalRasenshuriken.values())
                            .filter(move -> move != ElementalRasenshuriken.DRAGON_BLAZE)
                            .map(move -> new Lesson("chakra", move.id)).toList());
        }
        // Companions that are also one of these two types are caught here, before the wider
        // companion list below.
        if (teacher instanceof KidSasukeEntity || teacher instanceof FriendlySasukeEntity) {
            return chakra("chidori", "fireball_jutsu", "phoenix_flower_jutsu",
                    "lion_combo", "shadow_dancing_leaf", "substitution");
        }
        // Sasuke companions that are neither of the types above get the larger Chidori-based list.
        if (SasukeCompanions.isCompanion(teacher)) {
            return chakra("fireball_jutsu", "chidori", "onyx_chidori", "chidori_katana", "phoenix_flower_jutsu",
                    "halo_hurricane_arrow", "chidori_sharp_spear", "chidori_stream", "chidori_senbon",
                    "kirin", "lion_combo", "shadow_dancing_leaf", "shadow_clone_jutsu", "substitution");
        }
        if (teacher instanceof KakashiEntity) {
            return chakra("chidori", "purple_electricity", "water_dragon_bullet", "mud_wall",
                    "rasengan", "shadow_clone_jutsu", "multi_shadow_clone_jutsu",
                    "water_clone", "water_formation_wall", "water_fang_bullet", "water_shark_bullet",
                    "hidden_mist_jutsu",
                    "fireball_jutsu", "lightning_transmission", "lightning_beast", "evil_sealing_method",
                    "hell_viewing", "thousand_years_death", "substitution");
        }
        if (teacher instanceof SakuraEntity) {
            return chakra("mystical_palm", "chakra_scalpel", "ground_pound",
                    "delicate_illness_extraction", "hundred_healings", "substitution");
        }
        if (teacher instanceof TsunadeEntity) {
            return chakra("mystical_palm", "chakra_scalpel", "ground_pound",
                    "delicate_illness_extraction", "hundred_healings", "body_pathway_derangement",
                    "substitution", "reverse_summoning_slug");
        }
        if (teacher instanceof MinatoEntity) {
            return chakra("rasengan", "flying_raijin", "contract_seal", "eight_trigrams_sealing_style",
                    "iron_armour_seal", "namikaze_zero_style_sealing",
                    "shadow_clone_jutsu", "four_red_yang", "substitution", "reverse_summoning_toad");
        }
        if (teacher instanceof HashiramaEntity) {
            return chakra("wood_dragon_bullet", "tree_bind", "wood_expulsion", "hotei_technique",
                    "flowering_trees", "deep_forest_emergence", "wood_locking_wall",
                    "bringer_of_darkness", "four_red_yang", "substitution", "reverse_summoning_slug");
        }
        if (teacher instanceof MightGuyEntity) {
            return chakra("leaf_whirlwind", "leaf_rising_wind", "dynamic_entry",
                    "leaf_great_whirlwind", "leaf_strong_whirlwind");
        }
        if (teacher instanceof RockLeeEntity) {
            return chakra("leaf_whirlwind");
        }
        // These three types explicitly teach nothing from this list, and the early return keeps
        // them from reaching the HinataEntity test below.
        if (teacher instanceof NejiEntity || teacher instanceof KidNejiEntity || teacher instanceof HanabiEntity) {
            return List.of();
        }
        if (teacher instanceof HinataEntity) {
            return chakra("mystical_palm");
        }
        return List.of();
    }

    /**
     * Same as chakra, but under an arbitrary power namespace. The Naruto branch uses it for the
     * jinchuriki abilities.
     */
    private static List<Lesson> power(String power, String... ids) {
        return Arrays.stream(ids).map(id -> new Lesson(power, id)).toList();
    }

    /**
     * Flattens the lists in argument order, keeps only the first occurrence of each value-equal
     * Lesson and returns an unmodifiable list. For example, combine([a, b], [b, c]) gives [a, b,
     * c].
     */
    @SafeVarargs
    private static List<Lesson> combine(List<Lesson>... lists) {
        return Arrays.stream(lists).flatMap(Collection::stream).distinct().toList();
    }

    /**
     * All keys share the "menu.galdetra.training." prefix, so text("no_xp") resolves to
     * "menu.galdetra.training.no_xp".
     */
    private static net.minecraft.network.chat.MutableComponent text(String key, Object... args) {
        return Component.m_237110_("menu.galdetra.training." + key, args);
    }

    // Only abilities with exactly one buyable condition, paid in experience levels, can be taught.
    private static ExperienceLevelBuyableCondition price(AbilityInstance ability) {
        // Accepting null lets callers pass lesson.entry(player) straight in. A missing ability
        // then reads as having no price.
        if (ability == null)
            return null;
        // Only the unlocking conditions that are BuyableCondition instances count as purchases.
        // The others are ordinary requirements that status checks on their own.
        List<Condition> purchases = ability.getConfiguration().getUnlockingConditions().stream()
                .filter(BuyableCondition.class::isInstance).toList();
        // With zero purchases, two or more, or a single purchase of another kind, the result is
        // null. The ability then counts as not sold here, so status reports "learned" or
        // "requirements" from isUnlocked alone.
        return purchases.size() == 1 && purchases.get(0) instanceof ExperienceLevelBuyableCondition xp ? xp : null;
    }

    /**
     * Returns one of "learned", "unavailable", "no_power", "requirements", "ready" or "no_xp". The
     * value serves both as a translation key suffix and as the state that decides the icon colour
     * and whether learn proceeds.
     */
    static String status(Player player, Lesson lesson) {
        // Sage lessons are tracked by SenjutsuProgression rather than a buyable condition. Learned
        // comes first, then a missing senjutsu power, then the chakra_control ability, and last
        // the level check. For example, 49 levels gives "no_xp" and 50 gives "ready".
        if (isSageLesson(lesson)) {
            if (SenjutsuProgression.learned(player, lesson.ability()))
                return "learned";
            if (PowerManager.getInstance(player.m_9236_()).getPower(SenjutsuProgression.POWER) == null)
                return "unavailable";
            AbilityInstance chakra = new Lesson("chakra", "chakra_control").entry(player);
            if (chakra == null)
                return "no_power";
            if (!chakra.isUnlocked())
                return "requirements";
            return player.f_36078_ >= SAGE_MODE_LEVELS ? "ready" : "no_xp";
        }
        // Ordinary lessons: with no ability entry for the player there is nothing to buy.
        AbilityInstance ability = lesson.entry(player);
        if (ability == null)
            return "no_power";
        ExperienceLevelBuyableCondition cost = price(ability);
        if (cost == null)
            return ability.isUnlocked() ? "learned" : "requirements";
        // learn sets BOUGHT after it takes the price, so a purchase already made reads as learned
        // even if other conditions have since changed.
        if (ability.getProperty(BuyableCondition.BOUGHT))
            return "learned";
        // Every unlocking condition except the price itself, matched by identity, must pass before
        // the price matters. Otherwise a player could afford an ability whose other requirements
        // are unmet.
        if (!ConditionSerializer.checkConditions(ability.getConfiguration().getUnlockingConditions().stream()
                .filter(condition -> condition != cost).toList(), DataContext.forAbility(player, ability)))
            return "requirements";
        // Only the price condition decides between "ready" and "no_xp".
        return cost.isAvailable(player) ? "ready" : "no_xp";
    }

    /**
     * Checks the range and sight rules again, and checks that the teacher still offers this exact
     * lesson, so a click cannot teach something outside the teacher's list. Returns true only when
     * the lesson was granted.
     */
    static boolean learn(ServerPlayer player, Entity teacher, Lesson lesson) {
        if (!canTrain(player, teacher) || !lessons(teacher).contains(lesson))
            return false;
        String status = status(player, lesson);
        // Any state other than ready sends the status text. For the three states the player can
        // fix, it also sends the requirements text, the cost and the current f_36078_ balance.
        // "learned" and "unavailable" send only the status line.
        if (!status.equals("ready")) {
            player.m_213846_(text(status));
            if (status.equals("requirements") || status.equals("no_xp") || status.equals("no_power")) {
                player.m_213846_(text("requires", text("requirements." + lesson.ability())));
                // Computed for every lesson, but sage lessons show the flat SAGE_MODE_LEVELS price
                // instead. A null price shows no cost line at all.
                ExperienceLevelBuyableCondition lessonCost = price(lesson.entry(player));
                if (isSageLesson(lesson))
                    player.m_213846_(text("cost", SAGE_MODE_LEVELS));
                else if (lessonCost != null)
                    player.m_213846_(text("cost", lessonCost.createData().amount));
                player.m_213846_(text("balance", player.f_36078_));
            }
            return false;
        }
        // SenjutsuProgression.learn must succeed before any levels are taken, so a refusal there
        // charges nothing.
        if (isSageLesson(lesson)) {
            if (!SenjutsuProgression.learn(player, lesson.ability()))
                return false;
            player.m_6749_(-SAGE_MODE_LEVELS);
            // Only villager teachers are also updated here, with m_35546_ called on their
            // m_7809_() value plus one.
            if (teacher instanceof Villager villager) {
                villager.m_35546_(villager.m_7809_() + 1);
            }
            player.m_213846_(text(lesson.equals(SAGE_MODE_LESSON) ? "sage_success" : "sage_success_other",
                    lesson.title()));
            return true;
        }
        // The price is derived again instead of reusing status. A null price or a failed
        // takeFromEntity returns false before BOUGHT is set, so the ability is never marked bought
        // without payment.
        AbilityInstance ability = lesson.entry(player);
        ExperienceLevelBuyableCondition cost = price(ability);
        if (cost == null || !cost.takeFromEntity(player))
            return false;
        // The bought flag is stored on the ability and synced with SyncType.SELF, which is the
        // flag that status reads back as "learned".
        ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
        ability.syncProperty(BuyableCondition.BOUGHT, player, SyncType.SELF);
        player.m_213846_(text("success", lesson.title(), teacher.m_5446_()));
        return true;
    }

    /**
     * Only villagers whose m_6162_() is false and whose profession is one of the four registered
     * sage professions teach. Any other villager gets null, which also makes isTeacher reject it.
     */
    private static Lesson villagerLesson(Villager villager) {
        if (villager.m_6162_()) {
            return null;
        }
        VillagerProfession profession = villager.m_7141_().m_35571_();
        // Professions are compared by identity with the registered objects returned by
        // SageVillagers.
        if (profession == SageVillagers.ENDERMAN.get()) {
            return ENDERMAN_SAGE_MODE_LESSON;
        }
        if (profession == SageVillagers.CREEPER.get()) {
            return CREEPER_SAGE_MODE_LESSON;
        }
        if (profession == SageVillagers.WOLF.get()) {
            return WOLF_SAGE_MODE_LESSON;
        }
        if (profession == SageVillagers.AXOLOTL.get()) {
            return AXOLOTL_SAGE_MODE_LESSON;
        }
        return null;
    }

    /**
     * Villagers count as teachers only through their sage profession and never go through
     * ShindoNpcRelations. All other entities depend on isFriendlyNpc alone.
     */
    private static boolean isTeacher(Entity entity) {
        return entity instanceof Villager villager
                ? villagerLesson(villager) != null
                : ShindoNpcRelations.isFriendlyNpc(entity);
    }

    // The White Snake Sage is large, so its distance is measured from its bounding box instead of its position.
    static boolean canTrain(Player player, Entity teacher) {
        // Every condition must hold: both are m_6084_, the player is not m_5833_, an Orochimaru
        // teacher must work for this player, the teacher passes isTeacher, both share a level, the
        // distance value is at most 64, and m_142582_ passes. interact, open, learn, the weapon
        // purchases and the menu's validity check all call this.
        return player.m_6084_() && !player.m_5833_() && teacher.m_6084_()
                && (!(teacher instanceof OrochimaruEntity orochimaru) || orochimaru.worksFor(player))
                && isTeacher(teacher) && player.m_9236_() == teacher.m_9236_() && (teacher instanceof WhiteSnakeSageEntity
                        ? teacher.m_20191_().m_272282_(player.m_146892_()) : player.m_20280_(teacher)) <= 64
                && player.m_142582_(teacher);
    }

    /**
     * Only an AdultSasukeEntity sells this weapon, and only when canTrain passes.
     */
    static boolean buyKusanagi(ServerPlayer player, Entity teacher) {
        return teacher instanceof AdultSasukeEntity && canTrain(player, teacher)
                && buyWeapon(player, GaldeTra.ONE_HANDED_KATANA.get(), KUSANAGI_PRICE, "kusanagi");
    }

    /**
     * Only a HiruzenEntity sells the staff, and only under the same canTrain rule.
     */
    static boolean buyAdamantineStaff(ServerPlayer player, Entity teacher) {
        return teacher instanceof HiruzenEntity && canTrain(player, teacher)
                && buyWeapon(player, GaldeTra.ADAMANTINE_STAFF.get(), ADAMANTINE_STAFF_PRICE, "staff");
    }

    // Weapons are paid for in emeralds taken from the player's inventory.
    private static boolean buyWeapon(ServerPlayer player, net.minecraft.world.item.Item weapon, int price, String message) {
        // Checks the count of Items.f_42616_ against the price first and sends the
        // "<message>_funds" text when it falls short. A negative m_36062_() result is then treated
        // as having no room, which sends "<message>_space". Both refusals happen before anything
        // is removed.
        var inventory = player.m_150109_();
        if (inventory.m_18947_(Items.f_42616_) < price) {
            player.m_213846_(text(message + "_funds", price));
            return false;
        }
        if (inventory.m_36062_() < 0) {
            player.m_213846_(text(message + "_space"));
            return false;
        }
        // Takes from matching stacks in slot order until the price is met. For example, a price of
        // 64 with stacks of 40 and 30 takes all 40 and then 24, which leaves 6. The count check
        // above ensures the loop finds the full amount.
        int remaining = price;
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(Items.f_42616_)) {
                int taken = Math.min(stack.m_41613_(), remaining);
                stack.m_41774_(taken);
                remaining -= taken;
            }
        }
        // The weapon is added only after payment, and m_6596_ is then called on the inventory
        // before the "<message>_bought" text is sent.
        inventory.m_36054_(weapon.m_7968_());
        inventory.m_6596_();
        player.m_213846_(text(message + "_bought"));
        return true;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // An Orochimaru who does not work for this player is left alone, and the event is not
        // cancelled, so the interaction proceeds unchanged.
        if (event.getTarget() instanceof OrochimaruEntity orochimaru && !orochimaru.worksFor(event.getEntity())) {
            return;
        }
        // A crouching player (m_6144_), a non-empty held stack or the off hand each skip the menu.
        // Limiting it to the main hand keeps one click from opening the menu twice.
        if (!isTeacher(event.getTarget()) || event.getEntity().m_6144_()
                || !event.getItemStack().m_41619_() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Cancelling on both sides stops the target's own interaction from also running. The
        // result comes from m_19078_ with the level's client flag.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        // Only the server opens the menu. The client just cancels and reports the result.
        if (event.getEntity() instanceof ServerPlayer player && canTrain(player, event.getTarget())) {
            open(player, event.getTarget());
        }
    }

    /**
     * The provider creates a new TrainingMenu for each opening, and its title is the "title" text
     * with the teacher's name (m_5446_).
     */
    static void open(ServerPlayer player, Entity teacher) {
        if (!canTrain(player, teacher)) {
            return;
        }
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, ignored) -> new TrainingMenu(id, inventory, teacher), text("title", teacher.m_5446_())));
    }

    /**
     * A chest menu whose 27 slots show icons. refresh draws the lesson, mission or beast screen,
     * chosen by browsingMissions and browsingBeasts, and the click override dispatches on slot
     * numbers that must match that layout. lessonPage selects which group of seven offers fills
     * slots 10 to 16.
     */
    static final class TrainingMenu extends ChestMenu {
        private final Player student;
        private final Entity teacher;
        private final List<Lesson> offers;
        private final SimpleContainer display;
        private static final int PAGE_SIZE = 7;
        private int lessonPage;
        private boolean browsingBeasts;
        private boolean browsingMissions;

        TrainingMenu(int id, Inventory inventory, Entity teacher) {
            // Each menu gets its own 27-slot container, which is three rows of nine, to hold the
            // icons.
            this(id, inventory, teacher, new SimpleContainer(27));
        }

        private TrainingMenu(int id, Inventory inventory, Entity teacher, SimpleContainer display) {
            // The three-row menu type must match the 27-slot container passed with it.
            super(MenuType.f_39959_, id, inventory, display, 3);
            student = inventory.f_35978_;
            this.teacher = teacher;
            // The offer list is fixed when the menu opens. learn still checks it again against
            // lessons(teacher) before teaching.
            offers = NpcTraining.lessons(teacher);
            this.display = display;
            // refresh runs last because it reads student, teacher, offers and display.
            refresh();
        }

        /**
         * Sets the stack's name, then copies each lore line, restyles it with m_131155_(false),
         * serialises it to a JSON string and stores the lines under the "display" tag as "Lore".
         * The same stack is returned.
         */
        private static ItemStack icon(ItemStack item, Component name, Component... lines) {
            item.m_41714_(name.m_6881_().m_130938_(style -> style.m_131155_(false)));
            ListTag lore = new ListTag();
            for (Component line : lines) {
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                        line.m_6881_().m_130938_(style -> style.m_131155_(false)))));
            }
            item.m_41698_("display").m_128365_("Lore", lore);
            return item;
        }

        // Slot 24 is taken by the shop or beast locator for these teachers.
        private int bossSelectionSlot() {
            return teacher instanceof HashiramaEntity || teacher instanceof HiruzenEntity
                    || teacher instanceof AdultSasukeEntity ? 23 : 24;
        }

        /**
         * The same icon is used on the mission screen and the lesson screen, so both screens show
         * the same entry point.
         */
        private static ItemStack bossSelectionIcon() {
            return icon(new ItemStack(Items.f_42393_), text("boss_selection"), text("boss_selection_hint"));
        }

        private void refresh() {
            // Every slot is first overwritten with a blank filler icon, so icons from a previous
            // screen or page never linger.
            for (int i = 0; i < 27; i++) {
                display.m_6836_(i, icon(new ItemStack(Items.f_42183_), Component.m_237119_()));
            }
            // The mission screen draws its own layout and returns before any lesson icons. Its
            // slots 1, 6, 10, 12, 14, 16, 20, 22 and 24 match the branches in the click handler.
            if (browsingMissions) {
                display.m_6836_(4, icon(new ItemStack(Items.f_42517_), text("missions"), text("mission_hint")));
                // The village and trust details are only drawn for a ServerPlayer.
                if (student instanceof ServerPlayer player) {
                    VillageAllegiance.Village village = VillageAllegiance.at(player.m_284548_(), teacher.m_20183_());
                    VillageAllegiance.Village home = VillageAllegiance.home(player);
                    // With no village here and no home, the badge reads "No home village". Outside
                    // a village with a home, it reads "Home: <title>". In the home village it
                    // reads "<title> mission desk", and in any other village it reads "Pledge to
                    // the <title>".
                    String badge = village == null
                            ? home == null ? "No home village" : "Home: " + home.title
                            : home == village ? village.title + " mission desk" : "Pledge to the " + village.title;
                    display.m_6836_(1, icon(new ItemStack(Items.f_42660_), Component.m_237113_(badge),
                            Component.m_237113_(village == null
                                    ? "Visit a Hidden Village to pledge allegiance."
                                    : "Local trust " + VillageAllegiance.trust(player, village)
                                            + "/100. Local jobs and defenses earn trust.")));
                    // The Border Patrol commission in slot 6 appears only inside a village.
                    if (village != null) {
                        display.m_6836_(6, icon(new ItemStack(Items.f_151059_), Component.m_237113_(
                                "Kage commission: Border Patrol"), Component.m_237113_(
                                "Requires local allegiance and 2 trust. Survey both border posts.")));
                    }
                }
                display.m_6836_(10, icon(new ItemStack(Items.f_42526_), text("mission_cat"), text("mission_cat_hint")));
                display.m_6836_(12, icon(new ItemStack(Items.f_42383_), text("mission_monsters"),
                        text("mission_monsters_hint")));
                display.m_6836_(14, icon(new ItemStack(Items.f_42616_), text("mission_claim")));
                display.m_6836_(16, icon(new ItemStack(Items.f_42127_), text("mission_cancel")));
                display.m_6836_(20, icon(new ItemStack(Items.f_42516_), text("mission_status")));
                display.m_6836_(22, icon(new ItemStack(Items.f_42412_), text("back")));
                // Slot 24 opens boss selection for teachers that can issue boss quests. For all
                // others it only repeats the quest hint when clicked.
                display.m_6836_(24, NpcBossQuests.canIssue(teacher)
                        ? bossSelectionIcon()
                        : icon(new ItemStack(Items.f_42393_), text("quests"), text("quest_hint")));
                return;
            }
            // Beast entries start at slot 9, so the click handler maps slot minus 9 back to the
            // index in BEASTS.
            if (browsingBeasts && teacher instanceof HashiramaEntity) {
                display.m_6836_(4, icon(new ItemStack(Items.f_42522_), text("beasts"), text("beast_hint")));
                for (int i = 0; i < TailedBeastLocator.BEASTS.size(); i++) {
                    String beast = TailedBeastLocator.BEASTS.get(i);
                    display.m_6836_(9 + i, icon(new ItemStack(Items.f_42676_), TailedBeastLocator.name(beast),
                            text("beast_select")));
                }
                display.m_6836_(22, icon(new ItemStack(Items.f_42412_), text("back")));
                return;
            }
            // Slot 4 shows the player's f_36078_ balance and the instructions above the lessons.
            display.m_6836_(4, icon(new ItemStack(Items.f_42612_), text("balance", student.f_36078_),
                    text("instructions"), text("permanent")));
            // pages is the offer count divided by seven, rounded up, with a minimum of one. For
            // example, 14 offers give 2 pages and 0 offers give 1. The clamp keeps lessonPage on a
            // valid page.
            int pages = Math.max(1, (offers.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            lessonPage = Math.min(lessonPage, pages - 1);
            // Previous, page number and next sit in slots 18, 19 and 20. The two arrows appear
            // only when there is a page in that direction.
            if (lessonPage > 0) {
                display.m_6836_(18, icon(new ItemStack(Items.f_42412_), text("previous_page")));
            }
            if (lessonPage + 1 < pages) {
                display.m_6836_(20, icon(new ItemStack(Items.f_42412_), text("next_page")));
            }
            if (pages > 1) {
                display.m_6836_(19, icon(new ItemStack(Items.f_42516_), text("page", lessonPage + 1, pages)));
            }
            // Fills slots 10 to 16 from offers[lessonPage * 7 + i]. For example, page 1 slot 12
            // shows offer 9, and a short last page leaves the remaining slots as filler.
            for (int i = 0; i < PAGE_SIZE && lessonPage * PAGE_SIZE + i < offers.size(); i++) {
                Lesson lesson = offers.get(lessonPage * PAGE_SIZE + i);
                AbilityInstance entry = lesson.entry(student);
                ExperienceLevelBuyableCondition cost = price(entry);
                // A lesson's own scroll item "galdetra:<ability>_scroll" is used when it is
                // registered. A missing entry, or one that returns Items.f_41852_, falls back to
                // Items.f_42516_, and sage lessons always use Items.f_42690_.
                Item scroll = ForgeRegistries.ITEMS.getValue(
                        new ResourceLocation("galdetra", lesson.ability + "_scroll"));
                String state = status(student, lesson);
                // Learned lessons show green, ready lessons yellow and every other state red, on
                // both the title and the status line.
                ChatFormatting color = state.equals("learned")
                        ? ChatFormatting.GREEN : state.equals("ready") ? ChatFormatting.YELLOW : ChatFormatting.RED;
                display.m_6836_(10 + i, icon(new ItemStack(
                        isSageLesson(lesson) ? Items.f_42690_ : scroll != null
                                && scroll != Items.f_41852_ ? scroll : Items.f_42516_),
                        lesson.title().m_6881_().m_130940_(color),
                        isSageLesson(lesson) ? text("cost", SAGE_MODE_LEVELS) : cost == null ?
                                text(entry == null ? "no_power" : "power_unlock")
                                : text("cost", cost.createData().amount),
                        text("requires", text("requirements." + lesson.ability)),
                        isSageLesson(lesson) ? text("senjutsu_reward") : text("permanent"),
                        text(state).m_130940_(color)));
            }
            // Villager teachers get only lessons, with no mission, rank, shop, boss or guard
            // buttons. The click handler also refuses slot 22 for them.
            if (teacher instanceof Villager) {
                return;
            }
            display.m_6836_(22, icon(new ItemStack(Items.f_42517_), text("missions"), text("mission_hint")));
            // The Kage rank request uses slot 5 and the Genin enrolment uses slot 21. Both are
            // handled in the click handler before the lesson slots.
            if (ShinobiRanks.isKage(teacher)) {
                display.m_6836_(5, icon(new ItemStack(Items.f_42516_),
                        Component.m_237113_("Request Jonin acknowledgment"),
                        Component.m_237113_("Requires Chunin and Danger Rank B (1300 strength points)."),
                        Component.m_237113_("Current rank: " + ShinobiRanks.forPlayer(student).title)));
            }
            if (ShinobiRanks.isSensei(teacher)) {
                display.m_6836_(21, icon(new ItemStack(Items.f_42516_), Component.m_237113_("Become a Genin"),
                        Component.m_237113_("Speak to your sensei to earn your qualification."),
                        Component.m_237113_("Requires Danger Rank D (200 strength points)."),
                        Component.m_237113_("Current rank: " + ShinobiRanks.forPlayer(student).title)));
            }
            // The boss button goes to slot 23 for the three teachers whose slot 24 holds a shop or
            // the beast locator, and to slot 24 for everyone else.
            if (NpcBossQuests.canIssue(teacher)) {
                display.m_6836_(bossSelectionSlot(), bossSelectionIcon());
            }
            if (teacher instanceof AdultSasukeEntity) {
                display.m_6836_(24, icon(GaldeTra.ONE_HANDED_KATANA.get().m_7968_(), text("kusanagi_buy"),
                        text("kusanagi_price", NpcTraining.KUSANAGI_PRICE)));
            }
            if (teacher instanceof HiruzenEntity) {
                display.m_6836_(24, icon(GaldeTra.ADAMANTINE_STAFF.get().m_7968_(), text("staff_buy"),
                        text("staff_price", NpcTraining.ADAMANTINE_STAFF_PRICE)));
            }
            if (teacher instanceof HashiramaEntity) {
                display.m_6836_(24, icon(new ItemStack(Items.f_42522_), text("beasts"), text("beast_hint")));
            }
            // The guard and follow controls in slots 25 and 26 appear only for a Mob the viewer
            // owns, and never for the White Snake Sage.
            if (!(teacher instanceof WhiteSnakeSageEntity)
                    && teacher instanceof Mob pet && VillageGuardEvents.isOwnedBy(pet, student)) {
                display.m_6836_(25, icon(new ItemStack(Items.f_42740_),
                        text(VillageGuardEvents.isGuarding(pet) ? "guarding" : "guard"), text("guard_hint")));
                display.m_6836_(26, icon(new ItemStack(Items.f_42655_),
                        text(SasukeCompanions.staying(pet) ? "follow" : "stay")));
            }
        }

        @Override
        public boolean m_6875_(Player player) {
            // The menu stays valid only for the player it was built for, and only while canTrain
            // passes. Every click checks this first.
            return player == this.student && NpcTraining.canTrain(player, this.teacher);
        }

        @Override
        public ItemStack m_7648_(Player player, int slot) {
            // Shift-clicking moves nothing, because an empty stack is always returned.
            return ItemStack.f_41583_;
        }

        @Override
        public void m_150399_(int slot, int button, ClickType type, Player player) {
            // A player who fails the validity check has m_6915_ called and the click does nothing
            // else.
            if (!m_6875_(player)) {
                player.m_6915_();
                return;
            }
            if (type == ClickType.PICKUP && button == 0) {
                // While the mission screen is shown, clicks never reach the lesson handling below.
                if (browsingMissions && player instanceof ServerPlayer serverPlayer) {
                    if (slot == 1) {
                        VillageAllegiance.pledge(serverPlayer, teacher);
                    } else if (slot == 6) {
                        NpcSmallMissions.patrol(serverPlayer, teacher);
                    } else if (slot == 10) {
                        NpcSmallMissions.accept(serverPlayer, teacher, true);
                    } else if (slot == 12) {
                        NpcSmallMissions.accept(serverPlayer, teacher, false);
                    } else if (slot == 14) {
                        NpcSmallMissions.claim(serverPlayer, teacher);
                    } else if (slot == 16) {
                        // Cancel and status go through the per-level NpcSmallMissions object for
                        // the player's current level.
                        NpcSmallMissions.get(serverPlayer.m_284548_()).cancel(serverPlayer);
                    } else if (slot == 20) {
                        NpcSmallMissions.get(serverPlayer.m_284548_()).status(serverPlayer);
                    } else if (slot == 22) {
                        browsingMissions = false;
                    } else if (slot == 24 && NpcBossQuests.canIssue(teacher)) {
                        NarutoBossMenu.open(serverPlayer, teacher);
                        return;
                    } else if (slot == 24) {
                        serverPlayer.m_213846_(text("quest_hint"));
                    }
                    refresh();
                    m_182423_();
                    return;
                }
                if (browsingBeasts && teacher instanceof HashiramaEntity) {
                    // Beast icons start at slot 9, so for example slot 11 picks BEASTS entry 2.
                    // Slot 22 returns to the lesson screen.
                    int beastIndex = slot - 9;
                    if (beastIndex >= 0 && beastIndex < TailedBeastLocator.BEASTS.size()
                            && player instanceof ServerPlayer beastPlayer) {
                        TailedBeastLocator.find(beastPlayer, TailedBeastLocator.BEASTS.get(beastIndex));
                    } else if (slot == 22) {
                        browsingBeasts = false;
                    }
                    refresh();
                    m_182423_();
                    return;
                }
                // Computed for every slot but used only when the slot is 10 to 16. For example,
                // page 2 slot 10 gives offer 14.
                int index = lessonPage * PAGE_SIZE + slot - 10;
                if (slot == 5 && player instanceof ServerPlayer kagePlayer
                        && ShinobiRanks.isKage(teacher)) {
                    ShinobiRanks.acknowledge(kagePlayer, teacher);
                    refresh();
                    m_182423_();
                    return;
                }
                if (slot == 21 && player instanceof ServerPlayer senseiPlayer
                        && ShinobiRanks.isSensei(teacher)) {
                    ShinobiRanks.enroll(senseiPlayer, teacher);
                    refresh();
                    m_182423_();
                    return;
                }
                // The result of learn is ignored, and the refresh below redraws the lesson's new
                // state and colour.
                if (slot >= 10 && slot < 17 && index < offers.size()
                        && player instanceof ServerPlayer lessonPlayer) {
                    learn(lessonPlayer, teacher, offers.get(index));
                } else if (slot == 18 && lessonPage > 0) {
                    lessonPage--;
                } else if (slot == 20 && (lessonPage + 1) * PAGE_SIZE < offers.size()) {
                    lessonPage++;
                } else if (slot == 22 && !(teacher instanceof Villager)) {
                    browsingMissions = true;
                } else if (slot == 24 && teacher instanceof AdultSasukeEntity
                        && player instanceof ServerPlayer kusanagiPlayer) {
                    buyKusanagi(kusanagiPlayer, teacher);
                } else if (slot == 24 && teacher instanceof HiruzenEntity
                        && player instanceof ServerPlayer staffPlayer) {
                    buyAdamantineStaff(staffPlayer, teacher);
                } else if (slot == bossSelectionSlot() && NpcBossQuests.canIssue(teacher)
                        && player instanceof ServerPlayer bossPlayer) {
                    NarutoBossMenu.open(bossPlayer, teacher);
                    return;
                } else if (slot == 24 && teacher instanceof HashiramaEntity) {
                    browsingBeasts = true;
                } else if (slot == 25 && !(teacher instanceof WhiteSnakeSageEntity)
                        && teacher instanceof Mob pet && VillageGuardEvents.isOwnedBy(pet, player)) {
                    VillageGuardEvents.assign(player, pet);
                } else if (slot == 26 && !(teacher instanceof WhiteSnakeSageEntity)
                        && teacher instanceof Mob pet && VillageGuardEvents.isOwnedBy(pet, player)) {
                    // The stay or follow toggle first clears any guard assignment, then flips the
                    // staying flag, and finally calls m_26573_ on the pet's m_21573_().
                    VillageGuardEvents.clear(pet);
                    SasukeCompanions.setStaying(pet, !SasukeCompanions.staying(pet));
                    pet.m_21573_().m_26573_();
                }
            }
            // Every click, including ignored ones and clicks other than a left PICKUP, ends here,
            // so the display is rebuilt and m_182423_ runs.
            refresh();
            m_182423_();
        }
    }
}
