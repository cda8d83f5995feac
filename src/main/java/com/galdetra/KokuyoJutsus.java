/*
 * Runs the obsidian techniques of the ale_mangekyo_sharingan power. Each player tick, ability
 * toggles are polled, and a toggle that has just turned on calls cast, which checks eligibility,
 * cooldown and chakra before it starts an effect. Effects live in four static stores that every
 * method shares: coatings keyed by target UUID, armors keyed by owner UUID, the pressed-move sets,
 * and a list of ground formations. tickEffects advances the entries of each ServerLevel on its
 * tick until they expire or are consumed. Damage events soften and answer hits on armored owners,
 * and lifecycle events call clear or stop to undo modifiers and crystallization.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KokuyoJutsus {
    /**
     * The power id passed to every ability-enabled and eye-permission check; its path also names
     * the power for mastery scaling in hit.
     */
    public static final ResourceLocation POWER =
            new ResourceLocation("galdetra", "ale_mangekyo_sharingan");
    /**
     * Damage type used by source for every hit this class deals; physical also counts it, so armor
     * reduces it.
     */
    private static final ResourceKey<DamageType> PIERCING = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("galdetra", "kokuyo"));

    /**
     * Each constant's id is both the polled ability key and the suffix of the persistent
     * ready-time key in cast.
     */
    public enum Move {
        KOKUYO("kokuyo"), SPIKES("kokuyo_spikes"), ARMOR("kokuyo_armor"),
        WEAPONS("kokuyo_weapons"), DETONATION("kokuyo_detonation"), HELL("kokuyo_jigoku");

        public final String id;
        Move(String id) { this.id = id; }

        /**
         * The exhaustive switch gives each move its cost, cooldown, range, damage and duration
         * settings.
         */
        KokuyoConfig.Technique config() {
            return switch (this) {
                case KOKUYO -> KokuyoConfig.BLACK_OBSIDIAN;
                case ARMOR -> KokuyoConfig.ARMOR;
                case DETONATION -> KokuyoConfig.DETONATION;
                case HELL -> KokuyoConfig.HELL;
                case SPIKES -> KokuyoConfig.SPIKES;
                case WEAPONS -> KokuyoConfig.WEAPONS;
            };
        }
    }

    /** True for Kokuyo move ids other than the base coating and the hell formation. */
    public static boolean isShaping(String id) {
        // For example "kokuyo_spikes" and "kokuyo_detonation" give true, while "kokuyo",
        // "kokuyo_jigoku" and any unknown id give false.
        return Arrays.stream(Move.values())
                .anyMatch(move -> move != Move.KOKUYO && move != Move.HELL && move.id.equals(id));
    }

    /**
     * Fixed modifier UUID, so endArmor can remove exactly the armor bonus that cast added.
     */
    private static final UUID ARMOR_ID = UUID.fromString("793a815c-47f1-424d-9e8c-bfd239855c06");
    /**
     * One coating per target UUID; a new caster's coat replaces the stored entry once canCoat
     * allows it.
     */
    private static final Map<UUID, Coating> COATINGS = new HashMap<>();
    private static final Map<UUID, Armor> ARMORS = new HashMap<>();
    /**
     * Moves whose ability was already on at the last END-phase tick, used by input to cast only on
     * the off-to-on edge.
     */
    private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();
    private static final List<Formation> FORMATIONS = new ArrayList<>();
    /**
     * Counter that gives each Formation a distinct key for its steady visual; it is read and
     * incremented when a formation is constructed.
     */
    private static int nextKey = 3_000_000;

    /**
     * Tracks one owner's coating on one target; expires stays 0 until coat sets it, and growing
     * makes tickEffects add periodic damage and stacks.
     */
    static final class Coating {
        final LivingEntity owner, target;
        final ServerLevel level;
        long expires, nextGrowth;
        boolean growing;

        Coating(LivingEntity owner, LivingEntity target) {
            this.owner = owner;
            this.target = target;
            this.level = (ServerLevel) owner.m_9236_();
            // First growth falls one GROWTH_INTERVAL after the coating is created, not at once.
            this.nextGrowth = level.m_46467_() + KokuyoConfig.GROWTH_INTERVAL.get();
        }
    }

    /**
     * Active armor of one owner; crackedUntil drives the cracked bit of the visual, and contacts
     * holds per-attacker retaliation cooldowns.
     */
    static final class Armor {
        final LivingEntity owner;
        final ServerLevel level;
        final long born, expires;
        long nextPay, crackedUntil;
        final Map<UUID, Long> contacts = new HashMap<>();

        Armor(LivingEntity owner) {
            this.owner = owner;
            this.level = (ServerLevel) owner.m_9236_();
            this.born = level.m_46467_();
            this.expires = born + KokuyoConfig.ARMOR.duration().get();
            // Upkeep is first charged 20 after creation on the same clock as expires; the cast
            // cost covers the first interval.
            this.nextPay = born + 20L;
        }
    }

    /**
     * Ground effect from SPIKES or HELL at a fixed centre; age counts its updates, hit stops
     * SPIKES retrying an entity, and consumed marks a formation spent by detonation.
     */
    static final class Formation {
        final LivingEntity owner;
        final ServerLevel level;
        final Vec3 center;
        final Move move;
        final int key = nextKey++, duration;
        final Set<UUID> hit = new HashSet<>();
        int age;
        boolean consumed;

        Formation(LivingEntity owner, Move move, Vec3 at) {
            this.owner = owner;
            this.level = (ServerLevel) owner.m_9236_();
            this.move = move;
            this.center = at;
            this.duration = move.config().duration().get();
        }

        double radius() {
            // HELL and SPIKES read different radius settings, so the two formations cover
            // different areas.
            return move == Move.HELL ? KokuyoConfig.HELL_RADIUS.get() : KokuyoConfig.SPIKE_RADIUS.get();
        }
    }

    /** True while the player's Kokuyo armor is active in their current level. */
    static boolean chakraMistActive(Player player) {
        // Besides presence in ARMORS, checks that the stored owner is this player, that the armor
        // is in the player's current level and not yet expired, because an entry can outlive those
        // conditions until tickEffects removes it.
        Armor armor = ARMORS.get(player.m_20148_());
        return armor != null && armor.owner == player && armor.level == player.m_9236_()
                && armor.expires > player.m_9236_().m_46467_();
    }

    private KokuyoJutsus() {}
    static boolean valid(LivingEntity e) { return e.m_6084_() && !e.m_213877_() && !e.m_5833_(); }
    /**
     * Builds a PIERCING source from the entity's level registry with the caster as both direct and
     * causing entity.
     */
    static DamageSource source(LivingEntity p) {
        return new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(PIERCING), p, p);
    }
    /**
     * A target is hostile only if both are valid, share a level, it is not absorbing, the
     * expansion rules call it an enemy, it is not invulnerable to this source, no Ten-Tails block
     * applies, and it is not a player with kamui intangibility enabled.
     */
    static boolean enemy(LivingEntity p, LivingEntity e) {
        return valid(p) && valid(e) && p.m_9236_() == e.m_9236_()
                && !MangekyoAfflictions.isAbsorbing(e) && CanonExpansionEvents.enemy(p, e)
                && !e.m_6673_(source(p))
                && !TenTailsMadaraEntity.blocksNinjutsu(e, p)
                && !(e instanceof Player player && SharinganEvents.isAbilityEnabled(
                player, new ResourceLocation("galdetra", "obito_mangekyo_sharingan"), "kamui_intangibility"));
    }
    /**
     * True only when the target passes enemy and the damage call lands; the amount is first scaled
     * by the caster's mastery of this move.
     */
    static boolean hit(LivingEntity p, LivingEntity e, Move move, double damage) {
        return enemy(p, e) && e.m_6469_(JutsuDamage.typed(source(p),
                        AbilityVisualProfile.Family.EARTH),
                JutsuMastery.strength(p, POWER.m_135815_(), move.id, (float) damage));
    }

    /**
     * An existing coating of another owner blocks re-coating unless that owner is invalid, changed
     * level, or the coating expired. A target with no entry may be coated only while the caster
     * holds fewer than 32 coatings: at 31 a new target passes, at 32 it fails.
     */
    static boolean canCoat(LivingEntity p, LivingEntity e) {
        Coating old = COATINGS.get(e.m_20148_());
        return enemy(p, e)
                && (old == null || old.owner == p || !valid(old.owner)
                || old.owner.m_9236_() != old.level || old.expires <= old.level.m_46467_())
                && (old != null || COATINGS.values().stream()
                .filter(c -> c.owner == p).count() < 32L);
    }

    static boolean coat(LivingEntity p, LivingEntity e, int stacks,
                        boolean growing, int duration) {
        // If FullCounter captures the impact, coating is deferred to its callback, which recalls
        // coat with stacks and duration scaled; with scale 0.5, 3 stacks and 100 duration become
        // round(1.5)=2 and 50.
        if (FullCounter.captureImpact(p, e, (owner, victim, scale) -> coat(owner, victim,
                Math.round(stacks * scale), growing, Math.round(duration * scale)))) return false;
        // Skips when the caster's level has its f_46443_ flag set, and when canCoat refuses.
        if (p.m_9236_().f_46443_ || !canCoat(p, e)) return false;
        // Crystallization must accept the stacks first; when it refuses, no coating is stored or
        // extended.
        if (!KokuyoCrystallization.apply(p, e, stacks, duration)) return false;
        Coating c = COATINGS.get(e.m_20148_());
        // Reuses the caster's own coating, but replaces one owned by someone else, so the new
        // owner's timers start fresh.
        if (c == null || c.owner != p) {
            c = new Coating(p, e);
            COATINGS.put(e.m_20148_(), c);
        }
        // Never shortens: a coating expiring at 500 that is coated again at 450 with duration 20
        // keeps 500.
        c.expires = Math.max(c.expires, p.m_9236_().m_46467_() + duration);
        // Once any application asks for growth, it stays growing until the coating is removed.
        c.growing |= growing;
        return true;
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server players is handled, so each player is polled once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p))
            return;
        // An invalid player loses all Kokuyo state at once.
        if (!valid(p)) { clear(p); return; }
        Set<Move> pressed = PRESSED.computeIfAbsent(p.m_20148_(), k -> EnumSet.noneOf(Move.class));
        for (Move move : Move.values()) {
            boolean down = SharinganEvents.isAbilityEnabled(p, POWER, move.id)
                    && MangekyoEyes.allowed(p, POWER, move.id);
            // Set.add returns false while the move is already recorded, so holding a toggle on for
            // many ticks casts once; turning it off clears the entry and allows the next cast.
            if (down && pressed.add(move)) cast(p, move);
            if (!down) pressed.remove(move);
        }
    }

    /**
     * Checks run cheapest first, and every refusal before the charge at the end leaves chakra and
     * cooldown untouched.
     */
    static boolean cast(LivingEntity p, Move move) {
        if (!valid(p) || !MangekyoEyes.allowed(p, POWER, move.id)) return false;
        if (p instanceof Player player && CombatGuard.preventsAttacks(player)) return false;
        if (NeuralDisruption.paralyzed(p) || KokuyoCrystallization.immobilized(p)) return false;
        // ARMOR and WEAPONS act as toggles; turning them off ignores cooldown and chakra and still
        // counts as a successful cast.
        if (move == Move.ARMOR && armored(p)) { endArmor(p.m_20148_()); return true; }
        if (move == Move.WEAPONS && p instanceof ServerPlayer player
                && KokuyoWeapons.active(player)) { KokuyoWeapons.stop((ServerPlayer) p); return true; }
        KokuyoConfig.Technique cfg = move.config();
        long now = p.m_9236_().m_46467_();
        // Per-move ready time kept in the caster's persistent data, so cooldowns persist in that
        // data rather than in this class's maps.
        if (p.getPersistentData().m_128454_("galdetra:kokuyo_ready_" + move.id) > now)
            return fail(p, "Kokuyō is recovering.");
        EnergyBar chakra = NormalChakra.get(p);
        if (chakra == null || chakra.get() < cfg.cost().get()) return fail(p, "Not enough chakra.");
        // Any cast is refused silently while the caster owns four or more unconsumed formations.
        if (FORMATIONS.stream().filter(f -> f.owner == p && !f.consumed).count() >= 4L) return false;

        LivingEntity target = null;
        Vec3 at = p.m_20182_();
        if (move == Move.KOKUYO) {
            target = UchihaBossActions.aimed(p, cfg.range().get());
            if (target != null && !enemy(p, target)) target = null;
            // Players may cast KOKUYO with no enemy aimed at, which ends in a miss visual below;
            // non-players need a target, and any target found must pass canCoat.
            if (target == null && !(p instanceof Player) || target != null && !canCoat(p, target))
                return fail(p, "That enemy cannot receive an obsidian coating.");
        }
        if (move == Move.SPIKES || move == Move.HELL) {
            target = UchihaBossActions.aimed(p, cfg.range().get());
            BlockHitResult ray = p.m_9236_().m_45547_(new ClipContext(
                    p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(cfg.range().get())),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // An aimed enemy gives the centre; otherwise the block ray must hit an upward face,
            // and the point is lifted 0.03 above it.
            if (target != null && enemy(p, target)) at = target.m_20182_();
            else if (ray.m_6662_() != HitResult.Type.MISS && ray.m_82434_() == Direction.UP)
                at = ray.m_82450_().m_82520_(0.0, 0.03, 0.0);
            else return fail(p, "Aim at an enemy or solid ground.");
        }
        if (move == Move.WEAPONS && !p.m_21205_().m_41619_())
            return fail(p, "Empty your main hand to form the obsidian sword.");
        if (move == Move.DETONATION && detonationSeeds(p).isEmpty())
            return fail(p, "No Kokuyō formations in sight.");

        // Chakra and cooldown are charged only after every check above passed, even if the KOKUYO
        // hit later fails.
        chakra.set(chakra.get() - cfg.cost().get());
        p.getPersistentData().m_128356_("galdetra:kokuyo_ready_" + move.id,
                now + cfg.cooldown().get());
        switch (move) {
            case KOKUYO -> {
                // Without a target the cast still costs chakra and only shows a miss; with one,
                // the coating of 1 growing stack is applied only if the opening hit landed.
                if (target == null) JutsuAim.miss(p, JutsuAim.point(p,
                        cfg.range().get()), 3155001);
                else if (hit(p, target, move, cfg.damage().get()))
                    coat(p, target, 1, true, cfg.duration().get());
            }
            case SPIKES, HELL -> FORMATIONS.add(new Formation(p, move, at));
            case ARMOR -> {
                // Replaces any earlier entry for this UUID, then adds the modifier under ARMOR_ID
                // so endArmor can find it.
                ARMORS.put(p.m_20148_(), new Armor(p));
                if (p instanceof Player player) TransformationStats.refresh(player);
                AttributeInstance armor = p.m_21051_(Attributes.f_22284_);
                if (armor != null) armor.m_22118_(new AttributeModifier(
                        ARMOR_ID, "Kokuyo armor", KokuyoConfig.ARMOR_DEFENSE.get(),
                        AttributeModifier.Operation.ADDITION));
            }
            case WEAPONS -> {
                if (p instanceof ServerPlayer player) KokuyoWeapons.equip(player);
            }
            case DETONATION -> detonate(p);
        }
        JutsuMastery.activePerformed(p, move.id);
        return true;
    }

    /**
     * Players see the reason as an action-bar message; always returns false so callers can return
     * it directly.
     */
    private static boolean fail(LivingEntity p, String text) {
        if (p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(text), true);
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Only END-phase ticks of server levels advance effects.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level)
            tickEffects(level);
    }

    /**
     * Loops iterate copies, so removals and nested calls that change the maps cannot disturb
     * iteration; each level only advances its own entries.
     */
    static void tickEffects(ServerLevel level) {
        long now = level.m_46467_();
        for (Coating c : new ArrayList<>(COATINGS.values())) {
            if (c.level != level) continue;
            // A coating ends when it expires, the target stops being an enemy, the owner leaves
            // the level, or its crystallization stacks fall to zero.
            if (now >= c.expires || !enemy(c.owner, c.target)
                    || c.owner.m_9236_() != level || KokuyoCrystallization.stacks(c.target) == 0) {
                removeCoating(c);
                continue;
            }
            // Growth resets its timer before hitting, so a missed hit still waits a full interval;
            // landed growth keeps the remaining lifetime expires - now.
            if (c.growing && now >= c.nextGrowth) {
                c.nextGrowth = now + KokuyoConfig.GROWTH_INTERVAL.get();
                if (hit(c.owner, c.target, Move.KOKUYO, KokuyoConfig.PERIODIC.get()))
                    KokuyoCrystallization.apply(c.owner, c.target, KokuyoConfig.GROWTH.get(),
                            (int) (c.expires - now));
            }
        }
        for (Armor a : new ArrayList<>(ARMORS.values())) {
            if (a.level != level) continue;
            // Armor ends when the owner is invalid, changed level, expired, or loses permission
            // for the armor ability.
            if (!valid(a.owner) || a.owner.m_9236_() != level || now >= a.expires
                    || !MangekyoEyes.allowed(a.owner, POWER, Move.ARMOR.id)) {
                endArmor(a.owner.m_20148_()); continue;
            }
            // Upkeep is charged once per 20; if chakra is missing or below ARMOR_UPKEEP the armor
            // ends instead of going into debt.
            if (now >= a.nextPay) {
                a.nextPay = now + 20L;
                EnergyBar chakra = NormalChakra.get(a.owner);
                if (chakra == null || chakra.get() < KokuyoConfig.ARMOR_UPKEEP.get()) {
                    endArmor(a.owner.m_20148_());
                    continue;
                }
                chakra.set(chakra.get() - KokuyoConfig.ARMOR_UPKEEP.get());
            }
            // Sent every fourth tick; the value packs growth and cracking as min(12, age) << 1 |
            // cracked, so age 5 while cracked gives 11, and age 30 uncracked gives 24.
            if (now % 4L == 0L) JutsuVisuals.steady(a.owner, JutsuVisuals.Shape.KOKUYO_ARMOR,
                    a.owner.m_20191_().m_82399_(), a.owner.m_20191_().m_82399_(),
                    (int) Math.min(12L, now - a.born) << 1 | (now < a.crackedUntil ? 1 : 0),
                    a.owner.m_20206_() * 0.5, a.owner.m_19879_());
        }
        for (Formation f : new ArrayList<>(FORMATIONS)) {
            // A formation whose update returns false is dropped from the list.
            if (f.level == level && !update(f)) FORMATIONS.remove(f);
        }
    }

    private static boolean update(Formation f) {
        // The source scope stays open for the whole update, including every early return.
        try (var source = FullCounter.source(f.owner, f)) {
        // Ends when consumed by detonation, when the owner is invalid or changed level, or when
        // the chunk at the centre is not loaded.
        if (f.consumed || !valid(f.owner) || f.owner.m_9236_() != f.level
                || !f.level.m_46805_(BlockPos.m_274446_(f.center))) return false;
        f.age++;
        // Progress from 0 to 1 over the configured duration; with duration 100, age 30 gives t =
        // 0.3.
        double t = (double) f.age / f.duration;
        double r = f.radius();
        // Visuals refresh on ages 1, 5, 9 and so on; HELL moves through crack, eruption, prison
        // and collapse at t 0.2, 0.5 and 0.85.
        if (f.age % 4 == 1) {
            JutsuVisuals.Shape shape = f.move == Move.SPIKES ? JutsuVisuals.Shape.KOKUYO_SPIKES
                    : t < 0.2 ? JutsuVisuals.Shape.KOKUYO_CRACKS
                    : t < 0.5 ? JutsuVisuals.Shape.KOKUYO_ERUPTION
                    : t < 0.85 ? JutsuVisuals.Shape.KOKUYO_PRISON
                    : JutsuVisuals.Shape.KOKUYO_COLLAPSE;
            JutsuVisuals.steady(f.owner, shape, f.center, f.center, (int) (t * 1000), r, f.key);
        }

        if (f.move == Move.SPIKES) {
            // SPIKES checks every fourth age until t reaches 0.65, with a reach that grows to full
            // radius by t = 0.22; at t = 0.11 it is half the radius.
            if (f.age % 4 == 0 && t < 0.65) for (LivingEntity e : nearby(f.owner, f.center, r)) {
                // The UUID is recorded before the hit is tried, so each entity gets one damage
                // attempt per formation; damage adds BONUS per current crystallization stack.
                if (AbilityCollision.intersectsSphere(e.m_20191_(), f.center,
                        r * Math.min(1.0, t / 0.22)) && f.hit.add(e.m_20148_())
                        && hit(f.owner, e, Move.SPIKES, KokuyoConfig.SPIKES.damage().get()
                        + KokuyoCrystallization.stacks(e) * (double) KokuyoConfig.BONUS.get())) {
                    coat(f.owner, e, 1, false, KokuyoConfig.STACK_DURATION.get());
                    push(e, new Vec3(0.0, 0.45, 0.0));
                }
            }
        } else {
            // HELL pulses on age 1 and then every 20 ages while t is below 0.85; the first pulse
            // has no stack bonus, later ones add a fifth of BONUS per stack.
            if (f.age == 1 || f.age % 20 == 0 && t < 0.85)
                for (LivingEntity e : nearby(f.owner, f.center, r)) {
                    double damage = f.age == 1 ? KokuyoConfig.HELL_PULSE.get()
                            : KokuyoConfig.HELL_PULSE.get()
                            + KokuyoCrystallization.stacks(e) * (double) KokuyoConfig.BONUS.get() * 0.2;
                    if (hit(f.owner, e, Move.HELL, damage)) {
                        coat(f.owner, e, KokuyoConfig.HELL_GROWTH.get(), false,
                                KokuyoConfig.STACK_DURATION.get());
                        // Between t 0.2 and 0.5 victims are lifted; from t 0.5 they are drawn
                        // horizontally toward the centre at 0.3.
                        if (t >= 0.2 && t < 0.5) push(e, new Vec3(0.0, 0.3, 0.0));
                        if (t >= 0.5) push(e, f.center.m_82546_(e.m_20182_())
                                .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.3));
                    }
                }
        }
        // On the last age HELL deals its final damage plus full BONUS per stack, throws victims
        // outward and up, and drops this owner's coatings on them; both kinds then shatter and
        // end.
        if (f.age >= f.duration) {
            if (f.move == Move.HELL) for (LivingEntity e : nearby(f.owner, f.center, r)) {
                int stacks = KokuyoCrystallization.stacks(e);
                if (hit(f.owner, e, Move.HELL, KokuyoConfig.HELL.damage().get()
                        + stacks * (double) KokuyoConfig.BONUS.get()))
                    push(e, e.m_20182_().m_82546_(f.center).m_82542_(1.0, 0.0, 1.0)
                            .m_82541_().m_82490_(0.8).m_82520_(0.0, 0.3, 0.0));
                Coating c = COATINGS.get(e.m_20148_());
                if (c != null && c.owner == f.owner) removeCoating(c);
            }
            shatter(f.owner, f.center, r);
            return false;
        }
        // A formation consumed during this update is removed at once.
        return !f.consumed;
        }
    }

    /**
     * A detonation origin with its bonus stacks and the coating or formation it consumes; exactly
     * one of those two is set.
     */
    private record Seed(Vec3 position, int stacks, Coating coating, Formation formation) {}

    /**
     * Collects the caster's live, visible coated enemies within DETONATION range and unconsumed
     * formations with clear sight to a point 0.1 above their centre; cast refuses DETONATION when
     * this is empty.
     */
    private static List<Seed> detonationSeeds(LivingEntity p) {
        double range = KokuyoConfig.DETONATION.range().get();
        long now = p.m_9236_().m_46467_();
        List<Seed> seeds = new ArrayList<>();
        for (Coating c : COATINGS.values()) if (c.owner == p && c.level == p.m_9236_()
                && c.expires > now && enemy(p, c.target) && KokuyoCrystallization.stacks(c.target) > 0
                && p.m_20280_(c.target) <= range * range && p.m_142582_(c.target))
            seeds.add(new Seed(c.target.m_20182_(), KokuyoCrystallization.stacks(c.target), c, null));
        for (Formation f : FORMATIONS) if (f.owner == p && !f.consumed && f.level == p.m_9236_()
                && p.m_20238_(f.center) <= range * range
                && clearLine(p, p.m_146892_(), f.center.m_82520_(0.0, 0.1, 0.0)))
            seeds.add(new Seed(f.center, 2, null, f));
        return seeds;
    }

    /**
     * Every seed is consumed before any damage, so the removed coatings cannot be read again
     * during this detonation.
     */
    static void detonate(LivingEntity p) {
        List<Seed> seeds = detonationSeeds(p);
        Map<LivingEntity, Double> victims = new HashMap<>();
        for (Seed s : seeds) {
            if (s.coating != null) removeCoating(s.coating);
            if (s.formation != null) s.formation.consumed = true;
            shatter(p, s.position, KokuyoConfig.DETONATION_RADIUS.get());
            // An entity in several blasts keeps only the largest damage: with base 10 and BONUS 2,
            // seeds of 1 and 3 stacks give 12 and 16, so it takes 16 once.
            for (LivingEntity e : nearby(p, s.position, KokuyoConfig.DETONATION_RADIUS.get()))
                victims.merge(e, KokuyoConfig.DETONATION.damage().get()
                        + s.stacks * (double) KokuyoConfig.BONUS.get(), Math::max);
        }
        victims.forEach((victim, damage) -> hit(p, victim, Move.DETONATION, damage));
    }

    /**
     * Counts the tag check, three listed vanilla damage types and this class's PIERCING as
     * physical.
     */
    private static boolean physical(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268524_) || source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_)
                || source.m_276093_(PIERCING);
    }

    /**
     * LOW priority runs after normal handlers; only physical, positive damage to an entity with an
     * armor entry is scaled, which also marks the armor cracked for 12.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void protect(LivingHurtEvent event) {
        Armor a = ARMORS.get(event.getEntity().m_20148_());
        if (event.getEntity().m_9236_().f_46443_ || a == null || !physical(event.getSource())
                || event.getAmount() <= 0.0F) return;
        // With ARMOR_REDUCTION 0.4, a hit of 10 becomes 6.
        event.setAmount((float) (event.getAmount()
                * (1.0 - KokuyoConfig.ARMOR_REDUCTION.get())));
        a.crackedUntil = a.level.m_46467_() + 12L;
    }

    /**
     * LOWEST priority sees the final amount; only the three listed direct damage types from a
     * living attacker that is both the direct and causing entity, hostile and within ARMOR range,
     * trigger retaliation.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void retaliate(LivingDamageEvent event) {
        Armor a = ARMORS.get(event.getEntity().m_20148_());
        if (event.getEntity().m_9236_().f_46443_ || a == null || event.getAmount() <= 0.0F) return;
        DamageSource source = event.getSource();
        if (!source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_)
                && !source.m_276093_(DamageTypes.f_268511_)
                || !(source.m_7640_() instanceof LivingEntity attacker) || source.m_7639_() != attacker
                || !enemy(a.owner, attacker)
                || attacker.m_20280_(a.owner) > Math.pow(KokuyoConfig.ARMOR.range().get(), 2)) return;
        long now = a.level.m_46467_();
        // Each attacker can trigger retaliation once per 20; when more than 32 entries are stored,
        // expired ones are pruned.
        if (a.contacts.getOrDefault(attacker.m_20148_(), 0L) > now) return;
        a.contacts.put(attacker.m_20148_(), now + 20L);
        if (a.contacts.size() > 32) a.contacts.entrySet().removeIf(e -> e.getValue() <= now);
        // The coating follows only if the retaliation hit landed, but the shatter visual plays
        // either way.
        if (hit(a.owner, attacker, Move.ARMOR, KokuyoConfig.ARMOR.damage().get()))
            coat(a.owner, attacker, 1, false, KokuyoConfig.STACK_DURATION.get());
        shatter(a.owner, attacker.m_20191_().m_82399_(), 0.4);
    }

    static boolean armored(LivingEntity p) { return ARMORS.containsKey(p.m_20148_()); }
    static int coatingCount(LivingEntity p) {
        return (int) COATINGS.values().stream().filter(c -> c.owner == p).count();
    }
    static int formationCount(LivingEntity p) {
        return (int) FORMATIONS.stream().filter(f -> f.owner == p && !f.consumed).count();
    }
    private static void endArmor(UUID id) {
        // Removing first makes repeat calls return early, so stats refresh, modifier removal and
        // shatter happen once per armor.
        Armor a = ARMORS.remove(id);
        if (a == null) return;
        if (a.owner instanceof Player player) TransformationStats.refresh(player);
        AttributeInstance attribute = a.owner.m_21051_(Attributes.f_22284_);
        if (attribute != null) attribute.m_22120_(ARMOR_ID);
        shatter(a.owner, a.owner.m_20191_().m_82399_(), 0.8);
    }
    private static void removeCoating(Coating c) {
        // Removal needs both key and this exact coating, so a stale or replaced coating neither
        // clears crystallization nor shatters twice.
        if (!COATINGS.remove(c.target.m_20148_(), c)) return;
        KokuyoCrystallization.clear(c.target);
        shatter(c.target, c.target.m_20191_().m_82399_(), 0.8);
    }
    /** Removes another caster's coating and any Kokuyō crystallization effects from the target. */
    static boolean clearEffectsOn(LivingEntity target) {
        // A coating counts only if it is stored for this target and not owned by the target
        // itself; crystallization is then cleared separately when either effect is present.
        Coating coating = COATINGS.get(target.m_20148_());
        boolean changed = coating != null && coating.target == target && coating.owner != target;
        if (changed) {
            removeCoating(coating);
        }
        boolean crystallized = target.m_21023_(GaldeTra.KOKUYO_CRYSTALLIZATION.get())
                || target.m_21023_(GaldeTra.KOKUYO_IMMOBILIZED.get());
        if (crystallized) {
            KokuyoCrystallization.clear(target);
        }
        return changed || crystallized;
    }
    /**
     * Drops everything the entity owns or suffers: coatings both ways, formations, armor, pressed
     * input, crystallization and weapons.
     */
    static void clear(LivingEntity e) {
        for (Coating c : new ArrayList<>(COATINGS.values()))
            if (c.owner == e || c.target == e) removeCoating(c);
        FORMATIONS.removeIf(f -> f.owner == e);
        endArmor(e.m_20148_());
        PRESSED.remove(e.m_20148_());
        KokuyoCrystallization.clear(e);
        if (e instanceof ServerPlayer p) KokuyoWeapons.stop(p);
    }
    private static List<LivingEntity> nearby(LivingEntity p, Vec3 at, double radius) {
        // Candidates come from a cube around the point, then must be enemies, touch the sphere and
        // have a clear line from 0.35 above the point to their m_146892_ position; the nearest 24
        // are kept.
        return p.m_9236_().m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(radius),
                e -> enemy(p, e) && AbilityCollision.intersectsSphere(e.m_20191_(), at, radius)
                        && clearLine(p, at.m_82520_(0.0, 0.35, 0.0), e.m_146892_()))
                .stream().sorted(Comparator.comparingDouble(e -> e.m_20238_(at))).limit(24L).toList();
    }
    /**
     * True only when no colliding block lies between the two points; fluids are ignored.
     */
    private static boolean clearLine(LivingEntity p, Vec3 a, Vec3 b) {
        return p.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }
    /**
     * Immobilized entities are not moved; knockback resistance scales the push, so 0.25 keeps
     * three quarters and 1 or more cancels it.
     */
    static void push(LivingEntity e, Vec3 movement) {
        if (KokuyoCrystallization.immobilized(e)) return;
        double resistance = Math.max(0.0, 1.0 - e.m_21133_(Attributes.f_22278_));
        e.m_20256_(e.m_20184_().m_82549_(movement.m_82490_(resistance)));
        e.f_19864_ = true;
        // Server players are sent their new motion directly.
        if (e instanceof ServerPlayer p)
            p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(e));
    }
    static void shatter(LivingEntity p, Vec3 at, double radius) {
        // Shatter visuals are sent only when the entity's level has its f_46443_ flag unset.
        if (!p.m_9236_().f_46443_) JutsuVisuals.send(p, JutsuVisuals.Shape.KOKUYO_SHATTER,
                at, at, 1643297, radius, 16);
    }

    /**
     * Server-side deaths clear state so nothing keeps ticking for a dead entity.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) clear(event.getEntity());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    /**
     * Changing dimension clears state, because every stored effect is tied to one ServerLevel.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Clone clears the original entity, since the new player object has a different identity that
     * the owner checks would not match.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { clear(event.getOriginal()); }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity e) clear(e);
    }
    /**
     * On server stop, every coating and armor goes through its removal path before the stores are
     * emptied.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (Coating c : new ArrayList<>(COATINGS.values())) removeCoating(c);
        for (UUID id : new ArrayList<>(ARMORS.keySet())) endArmor(id);
        KokuyoWeapons.clearAll();
        FORMATIONS.clear();
        PRESSED.clear();
    }
}
