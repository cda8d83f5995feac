/*
 * Chooses which jutsu elite NPCs and bosses may use and decides when they cast them. abilities
 * builds a roster from the mob's class, profile or registry id. tickCombat runs once per call: it
 * first tries a counter move against incoming attacks. Otsutsuki-type bosses then walk a priority
 * list from tacticalMoves, and other mobs cycle their roster round-robin. Timing is kept in the
 * mob's persistent data (next-cast tick, last move, roster slot, Toneri rotation index and the
 * recovery deadline that recover writes and recovering reads). combatGoal supplies the movement
 * goal, which halts while casting or recovering and strafes ranged casters around a preferred
 * distance.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Ability rosters, combat rhythm, recovery windows and counter reactions for elite NPCs and bosses. */
public final class NpcSupplementalJutsus {
    /**
     * Persistent-data key holding the game tick until which the mob is recovering; recover writes
     * it and recovering and the combat goal read it.
     */
    private static final String RECOVERY_UNTIL = "galdetra:boss_recovery_until";

    private NpcSupplementalJutsus() {}

    /**
     * Cycle order for Toneri's moves; tickCombat stores the index after the last cast move, and
     * tacticalMoves resumes from there, wrapping around the list.
     */
    private static final List<String> TONERI_ROTATION = List.of(
            "toneri_golden_wheel", "toneri_attraction", "toneri_silver_wheel", "toneri_absorption",
            "truth_seeking_orbs", "toneri_puppet_curse", "toneri_repulsion");

    /**
     * Tags every id with the same power string, so each Lesson says which power system should cast
     * it.
     */
    private static List<NpcTraining.Lesson> kit(String power, String... ids) {
        return Arrays.stream(ids).map(id -> new NpcTraining.Lesson(power, id)).toList();
    }

    /**
     * Concatenates rosters in argument order; that order is later the round-robin order in
     * tickCombat.
     */
    @SafeVarargs
    private static List<NpcTraining.Lesson> combine(List<NpcTraining.Lesson>... kits) {
        return Arrays.stream(kits).flatMap(List::stream).toList();
    }

    /**
     * Shorthand for lessons under the "boss_combat" power, which tickCombat also uses for counter
     * moves.
     */
    private static List<NpcTraining.Lesson> special(String... ids) { return kit("boss_combat", ids); }

    /** The jutsu roster an NPC draws from. */
    static List<NpcTraining.Lesson> abilities(Mob mob) {
        // The order of these checks decides which roster wins for a mob that matches several
        // cases, so specific boss classes are tested before the generic beast, namespace and id
        // checks.
        if (mob instanceof UrashikiEntity urashiki) return UrashikiTechniques.kit(urashiki);
        if (mob instanceof MomoshikiEntity momoshiki) {
            // An unfused Momoshiki gets only three moves; fusion adds the melee, rasengan and
            // summoning-style moves that tacticalMoves chooses by distance.
            return momoshiki.fused()
                    ? special("red_rinnegan_release", "red_rinnegan_absorption", "inukaitakerunomikoto",
                    "pheasant_hunt", "momoshiki_chakra_weapons", "momoshiki_giant_rasengan",
                    "momoshiki_elemental_barrage")
                    : special("red_rinnegan_release", "red_rinnegan_absorption", "momoshiki_elemental_barrage");
        }
        if (mob instanceof HajimeEntity) return kit(GreenRinneganEvents.POWER.m_135815_(), HajimeEntity.EYE_MOVES.toArray(String[]::new));
        if (mob instanceof KaguyaEntity) return kit("kaguya", Arrays.stream(KaguyaTechniques.Move.values()).map(KaguyaTechniques.Move::id).toArray(String[]::new));
        if (mob instanceof ShinobiEntity shinobi) return shinobi.arsenal();
        // Ten Tails first form gets no roster, and tickCombat also returns early for it, so it
        // never casts through this class.
        if (mob instanceof TenTailsFirstFormEntity) return List.of();
        // A non-empty beast power means a tailed beast: it gets the bomb plus abilities 1 and 2 of
        // every BijuuJutsu entry whose power matches. For example, two matching entries give a
        // roster of five lessons.
        String beast = NpcJutsuCasting.beastPower(mob);
        if (!beast.isEmpty()) {
            var result = new ArrayList<>(kit(beast, "tailed_beast_bomb"));
            for (var b : BijuuJutsu.values()) {
                if (b.power.equals(beast)) result.addAll(kit(beast, b.ability(1), b.ability(2)));
            }
            return result;
        }
        if (mob instanceof HinataEntity) return kit("byakugan", "air_palm", "eight_trigrams_rotation", "sixty_four_palms", "gentle_fist_body_blow");
        // Only mobs that are already RockLeeEntity reach the MightGuyEntity test, which swaps in
        // the stronger whirlwind set.
        if (mob instanceof RockLeeEntity) return mob instanceof MightGuyEntity
                ? kit("chakra", "dynamic_entry", "leaf_strong_whirlwind", "leaf_great_whirlwind", "front_lotus")
                : kit("chakra", "leaf_whirlwind", "leaf_rising_wind", "front_lotus");
        var id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // Only mobs registered under the galdetra namespace go on; mobs from other namespaces,
        // or without a registry key, get an empty roster.
        if (id == null || !id.m_135827_().equals("galdetra")) return List.of();
        // Villain and Uchiha bosses take their rosters from their profiles and are checked only
        // after the namespace test.
        if (mob instanceof VillainBossEntity villain) return villain.profile().moves;
        if (mob instanceof UchihaBossEntity uchiha) return uchihaKit(uchiha.profile());
        // The registry path picks a hand-written roster. Ids mapped to List.of() get no casts from
        // the round-robin path.
        return switch (id.m_135815_()) {
            case "madara" -> kit("chakra", "majestic_destroyer_flame", "dragon_flame_song",
                    "wood_dragon_bullet", "flowering_trees", "deep_forest_emergence");
            case "mangekyo_madara" -> special("tenchi_gyakuten", "korin", "yasaka_magatama");
            case "obito" -> combine(
                    kit("chakra", "fireball_jutsu", "wood_cutting"), kit("rinnegan", "outer_path_chains"),
                    special("kamui_intangibility"));
            case "itachi" -> combine(kit("chakra", "phoenix_flower_jutsu", "fireball_jutsu", "shadow_clone_jutsu"), special("amaterasu", "tsukuyomi"));
            case "sasuke" -> combine(kit("chakra", "chidori", "chidori_stream", "kirin", "fireball_jutsu"), special("amaterasu"));
            case "rinnegan_sasuke" -> combine(kit("chakra", "chidori", "kirin"), kit("rinnegan", "almighty_push"), special("amaterasu", "amenotejikara"));
            case "pain" -> combine(
                    kit("rinnegan", "almighty_push", "almighty_pull", "black_receivers"), special("preta_absorption"));
            case "tobi" -> combine(kit("chakra", "fireball_jutsu", "wood_cutting"),
                    special("kamui_intangibility", "kamui_reposition"));
            case "ten_tails_madara" -> combine(kit("rinnegan", "black_receivers"), kit("chakra", "storm_light_fang"),
                    special("truth_seeking_orbs"));
            case "haku" -> kit("chakra", "ice_mirrors", "ice_rock_dome", "ice_shard_bullet", "thousand_water_needles", "frozen_capturing_field");
            case "zabuza" -> kit("chakra", "hidden_mist_jutsu", "water_dragon_bullet", "water_prison", "water_clone", "silent_killing");
            case "orochimaru" -> kit("chakra", "hidden_shadow_snake_hands", "snake_authority_spell", "summoning_rashomon");
            case "sasori" -> kit("chakra", "iron_sand_drizzle", "iron_sand_gathering_assault", "iron_sand_world_method");
            case "deidara" -> kit("chakra", "c1_clay_birds", "clay_clone", "explosive_landmines", "c2_dragon", "c3");
            case "kakuzu" -> kit("chakra", "intelligent_hard_work", "false_darkness", "open_destruction", "hardening_technique");
            case "kisame" -> kit("chakra", "water_shark_bullet", "great_shark_bullet", "great_exploding_water_wave",
                    "water_prison", "water_clone");
            case "hidan" -> List.of();
            case "konan" -> kit("chakra", "paper_shuriken", "paper_clone", "paper_chakram");
            case "white_zetsu", "black_zetsu" -> List.of();
            // Unlisted galdetra ids fall back to the trained lessons.
            default -> NpcTraining.lessons(mob);
        };
    }

    /**
     * The enum switch must cover every profile, so adding a profile forces a ninjutsu entry here.
     */
    private static List<NpcTraining.Lesson> uchihaKit(UchihaBosses.Profile profile) {
        var ninjutsu = switch (profile) {
            case ARTIFICIAL -> List.<NpcTraining.Lesson>of();
            case ALE -> kit("chakra", "mud_wall", "fire_dragon_bullet");
            case BARU -> kit("chakra", "lightning_dragon_bullet", "thunderclap");
            case NAKA -> kit("chakra", "hidden_mist_jutsu", "water_prison");
            case FUGAKU -> kit("chakra", "fireball_jutsu", "shadow_clone_jutsu");
            case SHISUI -> combine(kit("uchiha_mangekyo", "body_flicker"), kit("chakra", "fireball_jutsu", "phoenix_flower_jutsu"));
            case IZUNA -> kit("chakra", "fireball_jutsu", "fire_dragon_bullet");
            case RIN -> kit("chakra", "false_surroundings", "phoenix_flower_jutsu");
            case RAI -> kit("chakra", "phoenix_flower_jutsu", "chidori_katana");
            case SARADA -> kit("chakra", "fireball_jutsu", "chidori", "ground_pound");
            case HIKARI -> combine(kit("chakra", "fireball_jutsu", "phoenix_flower_jutsu"), special("amaterasu"));
        };
        // Profile moves are cast under uchiha_mangekyo except the two Susanoo ids, which are
        // filtered out and never enter the roster.
        return combine(ninjutsu, kit("uchiha_mangekyo", profile.moves.stream()
                .filter(id -> !id.equals("susanoo_guard") && !id.equals("susanoo_slash")).toArray(String[]::new)));
    }

    /** Stores a non-cumulative recovery deadline, halts the mob and plays the recovery cue. */
    static void recover(Mob mob, int ticks) {
        var data = mob.getPersistentData();
        // The deadline is absolute game time. For example, at tick 1000 with 40 ticks the stored
        // value becomes 1040.
        long until = mob.m_9236_().m_46467_() + ticks;
        // Recovery never shortens. With 1050 already stored, a call at tick 1000 for 30 ticks
        // (1030) returns here without sound or visuals, while 60 ticks (1060) replaces it. A mob
        // without the key reads 0, so its first call always stores.
        if (until <= data.m_128454_(RECOVERY_UNTIL)) return;
        data.m_128356_(RECOVERY_UNTIL, until);
        // Stopping navigation here ends any path in progress; the combat goal keeps it stopped
        // while recovering returns true.
        mob.m_21573_().m_26573_();
        mob.m_5496_(SoundEvents.f_144243_, 1, .75f);
        var feet = mob.m_20182_().m_82520_(0, .08, 0);
        JutsuVisuals.send(mob, JutsuVisuals.Shape.RING, feet, feet, 0xD6F4ED, .85, 12);
    }

    static boolean recovering(Mob mob) {
        // Strictly less than: at exactly the stored tick the mob is free again.
        return mob.m_9236_().m_46467_() < mob.getPersistentData().m_128454_(RECOVERY_UNTIL);
    }

    /** Shared combat rhythm: counters first, then tactical or rotating jutsu casts. */
    static void tickCombat(Mob mob) {
        // Nothing happens while the mob cannot cast or is already mid-cast, so a cast in progress
        // is never interrupted by a new request.
        if (mob instanceof TenTailsFirstFormEntity || !NpcJutsuCasting.available(mob) || NpcJutsuCasting.busy(mob)) return;
        long now = mob.m_9236_().m_46467_();
        var data = mob.getPersistentData();
        // For Isshiki only, the nearest projectile threat, if any, drives the store/absorb counter
        // below.
        Projectile die = KokuganTechniques.isIsshiki(mob) ? KokuganTechniques.projectileThreat(mob) : null;
        // Counter priority, first match wins: Momoshiki absorbs chakra attacks when it holds
        // nothing and is not guarding, unevolved Urashiki raises a barrier against any incoming
        // attack, and Isshiki stores a threat beyond 8 blocks (squared distance over 64) when
        // nothing is stored, otherwise absorbs it. Any mob whose roster contains preta_absorption
        // uses it against chakra attacks.
        var counter = mob instanceof MomoshikiEntity momoshiki && !momoshiki.stored() && !momoshiki.guarding()
                && incoming(mob, true) ? "red_rinnegan_absorption"
                : mob instanceof UrashikiEntity urashiki && !urashiki.evolved()
                && incoming(mob, false) ? "urashiki_chakra_barrier"
                : die != null ? mob.m_20280_(die) > 64 && !KokuganTechniques.stored(mob) ? "isshiki_store" : "isshiki_absorption"
                : abilities(mob).stream().anyMatch(a -> a.ability().equals("preta_absorption")) && incoming(mob, true)
                ? "preta_absorption" : null;
        // Counters bypass the next-jutsu gate, so a threat is answered even during the normal
        // cooldown; a successful counter then pushes the next cast 8 ticks out for Isshiki or 30
        // for others.
        if (counter != null && NpcJutsuCasting.request(mob, "boss_combat", counter)) {
            data.m_128359_("galdetra:npc_last_jutsu", counter);
            data.m_128356_("galdetra:npc_next_jutsu", now + (KokuganTechniques.isIsshiki(mob) ? 8 : 30)); return;
        }
        // Per-mob cast cadence: nothing further is cast until the stored tick, which is 0 when the
        // key is absent.
        if (now < data.m_128454_("galdetra:npc_next_jutsu")) return;
        // Set before trying any move, so when every request is refused the mob retries after 4
        // ticks (Isshiki) or 20, rather than on every tick.
        data.m_128356_("galdetra:npc_next_jutsu", now + (KokuganTechniques.isIsshiki(mob) ? 4 : 20));
        if (otsutsuki(mob)) {
            // Moves are tried in tacticalMoves' priority order, and only the first one the casting
            // system accepts is cast this tick.
            for (String moveId : tacticalMoves(mob)) {
                // Kaguya and Hajime moves go through their own power systems; every other
                // Otsutsuki move uses boss_combat.
                var power = mob instanceof KaguyaEntity ? "kaguya" : mob instanceof HajimeEntity ? GreenRinneganEvents.POWER.m_135815_()
                        : "boss_combat";
                if (!NpcJutsuCasting.request(mob, power, moveId)) continue;
                data.m_128359_("galdetra:npc_last_jutsu", moveId);
                // Advances Toneri's rotation past the move just cast. A move absent from
                // TONERI_ROTATION gives indexOf -1, so the index resets to 0.
                if (mob instanceof VillainBossEntity v && v.profile() == VillainBosses.Profile.TONERI) {
                    data.m_128405_("galdetra:toneri_rotation",
                            (TONERI_ROTATION.indexOf(moveId) + 1) % TONERI_ROTATION.size());
                }
                // Recovery overrides apply in sequence, and a later branch replaces an earlier
                // value. The default is 30 ticks after red_rinnegan_release or
                // urashiki_dimension_step and 50 otherwise.
                int recovery = moveId.equals("red_rinnegan_release") || moveId.equals("urashiki_dimension_step") ? 30 : 50;
                if (mob instanceof VillainBossEntity v && v.profile() == VillainBosses.Profile.TONERI) {
                    boolean gravity = moveId.equals("toneri_attraction") || moveId.equals("toneri_repulsion");
                    // Toneri chains gravity moves faster once at or below half health (30 ticks);
                    // every other case waits 60.
                    recovery = gravity && mob.m_21223_() <= mob.m_21233_() * .5f ? 30 : 60;
                }
                if (mob instanceof HajimeEntity) {
                    // Hajime recovers 26 ticks at or below half health, otherwise 40.
                    recovery = mob.m_21223_() <= mob.m_21233_() * .5f ? 26 : 40;
                }
                if (KokuganTechniques.isIsshiki(mob)) {
                    recovery = switch (moveId) {
                        // Isshiki's utility moves cost only 8 ticks, and attacks cost 12 at or
                        // below half health or 18 above it, giving it the fastest cadence.
                        case "isshiki_shrink", "isshiki_absorption", "isshiki_store", "isshiki_retrieve" -> 8;
                        default -> mob.m_21223_() <= mob.m_21233_() * .5f ? 12 : 18;
                    };
                }
                data.m_128356_("galdetra:npc_next_jutsu", now + recovery);
                return;
            }
            // An Otsutsuki boss never falls through to the roster rotation, even when no tactical
            // move was accepted.
            return;
        }
        var kit = abilities(mob);
        if (kit.isEmpty()) return;
        // floorMod keeps the stored slot in range even if the roster size changed since it was
        // saved. For example, slot 7 with a roster of 5 starts at index 2.
        int start = Math.floorMod(data.m_128451_("galdetra:npc_jutsu_slot"), kit.size());
        for (int i = 0; i < kit.size(); i++) {
            int slot = (start + i) % kit.size();
            var move = kit.get(slot);
            // preta_absorption is skipped here because it is only meant to fire as a counter.
            if (move.ability().equals("preta_absorption")) continue;
            if (!NpcJutsuCasting.request(mob, move.power(), move.ability())) continue;
            // Stores the next slot unreduced; the floorMod above wraps it on the next read.
            data.m_128405_("galdetra:npc_jutsu_slot", slot + 1);
            // Roster casts wait 80 ticks, much longer than the tactical cadences.
            data.m_128356_("galdetra:npc_next_jutsu", now + 80);
            return;
        }
    }

    private static boolean otsutsuki(Mob mob) {
        // Bosses matched here use tacticalMoves instead of round-robin, and their melee goal
        // treats Kinshiki, Isshiki and Toneri as hunters.
        return mob instanceof OtsutsukiBossEntity || mob instanceof MomoshikiEntity || mob instanceof UrashikiEntity
                || mob instanceof VillainBossEntity villain && (villain.profile() == VillainBosses.Profile.KINSHIKI
                || villain.profile() == VillainBosses.Profile.ISSHIKI || villain.profile() == VillainBosses.Profile.TONERI);
    }

    /**
     * Returns candidate move ids in priority order, possibly with duplicates or an empty list.
     * tickCombat casts the first one accepted, so earlier entries are the preferred reactions and
     * the unconditional tail entries act as fallbacks.
     */
    private static List<String> tacticalMoves(Mob mob) {
        var target = mob.m_5448_();
        double distance = mob.m_20270_(target);
        // The last cast move, written by tickCombat, lets combos follow up. For example,
        // Momoshiki's giant rasengan is only offered right after chakra weapons or pheasant hunt.
        String last = mob.getPersistentData().m_128461_("galdetra:npc_last_jutsu");
        if (mob instanceof HajimeEntity hajime) return hajime.tacticalMoves(distance, last);
        var result = new ArrayList<String>();
        if (mob instanceof MomoshikiEntity m) {
            // Releasing stored chakra ranks first, and absorption is offered only when nothing is
            // stored, matching the counter rule in tickCombat.
            if (m.stored()) result.add("red_rinnegan_release");
            if (!m.stored() && !m.guarding() && incoming(mob, true)) result.add("red_rinnegan_absorption");
            if (m.fused()) {
                if (distance <= 5) result.add("momoshiki_chakra_weapons");
                if (distance <= 18 && (last.equals("momoshiki_chakra_weapons") || last.equals("pheasant_hunt")))
                    result.add("momoshiki_giant_rasengan");
                // Pheasant hunt targets an airborne enemy or follows inukaitakerunomikoto;
                // inukaitakerunomikoto needs a grounded enemy at least 6 blocks away.
                if (!target.m_20096_() || last.equals("inukaitakerunomikoto")) result.add("pheasant_hunt");
                if (distance >= 6 && target.m_20096_()) result.add("inukaitakerunomikoto");
            }
            result.add("momoshiki_elemental_barrage");
            if (m.fused() && distance > 5) result.add("pheasant_hunt");
        } else if (mob instanceof UrashikiEntity u) {
            if (u.evolved()) {
                if (distance > 5 && (last.equals("urashiki_wing_strike") || last.equals("urashiki_gyokko_wave")))
                    result.add("urashiki_gyokko");
                if (distance <= 5) result.add("urashiki_wing_strike");
                if (distance <= 7) result.add("urashiki_talon_strike");
                if (distance <= 8) result.add("urashiki_gyokko_wave");
                result.add("urashiki_gyokko");
            } else {
                // Rewind is offered when the target is closer than 6 blocks or health is under
                // 65%, and only while blueEye() and canRewind() both hold.
                if (u.blueEye() && u.canRewind() && (distance < 6 || u.m_21223_() < u.m_21233_() * .65f))
                    result.add("urashiki_temporal_rewind");
                if (incoming(mob, false)) result.add("urashiki_chakra_barrier");
                // Offered only once a stolen signature has been stored on Urashiki's persistent
                // data.
                if (u.getPersistentData().m_128441_("galdetra:urashiki_stolen_signature"))
                    result.add("urashiki_stolen_release");
                if (distance < 6) result.add("urashiki_origami");
                if (!u.blueEye() && distance > 18) result.add("urashiki_dimension_step");
                // Follow-up: palace_of_the_dragon_king is favoured right after a dimension step or
                // fishing hook while within 16 blocks.
                if (!u.blueEye() && distance <= 16 && (last.equals("urashiki_dimension_step")
                        || last.equals("urashiki_fishing_hook"))) result.add("palace_of_the_dragon_king");
                var chakra = NormalChakra.get(target);
                // The hook and stardust moves need a target with chakra above zero; a horizontal
                // speed squared above .025 marks a moving target for amenosubaruboshinomikoto.
                if (chakra != null && chakra.get() > 0) {
                    if (distance <= 16 && target.m_20184_().m_165925_() > .025) result.add("amenosubaruboshinomikoto");
                    result.add("urashiki_fishing_hook");
                }
                if (!u.blueEye() && distance <= 16) result.add("palace_of_the_dragon_king");
                result.add("amenosubaruboshinomikoto");
            }
        } else if (mob instanceof VillainBossEntity toneri && toneri.profile() == VillainBosses.Profile.TONERI) {
            var own = NormalChakra.get(mob);
            var enemyChakra = NormalChakra.get(target);
            // Low-health Toneri chains gravity moves: attraction at 6 to 12 blocks, repulsion up
            // close or after an attraction, then golden wheel after a repulsion.
            if (toneri.m_21223_() <= toneri.m_21233_() * .5f) {
                if (last.equals("toneri_repulsion")) result.add("toneri_golden_wheel");
                if (distance <= 4 || last.equals("toneri_attraction") && distance <= 6) result.add("toneri_repulsion");
                if (distance > 6 && distance <= 12) result.add("toneri_attraction");
            }
            // Silver wheel is offered at 6 to 32 blocks when some other visible enemy of Toneri
            // stands within a 4.5-block sphere around the target's centre, so it is used against
            // grouped enemies.
            if (distance >= 6 && distance <= 32 && !mob.m_9236_().m_6443_(LivingEntity.class,
                    target.m_20191_().m_82400_(4.5), p -> p != target && WaterReleaseJutsus.enemy(mob, p)
                    && mob.m_142582_(p) && AbilityCollision.intersectsSphere(p.m_20191_(),
                    target.m_20191_().m_82399_(), 4.5)).isEmpty()) result.add("toneri_silver_wheel");
            // Resumes the fixed rotation from the index tickCombat stored, so successive casts
            // walk through the list.
            int start = Math.floorMod(mob.getPersistentData().m_128451_("galdetra:toneri_rotation"),
                    TONERI_ROTATION.size());
            for (int i = 0; i < TONERI_ROTATION.size(); i++) {
                String move = TONERI_ROTATION.get((start + i) % TONERI_ROTATION.size());
                // Skip rotation moves whose range or chakra conditions are not met.
                if (move.equals("toneri_absorption") && (distance > 3.5
                        || (own == null || own.get() >= own.getMax() || enemyChakra == null || enemyChakra.get() <= 0))) continue;
                if (move.equals("toneri_repulsion") && distance > 8) continue;
                if (move.equals("toneri_attraction") && distance > 12) continue;
                result.add(move);
            }
        } else if (KokuganTechniques.isIsshiki(mob)) {
            Projectile incoming = KokuganTechniques.projectileThreat(mob);
            // Retrieving a stored projectile ranks first; against a live threat, absorption is
            // preferred within 8 blocks (squared distance 64), otherwise storing.
            if (KokuganTechniques.stored(mob)) result.add("isshiki_retrieve");
            if (incoming != null) {
                if (mob.m_20280_(incoming) <= 64) result.add("isshiki_absorption");
                if (!KokuganTechniques.stored(mob)) result.add("isshiki_store");
                result.add("isshiki_absorption");
            }
            // A shrunken Isshiki stays small to dodge when close or when there is no threat, and a
            // normal-sized one shrinks when a projectile is incoming.
            if (KokuganTechniques.small(mob) && (distance <= 5 || incoming == null)) result.add("isshiki_shrink");
            else if (incoming != null && !KokuganTechniques.small(mob)) result.add("isshiki_shrink");
            if (distance <= 32) {
                // Within 32 blocks, twin crash follows cubes or fires at half health, cubes follow
                // pillars, and pillars target an airborne or moving enemy, with all three appended
                // as fallbacks.
                if (last.equals("isshiki_cubes") || mob.m_21223_() <= mob.m_21233_() * .5f) result.add("isshiki_twin_crash");
                if (last.equals("isshiki_pillars")) result.add("isshiki_cubes");
                if (!target.m_20096_() || target.m_20184_().m_165925_() > .025) result.add("isshiki_pillars");
                result.add("isshiki_cubes"); result.add("isshiki_pillars"); result.add("isshiki_twin_crash");
            }
        } else if (mob instanceof VillainBossEntity k && k.profile() == VillainBosses.Profile.KINSHIKI) {
            // Charge closes mid-range gaps of 6 to 18 blocks, and ground slam follows an axe sweep
            // within 8 blocks.
            if (distance >= 6 && distance <= 18) result.add("kinshiki_charge");
            if (distance <= 8 && last.equals("kinshiki_axe_sweep")) result.add("kinshiki_ground_slam");
            if (distance <= 6) result.add("kinshiki_axe_sweep");
            if (distance <= 8) result.add("kinshiki_ground_slam");
        } else if (mob instanceof KaguyaEntity) {
            // Rabbit-hair needles interrupt a target that is breathing fire, forming hand signs or
            // charging chakra, unless that charging is already blocked.
            if (FireBreathingCasting.pending(target) || target instanceof ServerPlayer p
                    && (HandSignCasting.pending(p) || NormalChakra.isCharging(p)
                    && !ChakraChargingDisruption.isBlocked(p))) result.add("rabbit_hair_needle");
            if (distance <= 9 && mob.m_21223_() <= mob.m_21233_() * .5f) result.add("expansive_truth_seeking_ball");
            // After heavenly gravity, Kaguya follows up with the vacuum attack within 18 blocks or
            // ash bones beyond that.
            if (last.equals("heavenly_gravity")) result.add(distance <= 18 ? "eighty_gods_vacuum_attack" : "all_killing_ash_bones");
            if (distance <= 26 && (target.m_20184_().m_165925_() > .025 || distance <= 8)) result.add("heavenly_gravity");
            if (distance <= 18) result.add("eighty_gods_vacuum_attack");
            if (last.equals("all_killing_ash_bones") || target.m_20184_().m_165925_() > .025) result.add("rabbit_hair_needle");
            result.add("all_killing_ash_bones"); result.add("rabbit_hair_needle");
        }
        return result;
    }

    /** Whether a hostile jutsu or projectile is on course to hit the mob. */
    static boolean incoming(Mob mob, boolean chakraOnly) {
        // Element-specific trackers are checked first; any one reporting a threat answers true
        // without scanning projectiles.
        if (FireReleaseJutsus.incoming(mob) || WaterReleaseJutsus.incoming(mob) || WindReleaseJutsus.incoming(mob)
                || LightningReleaseJutsus.incoming(mob) || ElementalRasenshurikenEvents.incoming(mob)) return true;
        var center = mob.m_20191_().m_82399_();
        // Scans projectiles within 24 blocks of the mob's box. chakraOnly narrows this to
        // non-solid chakra projectiles, which limits the absorption counters to projectiles they
        // can absorb.
        return mob.m_9236_().m_6443_(Projectile.class, mob.m_20191_().m_82400_(24), shot -> {
            if (!(shot.m_19749_() instanceof LivingEntity owner) || !WaterReleaseJutsus.enemy(mob, owner)
                    || shot.m_213877_() || chakraOnly && (!WaterReleaseJutsus.isChakraProjectile(shot)
                    || WaterReleaseJutsus.isSolidChakraProjectile(shot))) return false;
            // Near-stationary projectiles are ignored, which also keeps the division below away
            // from zero.
            var velocity = shot.m_20184_(); if (velocity.m_82556_() < .01) return false;
            // Ticks until closest approach along the current velocity. For example, a shot 10
            // blocks away moving straight at the mob at 1 block per tick gives 10.
            double time = center.m_82546_(shot.m_20182_()).m_82526_(velocity) / velocity.m_82556_();
            // A threat reaches its closest point within 24 ticks ahead, passes within 3 blocks
            // (squared distance 9) of the mob's centre, and has no solid block on the straight
            // line from shot to centre.
            return time >= 0 && time <= 24 && shot.m_20182_().m_82549_(velocity.m_82490_(time))
                    .m_82557_(center) <= 9 && mob.m_9236_().m_45547_(new ClipContext(shot.m_20182_(), center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).m_6662_() == HitResult.Type.MISS;
        }).size() > 0;
    }

    /** Lightweight snapshot variant for body jutsus that are not projectile entities. */
    static boolean incomingJutsu(Mob mob, LivingEntity owner, Vec3 origin, Vec3 velocity) {
        // Same prediction as incoming but for a position and velocity the caller supplies, with
        // null inputs, another level, non-enemies or near-zero velocity rejected up front.
        if (owner == null || owner.m_9236_() != mob.m_9236_() || origin == null || velocity == null
                || !WaterReleaseJutsus.enemy(mob, owner) || velocity.m_82556_() < .01) return false;
        var center = mob.m_20191_().m_82399_();
        // 576 is 24 squared, so only origins within 24 blocks are considered, matching the
        // projectile scan radius.
        if (origin.m_82557_(center) > 576) return false;
        double time = center.m_82546_(origin).m_82526_(velocity) / velocity.m_82556_();
        return time >= 0 && time <= 24 && origin.m_82549_(velocity.m_82490_(time)).m_82557_(center) <= 9
                && mob.m_9236_().m_45547_(new ClipContext(origin, center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mob)).m_6662_() == HitResult.Type.MISS;
    }

    /** Melee goal; ranged bosses strafe around their preferred distance instead of closing in. */
    static Goal combatGoal(Mob mob) {
        // Speed modifier passed to the melee goal: 1.1 for Kaguya, 1.3 for Isshiki, 1.25 for
        // Kinshiki and 1.15 otherwise; the true flag keeps the goal following the target when it
        // is out of sight.
        return new MeleeAttackGoal((PathfinderMob) mob, mob instanceof KaguyaEntity ? 1.1
                : KokuganTechniques.isIsshiki(mob) ? 1.3
                : mob instanceof VillainBossEntity v && v.profile() == VillainBosses.Profile.KINSHIKI ? 1.25 : 1.15, true) {
            // Ticks left until the next strafe attempt; it starts at 0, so the first eligible tick
            // repositions at once.
            private int reposition;
            // The goal runs only while the casting system allows it, the committed target is valid
            // and the target is within 48 blocks (squared distance 2304).
            @Override public boolean m_8036_() { return NpcJutsuCasting.canContinueCast(this.f_25540_)
                    && NpcJutsuCasting.committedTargetValid(this.f_25540_, this.f_25540_.m_5448_())
                    && this.f_25540_.m_20280_(this.f_25540_.m_5448_()) <= 2304; }
            @Override public boolean m_8045_() { return m_8036_(); }
            @Override public void m_8037_() {
                // While casting or recovering, navigation is stopped every tick so the mob stands
                // still.
                if (!m_8036_() || NpcJutsuCasting.busy(this.f_25540_) || recovering(this.f_25540_)) {
                    this.f_25540_.m_21573_().m_26573_();
                    return;
                }
                var target = this.f_25540_.m_5448_();
                // A shrunken Isshiki holds position and only turns to face the target.
                if (KokuganTechniques.isIsshiki(this.f_25540_) && KokuganTechniques.small(this.f_25540_)) {
                    this.f_25540_.m_21573_().m_26573_();
                    this.f_25540_.m_21563_().m_24960_(target, 90, 90); return;
                }
                // Hunters use the plain melee chase and skip the distance-keeping below.
                boolean hunter = this.f_25540_ instanceof HajimeEntity
                        || this.f_25540_ instanceof MomoshikiEntity m && m.fused()
                        || this.f_25540_ instanceof UrashikiEntity uz && uz.evolved()
                        || this.f_25540_ instanceof VillainBossEntity v && (v.profile() == VillainBosses.Profile.TONERI
                        || v.profile() == VillainBosses.Profile.KINSHIKI) || KokuganTechniques.isIsshiki(this.f_25540_);
                if (hunter) {
                    super.m_8037_();
                    return;
                }
                this.f_25540_.m_21563_().m_24960_(target, 90, 90);
                double distance = this.f_25540_.m_20270_(target);
                double preferred = this.f_25540_ instanceof KaguyaEntity ? 16 : 11;
                // Casters chase normally when they cannot see the target or it is beyond preferred
                // plus 5 blocks (21 for Kaguya, 16 otherwise).
                if (!this.f_25540_.m_142582_(target) || distance > preferred + 5) {
                    super.m_8037_();
                    return;
                }
                // Strafing is re-planned at most every 10 ticks, so a path started here runs
                // uninterrupted in between.
                if (--this.reposition > 0) return;
                this.reposition = 10;
                // Horizontal unit vector from target to mob; when the two share an x/z position it
                // is near zero and is replaced by the x axis.
                var away = this.f_25540_.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                if (away.m_82556_() < .01) away = new Vec3(1, 0, 0);
                // Even entity ids strafe one way and odd ids the other, so groups of casters
                // spread out instead of circling together.
                int side = (this.f_25540_.m_19879_() & 1) == 0 ? 1 : -1;
                // Candidates are tried in order: the preferred side first, then the other side,
                // each at the same height, one block up, then one block down.
                for (int lateral : new int[]{side, -side}) for (int vertical : new int[]{0, 1, -1}) {
                    // Steps 3 blocks along the perpendicular to the target direction. When closer
                    // than preferred minus 3 (8 blocks for the default 11), it also backs off 4
                    // blocks.
                    var tangent = new Vec3(-away.f_82481_, 0, away.f_82479_).m_82490_(lateral * 3);
                    var desired = this.f_25540_.m_20182_().m_82549_(tangent)
                            .m_82549_(away.m_82490_(distance < preferred - 3 ? 4 : 0)).m_82520_(0, vertical, 0);
                    var at = BlockPos.m_274446_(desired);
                    // A spot is rejected if it is unloaded, outside the world border, filled with
                    // fluid, lacks a sturdy top face beneath it, or the mob's box would collide
                    // there.
                    if (!this.f_25540_.m_9236_().m_46805_(at)
                            || !this.f_25540_.m_9236_().m_6857_().m_61937_(at)
                            || !this.f_25540_.m_9236_().m_6425_(at).m_76178_()
                            || !this.f_25540_.m_9236_().m_8055_(at.m_7495_()).m_60783_(this.f_25540_.m_9236_(),
                            at.m_7495_(), Direction.UP)
                            || !this.f_25540_.m_9236_().m_45756_(this.f_25540_, this.f_25540_.m_20191_()
                            .m_82383_(desired.m_82546_(this.f_25540_.m_20182_())))) continue;
                    var path = this.f_25540_.m_21573_().m_7864_(at, 0);
                    // Only a path that actually reaches the spot is followed; otherwise the next
                    // candidate is tried.
                    if (path != null && path.m_77403_()) {
                        this.f_25540_.m_21573_().m_26536_(path, 1.0);
                        return;
                    }
                }
                // With no usable strafe spot, the mob falls back to melee only when the target is
                // within 3 blocks; otherwise it holds its ground.
                if (distance < 3) super.m_8037_();
            }
        };
    }
}
