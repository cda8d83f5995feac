/*
 * Turns unlocked chakra abilities into server-side effects. On each end-phase player tick, an
 * ability that has just become enabled triggers cast, which checks cooldown, chakra, target and
 * capacity. execute then branches on the jutsu kind: instant hits, status effects, or persistent
 * Field and Bolt records. Those records live in a per-entity State in the static STATES map, keyed
 * by UUID, and tickEffects advances them every tick through updateField and updateBolt. The
 * LivingHurtEvent handler reads active fields to add dodge, thorns and melee bonuses, while leave,
 * logout, dimension-change and death paths clear the state and restore placed blocks.
 */
package com.galdetra;

import java.util.ArrayList;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HundredJutsuEvents {
    private HundredJutsuEvents() {
    }

    /**
     * One State per entity UUID, shared by the tick, cast, hurt and cleanup paths. state()
     * replaces an entry whose stored entity instance or dimension no longer matches, so a stale
     * entry left under the same UUID is never reused.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Per-caster bookkeeping: the caster, the dimension id captured at creation (used to detect
     * stale entries), the abilities that were enabled on the last tick, and the live fields and
     * bolts; cast refuses new work once fields plus bolts reach 48.
     */
    private static final class State {
        final LivingEntity p;
        final ResourceLocation dimension;
        /**
         * Edge-detection set: a jutsu is cast only on the tick it enters this set and is removed
         * once its ability is no longer enabled, so keeping an ability switched on casts it once
         * rather than every tick.
         */
        final EnumSet<HundredJutsu> pressed = EnumSet.noneOf(HundredJutsu.class);
        final List<Field> fields = new ArrayList<>();
        final List<Bolt> bolts = new ArrayList<>();

        State(LivingEntity p) {
            this.p = p;
            this.dimension = p.m_9236_().m_46472_().m_135782_();
        }
    }

    /**
     * A timed effect updated once per tick by updateField. target is null for ground areas, the
     * caster itself for MELEE, GUARD and BUFF, and the victim for restraint kinds; blocks and
     * seals record structure positions so they can be re-placed or restored later.
     */
    private static final class Field {
        final HundredJutsu j;
        /**
         * Not final because vine and hair bindings drag this anchor toward the caster while the
         * target is held there.
         */
        Vec3 origin;
        final LivingEntity target;
        final int duration;
        final List<BlockPos> blocks = new ArrayList<>();
        final List<BlockPos> seals = new ArrayList<>();
        /**
         * Age at which a five-seal tag was first seen missing, or -1 while all seals stand;
         * updateField re-places the seals 40 ticks after this age.
         */
        int missingSealAt = -1;
        int age;
        /**
         * Counts qualifying melee hits on a DODGE buff, so the hurt handler can cancel every third
         * one.
         */
        int attacks;
        /**
         * Target health at creation (0 without a target); an ILLUSION field ends on the first tick
         * the target's health drops below this snapshot.
         */
        float health;

        Field(HundredJutsu j, Vec3 origin, LivingEntity target, int duration) {
            this.j = j;
            this.origin = origin;
            this.target = target;
            this.duration = duration;
            this.health = target == null ? 0 : target.m_21223_();
        }
    }

    /**
     * A projectile simulated entirely in this class without spawning an entity. velocity is blocks
     * per tick, traveled accumulates distance until it reaches the jutsu range, age caps the
     * lifetime at 60 ticks, and hits stores the UUIDs already struck so a piercing bolt never
     * damages the same entity twice.
     */
    private static final class Bolt {
        final HundredJutsu j;
        final LivingEntity target;
        final Set<UUID> hits = new HashSet<>();
        Vec3 pos;
        Vec3 velocity;
        double traveled;
        int age;

        Bolt(HundredJutsu j, Vec3 pos, Vec3 velocity, LivingEntity target) {
            this.j = j;
            this.pos = pos;
            this.velocity = velocity;
            this.target = target;
        }
    }

    /**
     * Returns the caster's state, creating and storing a fresh one when there is none or when the
     * stored one belongs to another entity instance or another dimension.
     */
    private static State state(LivingEntity p) {
        State s = STATES.get(p.m_20148_());
        if (s == null || s.p != p || !s.dimension.equals(p.m_9236_().m_46472_().m_135782_())) {
            s = new State(p);
            STATES.put(p.m_20148_(), s);
        }
        return s;
    }

    /**
     * Looks up the power holder registered as galdetra:chakra; returns null when the entity has no
     * power handler or no such holder, and every caller treats null as "cannot use chakra jutsus".
     */
    static IPowerHolder holder(LivingEntity p) {
        return PowerManager.getPowerHandler(p).map(h -> h.getPowerHolders()
                .get(new ResourceLocation("galdetra", "chakra"))).orElse(null);
    }

    /**
     * Chakra energy bar of that holder, keyed "chakra"; null if either the holder or the bar is
     * absent.
     */
    static EnergyBar energy(LivingEntity p) {
        IPowerHolder h = holder(p);
        return h == null ? null : h.getEnergyBars().get("chakra");
    }

    /**
     * True only when the holder has an ability under the jutsu id and it is unlocked. tickEffects
     * calls this on every tick, so losing the ability removes its fields and bolts at once.
     */
    static boolean available(LivingEntity p, HundredJutsu j) {
        IPowerHolder h = holder(p);
        AbilityInstance a = h == null ? null : h.getAbilities().get(j.id());
        return a != null && a.isUnlocked();
    }

    private static boolean isBodyArmor(HundredJutsu jutsu) {
        return jutsu == HundredJutsu.ARMOUR_STICKY_GOLD || jutsu == HundredJutsu.CRYSTAL_ARMOUR;
    }

    /**
     * Adds the armour contributions of active body-armour fields to the supplied bonuses: .5 is
     * passed to with for gold and .5 for crystal when each is present and still available, and 0
     * otherwise. For example, only a crystal field gives forms.with(0).with(.5).
     */
    static TransformationStats.Bonuses armorFormBonuses(Player player, TransformationStats.Bonuses forms) {
        State state = STATES.get(player.m_20148_());
        // Reads the map directly instead of calling state(), so a stats query never creates or
        // replaces a State; a mismatched entry returns the bonuses unchanged.
        if (state == null || state.p != player || !state.dimension
                .equals(player.m_9236_().m_46472_().m_135782_())) {
            return forms;
        }
        boolean gold = false;
        boolean crystal = false;
        for (Field field : state.fields) {
            if (isBodyArmor(field.j) && available(player, field.j)) {
                if (field.j == HundredJutsu.ARMOUR_STICKY_GOLD) {
                    gold = true;
                } else {
                    crystal = true;
                }
            }
        }
        return forms.with(gold ? .5 : 0).with(crystal ? .5 : 0);
    }

    /**
     * True for the kinds whose execute branches act on an aimed entity (strike, combo, restraints,
     * drain, homing volleys and cages).
     */
    static boolean prefersTarget(HundredJutsu j) {
        return Set.of("HOMING", "STRIKE", "COMBO", "BIND", "ILLUSION", "CAGE", "DRAIN")
                .contains(j.kind);
    }

    /**
     * Runs only in the END phase and only for server players; dead or spectating players fail the
     * first checks and have all their jutsu state cleared.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p))
            return;
        if (!p.m_6084_() || p.m_5833_()) {
            clear(p);
            return;
        }
        State s = state(p);
        // Existing fields and bolts keep ticking even when the power holder is missing below; only
        // new casts depend on it.
        tickEffects(p);
        IPowerHolder h = holder(p);
        // Clearing pressed here means abilities still enabled when the holder returns are treated
        // as fresh presses and cast once.
        if (h == null) {
            s.pressed.clear();
            return;
        }
        for (HundredJutsu j : HundredJutsu.values()) {
            // Jutsus claimed by the element and taijutsu handlers are driven by those classes, so
            // they are skipped to avoid casting them twice.
            if (YinReleaseJutsus.handles(j.id())
                    || WindReleaseJutsus.handles(j.id())
                    || LightningReleaseJutsus.handles(j.id())
                    || EarthReleaseJutsus.handles(j.id())
                    || WaterReleaseJutsus.handles(j.id())
                    || TaijutsuEvents.handles(j.id())) {
                continue;
            }
            AbilityInstance a = h.getAbilities().get(j.id());
            boolean pressed = a != null && a.isUnlocked() && a.isEnabled();
            // add returns true only on the transition into the set. Trace: enabled at tick 1
            // casts; still enabled at tick 2 adds nothing; disabled at tick 3 is removed; enabled
            // again at tick 4 casts again.
            if (pressed && s.pressed.add(j))
                cast(p, j);
            if (!pressed)
                s.pressed.remove(j);
        }
    }

    /**
     * Advances every field and bolt by one tick. Living mobs that fail the checks on the next
     * line, or that VillageInvasionEvents reports as paused, lose their state instead, so paused
     * invasions do not keep effects running.
     */
    static void tickEffects(LivingEntity p) {
        if (!p.m_6084_() || p.m_213877_() || p.m_5833_()
                || (p instanceof Mob mob && (mob.m_21525_() || VillageInvasionEvents.isPaused(mob)))) {
            clear(p);
            return;
        }
        State s = state(p);
        // A field is dropped when its ability is lost or updateField returns false; removeIf
        // reports whether anything went, and only then are a player's stats refreshed so an
        // expired body armour stops counting.
        if (s.fields.removeIf(f -> !available(p, f.j) || !updateField(s, f))
                && p instanceof Player player) {
            TransformationStats.refresh(player);
        }
        s.bolts.removeIf(b -> !available(p, b.j) || !updateBolt(s, b));
    }

    /**
     * Validates and performs one cast. Checks run in order: Yin delegation, other handlers,
     * liveness and availability, the non-player sealing rule, cooldown, chakra, drain target,
     * capacity, then execute. Chakra is spent and the cooldown set only after execute returns
     * true, so every rejected attempt is free.
     */
    static boolean cast(LivingEntity p, HundredJutsu j) {
        if (YinReleaseJutsus.handles(j.id()))
            return YinReleaseJutsus.cast(p, j.id());
        if (WindReleaseJutsus.handles(j.id())
                || LightningReleaseJutsus.handles(j.id())
                || EarthReleaseJutsus.handles(j.id())
                || WaterReleaseJutsus.handles(j.id())
                || TaijutsuEvents.handles(j.id()))
            return false;
        if (!p.m_6084_() || p.m_5833_() || !available(p, j))
            return false;
        // Non-player casters may not use yin_yang_release jutsus unless the jutsu is chakra
        // absorption or ShinobiSpecialization allows it for sealing.
        if (!(p instanceof ServerPlayer)
                && j.prerequisite.equals("yin_yang_release")
                && j != HundredJutsu.CHAKRA_ABSORPTION
                && !ShinobiSpecialization.supportsSealing(p, j.id())) {
            return false;
        }
        // 每个忍术独立冷却。
        long now = p.m_9236_().m_46467_();
        // Cooldowns are per jutsu: the persistent-data entry holds the tick at which that jutsu
        // becomes usable again.
        String key = "galdetra:hundred_cooldown_" + j.id();
        // Strict comparison: with a stored end of 1200 the jutsu is blocked at tick 1199 and
        // castable at tick 1200.
        if (p.getPersistentData().m_128454_(key) > now) {
            return fail(p, "This technique is cooling down.");
        }
        EnergyBar bar = energy(p);
        // The mastery-adjusted cost is recomputed for the check, the message and the deduction,
        // all with the same arguments.
        if (bar == null || bar.get() < JutsuMastery.cost(p, "chakra", j.id(), j.cost)) {
            return fail(p, "Not enough chakra (" + JutsuMastery.cost(p, "chakra", j.id(), j.cost) + " required).");
        }
        // The aimed target may be null; execute handles null separately for each kind.
        LivingEntity target = CanonExpansionEvents.aimed(p, j.range);
        // Drain jutsus other than chakra absorption refuse a target with no stored chakra, before
        // anything is spent.
        if (target != null && j.kind.equals("DRAIN")
                && j != HundredJutsu.CHAKRA_ABSORPTION && storedChakra(target) == 0) {
            return fail(p, "The target has no drainable chakra.");
        }
        State s = state(p);
        // Caps fields plus bolts at 48 per caster; field() separately caps fields alone at 48.
        if (s.fields.size() + s.bolts.size() >= 48)
            return fail(p, "Wait for your active techniques to finish.");
        if (!execute(s, j, target))
            return false;
        // Clamped at 0 in case the bar changed during execute; for example, a drain field could
        // not do that yet, but CONVERT adds chakra before this subtraction.
        bar.set(Math.max(0, bar.get() - JutsuMastery.cost(p, "chakra", j.id(), j.cost)));
        // Example: cast at tick 1000 with a cooldown of 200 stores 1200.
        p.getPersistentData().m_128356_(key, now + j.cooldown);
        // Body armour changes armorFormBonuses immediately, so stats are refreshed now rather than
        // on the next removal.
        if (isBodyArmor(j) && p instanceof Player player)
            TransformationStats.refresh(player);
        SharinganJutsuCopying.performed(p, "chakra", j.id());
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12049_,
                SoundSource.PLAYERS, 0.6f, 1.15f);
        return true;
    }

    /**
     * Performs the jutsu's effect and returns false on any refusal so cast charges nothing.
     * YinYangReleaseJutsus gets first refusal: a non-null result means it handled the jutsu.
     */
    private static boolean execute(State s, HundredJutsu j, LivingEntity target) {
        LivingEntity p = s.p;
        Boolean onmyo = YinYangReleaseJutsus.execute(p, j, target);
        if (onmyo != null)
            return onmyo;
        // A targeted kind cast at nothing fizzles with a line and a small shape but returns true,
        // so cast still spends chakra and starts the cooldown.
        if (target == null && Set.of("STRIKE", "COMBO", "BIND", "ILLUSION", "DRAIN").contains(j.kind)) {
            line(p, j, p.m_146892_(), aimEnd(p, j.range));
            shape(p, j, aimEnd(p, Math.min(j.range, 4)), 1);
            JutsuVisuals.handCast(p, false);
            return true;
        }
        // Ground fields: a ray from 2 above to 10 below the aimed point finds the floor, and any
        // earlier field of the same jutsu is removed so only one exists per caster.
        if (j == HundredJutsu.DANCE_SEEDLING_FERN || j == HundredJutsu.BEE_HONEY) {
            Vec3 point = target == null ? aimEnd(p, j.range) : target.m_20182_();
            BlockHitResult ground = p.m_9236_().m_45547_(new ClipContext(point.m_82520_(0, 2, 0),
                    point.m_82520_(0, -10, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            if (ground.m_6662_() == HitResult.Type.MISS) {
                return fail(p, "Aim at solid ground.");
            }
            s.fields.removeIf(f -> f.j == j);
            // The .03 lift keeps the origin just above the hit surface.
            field(s, j, ground.m_82450_().m_82520_(0, .03, 0), null, masteredDuration(p, j));
            shape(p, j, ground.m_82450_().m_82520_(0, .03, 0), j.radius);
            return true;
        }
        if (j == HundredJutsu.SPIDER_WEB_AREA) {
            // Refuses only when the caster is both off the ground and the block below fails the
            // solid check, matching the message shown.
            if (!p.m_20096_() && p.m_9236_().m_8055_(p.m_20183_().m_7495_()).m_60795_()) {
                return fail(p, "Stand on solid ground to spread the sensing web.");
            }
            s.fields.removeIf(f -> f.j == j);
            field(s, j, p.m_20182_(), null, masteredDuration(p, j));
            shape(p, j, p.m_20182_().m_82520_(0, .04, 0), j.radius);
            return true;
        }
        switch (j.kind) {
            // Only HOMING passes the target on, so plain BOLT volleys fly straight.
            case "BOLT", "HOMING" -> volley(s, j, j.kind.equals("HOMING") ? target : null);
            case "STRIKE" -> {
                float damage = j.damage;
                // Clematis flower deals 25% more against a target already held by this caster's
                // clematis vine, for example 8 damage becomes 10.
                if (j == HundredJutsu.DANCE_CLEMATIS_FLOWER
                        && s.fields.stream().anyMatch(f -> f.j == HundredJutsu.DANCE_CLEMATIS_VINE
                                && f.target == target)) {
                    damage *= 1.25f;
                }
                // target is non-null here because the null case returned earlier for STRIKE.
                hit(p, j, target, damage);
                apply(p, j, target, masteredDuration(p, j));
                shape(p, j, target.m_146892_(), 1);
            }
            // The combo's hits are spread over the field's lifetime by updateField; front lotus
            // also launches the target straight up with no horizontal push.
            case "COMBO" -> {
                field(s, j, target.m_20182_(), target, masteredDuration(p, j));
                if (j == HundredJutsu.FRONT_LOTUS)
                    push(p, target, 0, .6);
            }
            case "CONE" -> {
                // cone keeps enemies in sight whose direction is within a dot product of .55 of
                // the look vector, roughly a 57 degree half-angle.
                for (LivingEntity e : cone(p, j.range, .55)) {
                    if (j.damage > 0)
                        hit(p, j, e, j.damage);
                    affect(s, j, e, masteredDuration(p, j));
                    if (j.shape.equals("bell"))
                        shape(p, j, e.m_20182_().m_82520_(0, 1, 0), 1);
                }
                fan(p, j, j.range);
            }
            case "BEAM" -> {
                beam(p, j);
                if (j == HundredJutsu.STRING_OF_GLORY)
                    effect(p, MobEffects.f_19606_, 40, 1);
            }
            case "FIELD" -> {
                // Range 0 centres the field on the caster; otherwise on the target or, without
                // one, on the aim point.
                Vec3 origin = j.range == 0 ? p.m_20182_()
                        : target == null ? aimEnd(p, j.range) : target.m_20182_();
                field(s, j, origin, null, masteredDuration(p, j));
                shape(p, j, origin, Math.max(1, j.radius));
            }
            case "BIND", "ILLUSION", "DRAIN" -> {
                field(s, j, target.m_20182_(), target, masteredDuration(p, j));
            }
            // The field marks the buff as active; the hurt handler adds its damage to the caster's
            // direct hits while it lasts.
            case "MELEE" -> {
                field(s, j, p.m_20182_(), p, masteredDuration(p, j));
                if (j.effect.equals("SPEED"))
                    effect(p, MobEffects.f_19596_, masteredDuration(p, j), 1);
            }
            case "GUARD" -> {
                field(s, j, p.m_20182_(), p, masteredDuration(p, j));
                if (j.effect.equals("ABSORB")) {
                    effect(p, MobEffects.f_19617_, masteredDuration(p, j), 1);
                    for (LivingEntity ally : CanonExpansionEvents.allies(p, j.radius))
                        effect(ally, MobEffects.f_19617_, masteredDuration(p, j), 1);
                } else {
                    // THORNS gets amplifier 0 and other guards amplifier 1; the thorns retaliation
                    // itself runs in the hurt handler.
                    effect(p, MobEffects.f_19606_, masteredDuration(p, j),
                            j.effect.equals("THORNS") ? 0 : 1);
                }
            }
            case "BUFF" -> {
                field(s, j, p.m_20182_(), p, masteredDuration(p, j));
                if (j.effect.equals("FLOAT")) {
                    // FLOAT gives a 30-tick effect plus a second effect lasting 60 ticks beyond
                    // the field.
                    effect(p, MobEffects.f_19620_, 30, 0);
                    effect(p, MobEffects.f_19591_, masteredDuration(p, j) + 60, 0);
                } else {
                    effect(p, MobEffects.f_19596_, masteredDuration(p, j), 1);
                    effect(p, MobEffects.f_19591_, masteredDuration(p, j), 0);
                    if (j.effect.equals("DODGE")) {
                        effect(p, MobEffects.f_19606_, masteredDuration(p, j), 0);
                    }
                }
            }
            case "ESCAPE" -> {
                effect(p, MobEffects.f_19609_, masteredDuration(p, j), 0);
                effect(p, MobEffects.f_19596_, masteredDuration(p, j), 1);
                for (LivingEntity e : enemies(p, p.m_20182_(), j.radius, true)) {
                    apply(p, j, e, masteredDuration(p, j));
                }
                shape(p, j, p.m_20182_().m_82520_(0, 1, 0), 2);
            }
            case "SENSE" -> {
                // Only monsters, or mobs currently targeting the caster, receive the sensing
                // effect.
                for (LivingEntity e : enemies(p, p.m_20182_(), j.radius, false))
                    if (e instanceof Monster || (e instanceof Mob m && m.m_5448_() == p))
                        effect(e, MobEffects.f_19619_, masteredDuration(p, j), 0);
                if (j == HundredJutsu.SPIDER_WEB_AREA) {
                    shape(p, j, p.m_20182_().m_82520_(0, .06, 0), Math.min(12, j.radius));
                } else {
                    ring(p, j, p.m_20182_(), 3);
                }
            }
            case "BARRIER", "CAGE" -> {
                // structure returns false when no block could be placed, and the cast is refused.
                if (!structure(s, j, target))
                    return fail(p, "No clear space for this structure.");
            }
            case "CONVERT" -> {
                EnergyBar b = energy(p);
                // Needs more than 4 health and at least 200 missing chakra: with a maximum of
                // 1000, a bar at 850 fails (850 > 800) while a bar at 800 converts 4 health into a
                // full 1000.
                if (p.m_21223_() <= 4 || b.get() > b.getMax() - 200)
                    return fail(p, "Requires more than 4 health and at least 200 missing chakra.");
                p.m_21153_(p.m_21223_() - 4);
                b.set(b.get() + 200);
                shape(p, j, p.m_20182_().m_82520_(0, 1, 0), 1);
            }
            case "CLEANSE" -> {
                // Treats the first ally on the aim ray within 5 blocks as the patient, otherwise
                // the caster.
                LivingEntity ally = aimedAlly(p, 5);
                LivingEntity patient = ally == null ? p : ally;
                boolean impaired = impairments().stream().anyMatch(patient::m_21023_) || bound(patient)
                        || YinReleaseJutsus.affected(patient);
                EnergyBar b = energy(patient);
                // A patient with no impairment is accepted only by the UNSEAL variant, and only
                // when their chakra bar exists and is below maximum.
                if (!impaired && (!j.effect.equals("UNSEAL") || b == null || b.get() >= b.getMax()))
                    return fail(p, "The patient has no relevant impairment or missing chakra.");
                // Restraint fields are removed from every caster's state, not just this one, so
                // the patient is freed from all binds, illusions and drains.
                for (State st : STATES.values())
                    st.fields.removeIf(f -> f.target == patient && Set.of("BIND", "ILLUSION", "DRAIN").contains(f.j.kind));
                YinReleaseJutsus.release(patient);
                impairments().forEach(patient::m_21195_);
                if (j.effect.equals("UNSEAL") && b != null)
                    b.set(Math.min(b.getMax(), b.get() + 80));
                shape(p, j, patient.m_20182_().m_82520_(0, 1, 0), 1);
            }
            // A new kind string must get a branch here; an unknown kind throws rather than
            // silently doing nothing.
            default -> throw new IllegalStateException("Unhandled jutsu kind: " + j.kind);
        }
        return true;
    }

    /**
     * COMBO keeps its base duration so the count/duration hit schedule in updateField stays as
     * defined; every other kind gets the mastery-scaled duration.
     */
    private static int masteredDuration(LivingEntity p, HundredJutsu j) {
        return j.kind.equals("COMBO") ? j.duration
                : JutsuMastery.duration(p, "chakra", j.id(), j.duration);
    }

    /**
     * True when any caster's restraint field (BIND, ILLUSION or DRAIN) targets this entity.
     */
    private static boolean bound(LivingEntity e) {
        return STATES.values().stream().anyMatch(s -> s.fields.stream()
                .anyMatch(f -> f.target == e && Set.of("BIND", "ILLUSION", "DRAIN").contains(f.j.kind)));
    }

    /**
     * The fixed set of effects CLEANSE checks for and removes; it includes the mod's electrocution
     * effect.
     */
    private static List<MobEffect> impairments() {
        return List.of(MobEffects.f_19610_, MobEffects.f_19604_, MobEffects.f_19613_,
                MobEffects.f_19597_, MobEffects.f_19614_, MobEffects.f_19615_,
                GaldeTra.ELECTROCUTION.get());
    }

    /**
     * Picks allies within range whose bounding box, inflated by .25, is crossed by the ray from
     * the eyes to aimEnd, and returns the one closest to the caster, or null when none is crossed.
     */
    private static LivingEntity aimedAlly(LivingEntity p, int range) {
        Vec3 a = p.m_146892_(), b = aimEnd(p, range);
        return CanonExpansionEvents.allies(p, range).stream()
                .filter(e -> e.m_20191_().m_82400_(.25).m_82371_(a, b).isPresent())
                .min(Comparator.comparingDouble(p::m_20280_)).orElse(null);
    }

    /**
     * Silently drops the field once 48 exist. Duration is at least 1 so a new field survives its
     * first update (age 1 is not greater than 1).
     */
    private static void field(State s, HundredJutsu j, Vec3 origin, LivingEntity target, int duration) {
        if (s.fields.size() < 48)
            s.fields.add(new Field(j, origin, target, Math.max(1, duration)));
    }

    /**
     * A BIND effect becomes a per-target restraint field ticked by updateField; every other effect
     * is applied once.
     */
    private static void affect(State s, HundredJutsu j, LivingEntity e, int duration) {
        if (j.effect.equals("BIND"))
            field(s, j, e.m_20182_(), e, duration);
        else
            apply(s.p, j, e, duration);
    }

    /**
     * Applies the jutsu's secondary effect to an enemy only. Duration is raised to at least 5
     * ticks; FIRE converts ticks to seconds with a floor of 1, so 50 ticks gives 2.
     */
    private static void apply(LivingEntity p, HundredJutsu j, LivingEntity e, int duration) {
        if (!enemy(p, e))
            return;
        duration = Math.max(5, duration);
        switch (j.effect) {
            case "SLOW" -> effect(e, MobEffects.f_19597_, duration, 3);
            case "BLIND" -> effect(e, MobEffects.f_19610_, duration, 0);
            case "WEAK" -> effect(e, MobEffects.f_19613_, duration, 1);
            case "POISON" -> effect(e, MobEffects.f_19614_, duration, 0);
            case "FIRE" -> e.m_20254_(Math.max(1, duration / 20));
            case "SHOCK" -> effect(e, GaldeTra.ELECTROCUTION.get(), duration, 0);
            case "CONFUSE" -> {
                effect(e, MobEffects.f_19604_, duration, 0);
                effect(e, MobEffects.f_19613_, duration, 0);
            }
            case "FEAR" -> {
                effect(e, MobEffects.f_19610_, duration, 0);
                effect(e, MobEffects.f_19613_, duration, 1);
            }
            case "PUSH" -> push(p, e, 1.5, .2);
            case "LIFT" -> push(p, e, .3, .7);
            case "HEAVY" -> {
                // Keeps vertical motion, cuts horizontal motion to 10% and adds .8 downward.
                e.m_20256_(e.m_20184_().m_82542_(.1, 1, .1).m_82520_(0, -.8, 0));
                e.f_19864_ = true;
            }
            case "PULL" -> {
                // Sets velocity to .6 along the unit vector from the target toward the caster.
                e.m_20256_(p.m_20182_().m_82546_(e.m_20182_()).m_82541_().m_82490_(.6));
                e.f_19864_ = true;
            }
            case "DISMISS" -> {
                // Shadow clones and summoned snakes and toads are removed outright; anything else
                // gets the effect at amplifier 2.
                if (e instanceof ShadowCloneEntity || e instanceof SummonedSnakeEntity
                        || e instanceof SummonedToadEntity)
                    e.m_146870_();
                else
                    effect(e, MobEffects.f_19613_, duration, 2);
            }
            // DRAIN is handled by the field ticker.
            default -> {
            }
        }
    }

    /**
     * Advances one field by a tick and returns false when it should be removed. Age increments
     * before the check, so a field of duration 100 runs at ages 1 to 100 and is dropped at 101. A
     * target that fails the liveness check, leaves the caster's level, or stops being an enemy
     * ends the field; self-targeted fields skip the enemy test.
     */
    private static boolean updateField(State s, Field f) {
        LivingEntity p = s.p;
        HundredJutsu j = f.j;
        if (++f.age > f.duration)
            return false;
        if (f.target != null && (!f.target.m_6084_() || f.target.m_9236_() != p.m_9236_()
                || (f.target != p && !enemy(p, f.target))))
            return false;
        // A restraint is a BIND-kind field, or a BIND-effect field created per target by affect;
        // area BIND fields have no target and fall to the FIELD branch.
        boolean restraint = j.kind.equals("BIND") || (j.effect.equals("BIND") && f.target != null);
        if (restraint || Set.of("ILLUSION", "DRAIN", "COMBO").contains(j.kind)) {
            // Leash distance is range + 1, or radius + 1 for range 0, compared squared: range 10
            // allows 11 blocks (121). Losing sight of the target also ends the field.
            double range = j.range > 0 ? j.range + 1 : j.radius + 1;
            if (!p.m_142582_(f.target) || p.m_20280_(f.target) > range * range)
                return false;
            if (j.kind.equals("ILLUSION") && f.target.m_21223_() < f.health)
                return false;
            if (restraint) {
                if (j == HundredJutsu.DANCE_CLEMATIS_VINE || j == HundredJutsu.HAIR_BINDING) {
                    // Vine and hair bindings drag the anchor .18 blocks per tick horizontally
                    // toward the caster once the caster is more than 2.5 blocks away, and only
                    // when the target's box moved to the new spot passes the collision check.
                    Vec3 delta = p.m_20182_().m_82546_(f.origin).m_82542_(1, 0, 1);
                    if (delta.m_82553_() > 2.5) {
                        Vec3 next = f.origin.m_82549_(delta.m_82541_().m_82490_(.18));
                        if (p.m_9236_().m_45756_(f.target,
                                f.target.m_20191_().m_82383_(next.m_82546_(f.target.m_20182_())))) {
                            f.origin = next;
                        }
                    }
                }
                // Holds the target at the anchor every tick the restraint lasts.
                CanonExpansionEvents.hold(p, f.target, f.origin);
                // Crystal restraints end as soon as the target is electrocuted.
                if (j.prerequisite.equals("crystal_release")
                        && f.target.m_21023_(GaldeTra.ELECTROCUTION.get()))
                    return false;
            }
            // DANCE_ visuals repeat every 4 ticks starting at age 1; others every 8 ticks.
            if ((j.name().startsWith("DANCE_") ? (f.age - 1) % 4 : f.age % 8) == 0) {
                shape(p, j, f.target.m_20191_().m_82399_(), .8);
                line(p, j, p.m_146892_(), f.target.m_146892_());
            }
            // Spider cocoon re-applies a 25-tick effect each tick, so it never lapses while the
            // field lasts.
            if (j == HundredJutsu.SPIDER_COCOON)
                effect(f.target, MobEffects.f_19613_, 25, 1);
            if (j.kind.equals("ILLUSION"))
                apply(p, j, f.target, 5);
            // Hits are spaced by integer division. With count 5 and duration 20, current exceeds
            // previous at ages 4, 8, 12, 16 and 20, giving exactly five swings and hits.
            if (j.kind.equals("COMBO")) {
                int previous = (f.age - 1) * j.count / f.duration;
                int current = f.age * j.count / f.duration;
                if (current > previous) {
                    p.m_6674_(InteractionHand.MAIN_HAND);
                    hit(p, j, f.target, j.damage);
                }
                // On the combo's last tick the finishing effect lands for 40 ticks, and EXHAUST
                // combos also weaken the caster for 120 ticks.
                if (f.age == f.duration) {
                    apply(p, j, f.target, 40);
                    if (j.effect.equals("EXHAUST"))
                        effect(p, MobEffects.f_19613_, 120, 1);
                }
            } else if (f.age % 20 == 0) {
                if (j.damage > 0)
                    hit(p, j, f.target, j.damage);
                if (j.effect.equals("DRAIN")) {
                    // Only the DRAIN kind credits the caster, with the amount actually removed (as
                    // measured by drain) and capped at the bar maximum.
                    int amount = drain(f.target, 20);
                    if (j.kind.equals("DRAIN")) {
                        EnergyBar b = energy(p);
                        if (b != null)
                            b.set(Math.min(b.getMax(), b.get() + amount));
                    }
                } else {
                    apply(p, j, f.target, 25);
                }
            }
            return true;
        }
        if (j == HundredJutsu.SPIDER_WEB_AREA) {
            // The sensing web ends once the caster is more than 32 blocks from its origin (1024 is
            // 32 squared).
            if (p.m_20238_(f.origin) > 1024)
                return false;
            if (f.age % 10 == 0) {
                shape(p, j, f.origin.m_82520_(0, .04, 0), j.radius);
                for (LivingEntity e : enemies(p, f.origin, j.radius, false)) {
                    // Every 10 ticks, only enemies within 1.2 blocks of the web's height that are
                    // standing on something are revealed.
                    if (Math.abs(e.m_20186_() - f.origin.f_82480_) < 1.2
                            && (e.m_20096_() || !e.m_9236_().m_8055_(e.m_20183_().m_7495_()).m_60795_())) {
                        effect(e, MobEffects.f_19619_, 25, 0);
                    }
                }
            }
        } else if (j.kind.equals("FIELD")) {
            if (f.age % 10 == 0)
                shape(p, j, f.origin.m_82520_(0, .4, 0), j.radius);
            if (f.age % 5 == 0) {
                for (LivingEntity e : enemies(p, f.origin, j.radius, true)) {
                    // Seedling fern reaches from 1 block below to 3 above its origin; bee honey
                    // only within 1.5 blocks vertically. Enemies outside that band are skipped.
                    if ((j == HundredJutsu.DANCE_SEEDLING_FERN
                            && (e.m_20186_() < f.origin.f_82480_ - 1 || e.m_20186_() > f.origin.f_82480_ + 3))
                            || (j == HundredJutsu.BEE_HONEY
                                    && Math.abs(e.m_20186_() - f.origin.f_82480_) > 1.5)) {
                        continue;
                    }
                    if (f.age % 20 == 0 && j.damage > 0)
                        hit(p, j, e, j.damage);
                    if (j.effect.equals("BIND"))
                        CanonExpansionEvents.hold(p, e, e.m_20182_());
                    else
                        apply(p, j, e, 30);
                    if (j == HundredJutsu.BEE_HONEY) {
                        // Honey cuts horizontal motion to 35% on each 5-tick pulse.
                        e.m_20256_(e.m_20184_().m_82542_(.35, 1, .35));
                        e.f_19864_ = true;
                    }
                }
            }
        } else if (j.kind.equals("GUARD")) {
            // Dance larch damages enemies within 1.8 blocks every 10 ticks.
            if (j == HundredJutsu.DANCE_LARCH && f.age % 10 == 0) {
                for (LivingEntity e : enemies(p, p.m_20182_(), 1.8, true))
                    hit(p, j, e, j.damage);
            }
            if (j.radius > 0) {
                // Removes projectiles within the guard radius that the caster can see and does not
                // own; those owned by a living non-enemy are spared, while ownerless ones are
                // removed too.
                for (Projectile projectile : p.m_9236_().m_6443_(Projectile.class,
                        p.m_20191_().m_82400_(j.radius), candidate -> candidate.m_19749_() != p
                                && p.m_20280_(candidate) <= j.radius * j.radius
                                && p.m_142582_(candidate))) {
                    if (projectile.m_19749_() instanceof LivingEntity owner && !enemy(p, owner)) {
                        continue;
                    }
                    projectile.m_146870_();
                }
            }
            if ((j.name().startsWith("DANCE_") ? (f.age - 1) % 4 : f.age % 10) == 0)
                shape(p, j, p.m_20182_().m_82520_(0, 1, 0), 1);
        } else if (j.kind.equals("BARRIER") || j.kind.equals("CAGE")) {
            // Counts seal positions that no longer hold the five-seal tag; losing all five
            // collapses the barrier immediately.
            if (j == HundredJutsu.FIVE_SEAL_BARRIER) {
                long missing = f.seals.stream().filter(sealPos -> !p.m_9236_().m_8055_(sealPos)
                        .m_60713_(GaldeTra.FIVE_SEAL_TAG.get())).count();
                if (missing == 5) {
                    releaseStructure(p, f);
                    return false;
                }
                if (missing > 0) {
                    if (f.missingSealAt < 0)
                        f.missingSealAt = f.age;
                    // Example: a seal first found missing at age 100 triggers re-placement of all
                    // five at age 140, each lasting the field's remaining ticks.
                    if (f.age - f.missingSealAt >= 40) {
                        // 任一封印缺失满 2 秒后重新放置全部封印。
                        for (BlockPos pos : f.seals)
                            TemporaryJutsuBlocks.place((ServerLevel) p.m_9236_(), pos,
                                    GaldeTra.FIVE_SEAL_TAG.get().m_49966_(),
                                    f.duration - f.age);
                        f.missingSealAt = -1;
                    }
                } else {
                    f.missingSealAt = -1;
                }
            }
            // Every 8 ticks, yin_yang barriers draw a coloured pillar at each of the four corners
            // at plus or minus radius.
            if (j.prerequisite.equals("yin_yang_release") && f.age % 8 == 0) {
                int color = j == HundredJutsu.FOUR_VIOLET_FLAMES ? 0xA548FF
                        : j == HundredJutsu.FOUR_RED_YANG ? 0xFF334F : 0xFFE7A2;
                for (int x : new int[] { -j.radius, j.radius })
                    for (int z : new int[] { -j.radius, j.radius }) {
                        Vec3 corner = f.origin.m_82520_(x, .05, z);
                        JutsuVisuals.send(p, JutsuVisuals.Shape.ONMYO_PILLAR, corner,
                                corner.m_82520_(0, 4, 0), color, .4, 10);
                    }
            }
            // Pillar cages hold their target at the centre while it is within range + 2 blocks.
            if (j.shape.equals("pillars") && f.target != null
                    && p.m_20280_(f.target) < Math.pow(j.range + 2, 2)) {
                CanonExpansionEvents.hold(p, f.target, f.origin);
            }
            // REPAIR barriers re-place every recorded block every 20 ticks, each lasting the
            // remaining duration.
            if (j.effect.equals("REPAIR") && f.age % 20 == 0) {
                for (BlockPos pos : f.blocks)
                    TemporaryJutsuBlocks.place((ServerLevel) p.m_9236_(), pos,
                            barrierBlock(j), f.duration - f.age);
            }
            // Every 20 ticks, enemies within radius * 1.5 + 2 whose box (inflated .2) touches a
            // recorded position still holding the barrier block take damage and burn for 2
            // seconds.
            if (j.damage > 0 && f.age % 20 == 0) {
                for (LivingEntity e : enemies(p, f.origin, j.radius * 1.5 + 2, false)) {
                    if (f.blocks.stream().anyMatch(blockPos -> {
                        return p.m_9236_().m_8055_(blockPos).equals(barrierBlock(j))
                                && e.m_20191_().m_82400_(.2).m_82381_(new AABB(blockPos));
                    })) {
                        hit(p, j, e, j.damage);
                        e.m_20254_(2);
                    }
                }
            }
        } else {
            // MELEE, BUFF and other kinds only refresh their visual here; their effects come from
            // cast time or the hurt handler.
            if ((j.name().startsWith("DANCE_") ? (f.age - 1) % 4 : f.age % 10) == 0)
                shape(p, j, p.m_20182_().m_82520_(0, 1, 0), 1);
        }
        return true;
    }

    /**
     * Spawns count bolts fanned sideways around the look direction in .06 steps: count 3 gives
     * offsets -.06, 0 and .06. Homing bolts move at 1.2 blocks per tick, others at 2.0.
     */
    private static void volley(State s, HundredJutsu j, LivingEntity target) {
        Vec3 look = s.p.m_20154_();
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int i = 0; i < j.count; i++) {
            double spread = j.count == 1 ? 0 : (i - (j.count - 1) / 2.0) * .06;
            double speed = j.kind.equals("HOMING") ? 1.2 : 2.0;
            Vec3 origin = s.p.m_146892_();
            // Ten finger bullets start .35 below the eyes, with the first five offset .3 to one
            // side and the rest .3 to the other.
            if (j == HundredJutsu.TEN_FINGER_BULLETS) {
                origin = origin.m_82520_(0, -.35, 0)
                        .m_82549_(side.m_82490_(i < 5 ? -.3 : .3));
            }
            s.bolts.add(new Bolt(j, origin, look.m_82549_(side.m_82490_(spread)).m_82541_()
                    .m_82490_(speed), target));
        }
    }

    /**
     * Moves one bolt a step and returns false to remove it. A bolt ends after 60 ticks or once it
     * has covered its range.
     */
    private static boolean updateBolt(State s, Bolt b) {
        LivingEntity p = s.p;
        HundredJutsu j = b.j;
        if (++b.age > 60 || b.traveled >= j.range)
            return false;
        // Homing blends 80% of the old velocity with a pull toward the target's eyes of 20% of the
        // old speed, so the turn rate scales with speed.
        if (b.target != null && b.target.m_6084_() && b.target.m_9236_() == p.m_9236_()) {
            b.velocity = b.velocity.m_82490_(.8).m_82549_(b.target.m_146892_()
                    .m_82546_(b.pos).m_82541_().m_82490_(.2 * b.velocity.m_82553_()));
        }
        // The last step is shortened to land exactly at range: range 15, speed 2 and traveled 14
        // give a step of 1.
        double step = Math.min(b.velocity.m_82553_(), j.range - b.traveled);
        Vec3 end = b.pos.m_82549_(b.velocity.m_82541_().m_82490_(step));
        // A bolt whose next position fails the level's loaded check is dropped rather than moved.
        if (!((ServerLevel) p.m_9236_()).m_46805_(BlockPos.m_274446_(end)))
            return false;
        // Spider web flower grows from .7 to 1.7 in size over its first 8.33 blocks; homing bolts
        // are .8 and others .4.
        double visualSize = j == HundredJutsu.SPIDER_WEB_FLOWER ? .7 + Math.min(1, b.traveled * .12)
                : j.kind.equals("HOMING") ? .8 : .4;
        double bodyRadius = JutsuVisualBounds.projectileRadius(JutsuVisuals.shape(j), visualSize);
        // Only on the first tick the launch point is shifted by AbilityCollision for the bolt's
        // radius, and the end point recomputed from it.
        if (b.age == 1) {
            // 首次移动前按弹体半径修正出手点。
            b.pos = AbilityCollision.launchCenter(p.m_9236_(), p, b.pos, b.velocity, bodyRadius);
            end = b.pos.m_82549_(b.velocity.m_82541_().m_82490_(step));
        }
        BlockHitResult block = JutsuVisualBounds.projectileWall(p.m_9236_(), p, JutsuVisuals.shape(j),
                b.pos, end, visualSize);
        boolean blocked = block.m_6662_() != HitResult.Type.MISS;
        if (blocked)
            end = block.m_82450_();
        JutsuVisuals.send(p, JutsuVisuals.shape(j), b.pos, end, color(j), visualSize, 2);
        if (j == HundredJutsu.SPIDER_WAR_BOW) {
            JutsuVisuals.send(p, JutsuVisuals.Shape.SILK_THREAD, p.m_146892_(),
                    end, 0xF3EAD5, .018, 3);
            JutsuVisuals.send(p, JutsuVisuals.Shape.YANG_BOW, p.m_20191_().m_82399_(),
                    p.m_20191_().m_82399_(), 0xD9A52E, 1.0, 4);
        }
        // Copied into a separate variable so the lambdas below can capture it.
        Vec3 stop = end;
        // Candidates are enemies not yet hit whose contact point exists; when a wall was hit, the
        // contact must lie strictly nearer than the wall (with a 1e-9 margin) so nothing behind
        // the wall is struck.
        List<LivingEntity> hits = p.m_9236_().m_6443_(LivingEntity.class,
                JutsuVisualBounds.projectileSearch(JutsuVisuals.shape(j), b.pos, end, visualSize),
                e -> enemy(p, e) && !b.hits.contains(e.m_20148_())
                        && JutsuVisualBounds.projectileContact(e.m_20191_(),
                                JutsuVisuals.shape(j), b.pos, stop, visualSize).filter(
                                        at -> !blocked || at.m_82557_(b.pos) < stop.m_82557_(b.pos)
                                                - 1.0E-9).isPresent());
        // Sorted by contact distance so the nearest victim is handled first; this matters because
        // explosive and yang_release bolts stop at the first one.
        hits.sort(Comparator.comparingDouble(e -> JutsuVisualBounds.projectileContact(
                e.m_20191_(), JutsuVisuals.shape(j), b.pos, stop, visualSize)
                .orElse(e.m_20182_()).m_82557_(b.pos)));
        for (LivingEntity e : hits) {
            b.hits.add(e.m_20148_());
            // Bolts with a radius explode at the first contact point and are removed.
            if (j.radius > 0) {
                blast(s, j, JutsuVisualBounds.projectileContact(e.m_20191_(),
                        JutsuVisuals.shape(j), b.pos, stop, visualSize)
                        .orElse(e.m_20191_().m_82399_()));
                return false;
            }
            // Secondary effects apply only if the damage actually landed.
            if (hit(p, j, e, j.damage)) {
                affect(s, j, e, masteredDuration(p, j));
                if (j == HundredJutsu.THOUSAND_BEE_STINGS) {
                    effect(e, MobEffects.f_19597_, 60, 2);
                    effect(e, MobEffects.f_19613_, 60, 0);
                }
            }
            // yang_release bolts stop at their first victim; others pierce and can hit several
            // enemies in one step.
            if (j.prerequisite.equals("yang_release"))
                return false;
        }
        if (blocked) {
            // Explosive bolts blast .03 back from the wall so the origin stays outside the block.
            if (j.radius > 0)
                blast(s, j, end.m_82546_(b.velocity.m_82541_().m_82490_(.03)));
            return false;
        }
        b.traveled += step;
        b.pos = end;
        return true;
    }

    /**
     * Damages enemies within the radius whose eyes have an unobstructed block line from the blast
     * origin, then applies the jutsu's effect to those actually hurt.
     */
    private static void blast(State s, HundredJutsu j, Vec3 origin) {
        shape(s.p, j, origin, j.radius);
        for (LivingEntity e : enemies(s.p, origin, j.radius, false)) {
            if (clear(s.p, origin, e.m_146892_()) && hit(s.p, j, e, j.damage))
                affect(s, j, e, masteredDuration(s.p, j));
        }
        s.p.m_9236_().m_5594_(null, BlockPos.m_274446_(origin), SoundEvents.f_11913_,
                SoundSource.PLAYERS, .7f, 1.2f);
    }

    /**
     * An instant ray from the eyes to aimEnd: enemies whose box intersects a capsule of the
     * visual's radius along the ray and that the caster can see are hit, and effects follow only
     * on a landed hit.
     */
    private static void beam(LivingEntity p, HundredJutsu j) {
        Vec3 a = p.m_146892_(), b = aimEnd(p, j.range);
        line(p, j, a, b);
        shape(p, j, a.m_82549_(p.m_20154_()), .5);
        JutsuVisuals.Shape shape = j.name().startsWith("SPIDER_") ? JutsuVisuals.Shape.SILK_THREAD
                : j.prerequisite.equals("lightning_release") ? JutsuVisuals.Shape.LIGHTNING : JutsuVisuals.Shape.LINE;
        double radius = JutsuVisualBounds.beamRadius(shape, .025);
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class,
                new AABB(a, b).m_82400_(radius), candidate -> enemy(p, candidate)
                        && AbilityCollision.intersectsCapsule(candidate.m_20191_(),
                        a, b, radius) && p.m_142582_(candidate))) {
            if (hit(p, j, e, j.damage))
                apply(p, j, e, masteredDuration(p, j));
        }
    }

    /**
     * Block state used to place, re-place and restore a structure, and to check that a barrier
     * block still stands for contact damage.
     */
    private static BlockState barrierBlock(HundredJutsu j) {
        Block block = j.prerequisite.equals("crystal_release")
                ? (j.effect.equals("REPAIR") ? Blocks.f_50214_ : Blocks.f_50206_)
                : j == HundredJutsu.FIVE_SEAL_BARRIER ? GaldeTra.FIVE_SEAL_ENERGY.get()
                : j == HundredJutsu.FOUR_RED_YANG ? GaldeTra.RED_YANG_FORMATION_ENERGY.get()
                : j == HundredJutsu.FOUR_VIOLET_FLAMES ? GaldeTra.VIOLET_FORMATION_ENERGY.get()
                : Blocks.f_50147_;
        return block.m_49966_();
    }

    /**
     * Builds a structure and its field, returning false when nothing could be placed. The centre
     * is the target, or for cages the aim point, otherwise the caster; radius is at least 2.
     * Five-seal barriers are checked for seal space before any block is placed.
     */
    private static boolean structure(State s, HundredJutsu j, LivingEntity target) {
        LivingEntity p = s.p;
        BlockPos center = target == null
                ? (j.kind.equals("CAGE") ? BlockPos.m_274446_(aimEnd(p, j.range)) : p.m_20183_())
                : target.m_20183_();
        Field f = new Field(j, Vec3.m_82539_(center), target, masteredDuration(p, j));
        int radius = Math.max(2, j.radius);
        int placed = 0;
        if (j == HundredJutsu.FIVE_SEAL_BARRIER) {
            // Four seals sit radius + 2 out along each axis one block up, and a fifth four blocks
            // above the centre.
            f.seals.add(center.m_7918_(radius + 2, 1, 0));
            f.seals.add(center.m_7918_(-radius - 2, 1, 0));
            f.seals.add(center.m_7918_(0, 1, radius + 2));
            f.seals.add(center.m_7918_(0, 1, -radius - 2));
            f.seals.add(center.m_7918_(0, 4, 0));
            if (f.seals.stream().anyMatch(sealPos -> !TemporaryJutsuBlocks
                    .canPlace((ServerLevel) p.m_9236_(), sealPos))) {
                return false;
            }
        }
        // Used only by the wall shape, which faces the caster's direction and extends along the
        // side axis.
        Direction direction = p.m_6350_();
        Direction side = direction.m_122427_();
        // Walks a (2r+1) by (2r+1) footprint four blocks high; each shape picks which positions to
        // fill.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 0; y < 4; y++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    boolean include;
                    if (j.shape.equals("wall")) {
                        // Only the z = 0 row is kept and the position is rebuilt 3 blocks ahead, x
                        // to the side and y up, giving a 2r+1 wide, 4 high wall across the
                        // caster's front.
                        include = z == 0;
                        pos = center.m_5484_(direction, 3).m_5484_(side, x).m_6630_(y);
                    } else if (j.shape.equals("labyrinth")) {
                        // Three-high outer ring with gaps at the middle of each side, plus two
                        // inner half-walls at x = 2 (z > 0) and x = -2 (z < 0).
                        include = y < 3 && ((Math.abs(x) == radius && z != 0)
                                || (Math.abs(z) == radius && x != 0)
                                || (x == 2 && z > 0) || (x == -2 && z < 0));
                    } else if (j.shape.equals("pillars")) {
                        // Four corner columns plus a rim at the top layer.
                        include = (Math.abs(x) == radius && Math.abs(z) == radius)
                                || (y == 3 && (Math.abs(x) == radius || Math.abs(z) == radius));
                    } else {
                        // Default is a hollow ring of walls; dome and pentagon add a full roof at
                        // y = 3.
                        include = Math.abs(x) == radius || Math.abs(z) == radius
                                || ((j.shape.equals("dome") || j.shape.equals("pentagon")) && y == 3);
                    }
                    if (include) {
                        // Positions are recorded even when placement fails, so REPAIR and release
                        // cover the whole shape.
                        f.blocks.add(pos.m_7949_());
                        if (TemporaryJutsuBlocks.place((ServerLevel) p.m_9236_(), pos,
                                barrierBlock(j), masteredDuration(p, j)))
                            placed++;
                    }
                }
            }
        }
        if (placed == 0)
            return false;
        // Seals are placed only after the structure succeeds, lasting the full field duration.
        for (BlockPos pos : f.seals) {
            TemporaryJutsuBlocks.place((ServerLevel) p.m_9236_(), pos,
                    GaldeTra.FIVE_SEAL_TAG.get().m_49966_(), f.duration);
        }
        s.fields.add(f);
        return true;
    }

    /**
     * Restores each recorded block and seal position via TemporaryJutsuBlocks, passing the block
     * that was placed there; fields with empty lists do nothing.
     */
    private static void releaseStructure(LivingEntity p, Field f) {
        for (BlockPos pos : f.blocks)
            TemporaryJutsuBlocks.restore((ServerLevel) p.m_9236_(), pos, barrierBlock(f.j));
        for (BlockPos pos : f.seals) {
            TemporaryJutsuBlocks.restore((ServerLevel) p.m_9236_(), pos,
                    GaldeTra.FIVE_SEAL_TAG.get().m_49966_());
        }
    }

    /**
     * For server players, sums every energy bar across all power holders, except holders whose
     * path contains "eternal", the senjutsu power, and bars keyed eternal_chakra. Other entities
     * use their NormalChakra bar, or 0 without one.
     */
    static int storedChakra(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders()
                    .entrySet().stream().filter(power -> !power.getKey().m_135815_().contains("eternal")
                            && !power.getKey().equals(SenjutsuProgression.POWER))
                    .flatMap(power -> power.getValue().getEnergyBars().entrySet().stream())
                    .filter(bar -> !bar.getKey().equals("eternal_chakra"))
                    .mapToInt(bar -> bar.getValue().get()).sum()).orElse(0);
        }
        EnergyBar bar = NormalChakra.get(entity);
        return bar == null ? 0 : bar.get();
    }

    /**
     * Returns how much CanonExpansionEvents.drain actually removed, measured as the drop in stored
     * chakra and never negative, so the caster is only credited with chakra that really left the
     * target.
     */
    private static int drain(LivingEntity target, int budget) {
        int before = storedChakra(target);
        CanonExpansionEvents.drain(target, budget);
        return Math.max(0, before - storedChakra(target));
    }

    /**
     * Read-only lookup like armorFormBonuses: returns the first field of the kind (and effect,
     * unless null) still within its duration and still available, or null for a stale, dead or
     * spectating caster.
     */
    private static Field active(LivingEntity p, String kind, String effect) {
        State s = STATES.get(p.m_20148_());
        if (s == null || s.p != p || !p.m_6084_() || p.m_5833_()
                || !s.dimension.equals(p.m_9236_().m_46472_().m_135782_()))
            return null;
        return s.fields.stream()
                .filter(f -> f.age < f.duration && f.j.kind.equals(kind)
                        && (effect == null || f.j.effect.equals(effect)) && available(p, f.j))
                .findFirst().orElse(null);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        boolean direct = e.getSource().m_276093_(DamageTypes.f_268464_)
                || e.getSource().m_276093_(DamageTypes.f_268566_);
        LivingEntity victim = e.getEntity();
        if (direct && e.getSource().m_7640_() instanceof LivingEntity attacker && enemy(victim, attacker)) {
            Field dodge = active(victim, "BUFF", "DODGE");
            // Every third qualifying hit is cancelled: the counter goes 1, 2, 3, and the third and
            // sixth hits deal 0.
            if (dodge != null && ++dodge.attacks % 3 == 0) {
                e.setAmount(0);
                shape(victim, dodge.j, victim.m_20182_().m_82520_(0, 1, 0), 1);
            }
            Field thorns = active(victim, "GUARD", "THORNS");
            // Thorns strike back only at attackers within 4 blocks (16 is 4 squared) that the
            // victim can see.
            if (thorns != null && victim.m_20280_(attacker) <= 16
                    && victim.m_142582_(attacker)) {
                hit(victim, thorns.j, attacker, thorns.j.damage);
            }
        }
        if (direct && e.getSource().m_7639_() instanceof LivingEntity p && enemy(p, e.getEntity())) {
            // When TenTailsMadaraEntity blocks ninjutsu for this pair, the melee bonus is skipped.
            if (TenTailsMadaraEntity.blocksNinjutsu(e.getEntity(), p)) {
                return;
            }
            Field f = active(p, "MELEE", null);
            if (f != null) {
                // Adds the mastery-scaled melee damage on top of the hit, then applies the jutsu's
                // effect for 40 ticks.
                e.setAmount(e.getAmount()
                        + JutsuMastery.strength(p, "chakra", f.j.id(), f.j.damage));
                apply(p, f.j, e.getEntity(), 40);
                shape(p, f.j, e.getEntity().m_20191_().m_82399_(), .5);
            }
        }
    }

    /**
     * Sends the main visual for a jutsu at a point with size r, with special cases for the web
     * area, DANCE_ jutsus, hair binding, gold armour and spider bind; bell-shaped jutsus also play
     * a sound.
     */
    private static void shape(LivingEntity p, HundredJutsu j, Vec3 c, double r) {
        JutsuVisuals.Shape visual = JutsuVisuals.shape(j);
        if (j == HundredJutsu.SPIDER_WEB_AREA) {
            // The web area draws a central web of size 12 plus six tiles at 60 degree steps, .52r
            // out with size .48r.
            JutsuVisuals.send(p, JutsuVisuals.Shape.WEB, c, c, 0xE8E2CF, 12, 12);
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3;
                Vec3 tile = c.m_82520_(Math.cos(angle) * r * .52, 0,
                        Math.sin(angle) * r * .52);
                JutsuVisuals.send(p, JutsuVisuals.Shape.WEB, tile, tile, 0xE8E2CF, r * .48, 12);
            }
            return;
        }
        if (j.name().startsWith("DANCE_")) {
            if (j == HundredJutsu.DANCE_SEEDLING_FERN) {
                // Thirty-seven samples spread from the centre out to .94r, radius growing with the
                // square root of the index; each is dropped onto the ground found between 3 above
                // and 8 below, and samples with no ground are skipped.
                for (int i = 0; i < 37; i++) {
                    double angle = i * 2.399963229728653;
                    double radius = i == 0 ? 0 : Math.sqrt(i / 36.0) * r * .94;
                    Vec3 sample = c.m_82520_(Math.cos(angle) * radius, 0,
                            Math.sin(angle) * radius);
                    BlockHitResult ground = p.m_9236_().m_45547_(new ClipContext(
                            sample.m_82520_(0, 3, 0), sample.m_82520_(0, -8, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                    if (ground.m_6662_() != HitResult.Type.MISS) {
                        JutsuVisuals.send(p, visual, ground.m_82450_(),
                                ground.m_82450_(), 0xF3EAD5, .8 + (i % 5) * .22, 12);
                    }
                }
            } else {
                JutsuVisuals.send(p, visual, p.m_20182_(), c, 0xF3EAD5, 1, 12);
            }
            return;
        }
        if (j == HundredJutsu.HAIR_BINDING) {
            JutsuVisuals.send(p, visual, p.m_146892_(), c, 0x24202D, .8, 10);
            return;
        }
        if (j == HundredJutsu.ARMOUR_STICKY_GOLD) {
            JutsuVisuals.send(p, visual, p.m_20191_().m_82399_(),
                    p.m_20191_().m_82399_(), 0xD9A52E, 1, 12);
            return;
        }
        if (j == HundredJutsu.SPIDER_BIND) {
            visual = JutsuVisuals.Shape.COCOON;
            r = .65;
        }
        // Cocoon visuals stretch 1.2 blocks upward from the centre; other shapes use a single
        // point.
        Vec3 extent = visual == JutsuVisuals.Shape.COCOON
                ? c.m_82520_(0, 1.2, 0) : c;
        JutsuVisuals.send(p, visual, c, extent, color(j), r, 10);
        if (j.shape.equals("bell"))
            p.m_9236_().m_5594_(null, BlockPos.m_274446_(c), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, .5f, 1.3f);
    }

    private static boolean enemy(LivingEntity p, LivingEntity e) {
        return CanonExpansionEvents.enemy(p, e);
    }

    private static List<LivingEntity> enemies(LivingEntity p, Vec3 center, double radius,
            boolean sight) {
        return CanonExpansionEvents.enemies(p, center, radius, sight);
    }

    /**
     * Keeps enemies in sight within range whose eye direction has a dot product of at least dot
     * with the caster's look vector.
     */
    private static List<LivingEntity> cone(LivingEntity p, double range, double dot) {
        List<LivingEntity> list = enemies(p, p.m_20182_(), range, true);
        list.removeIf(e -> e.m_146892_().m_82546_(p.m_146892_()).m_82541_()
                .m_82526_(p.m_20154_()) < dot);
        return list;
    }

    /**
     * True when the block-collider ray between the two points hits nothing; fluids are ignored.
     */
    private static boolean clear(LivingEntity p, Vec3 a, Vec3 b) {
        return p.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Point range blocks along the look vector from the eyes, or .05 short of the first block hit
     * so the point stays in open space.
     */
    private static Vec3 aimEnd(LivingEntity p, double range) {
        Vec3 a = p.m_146892_(), b = a.m_82549_(p.m_20154_().m_82490_(range));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.MISS ? b
                : hit.m_82450_().m_82546_(p.m_20154_().m_82490_(.05));
    }

    /**
     * Damages an enemy with the jutsu's school-typed damage scaled by mastery. f_19802_ is zeroed
     * first so rapid jutsu hits can land on consecutive ticks; if the hurt call reports no damage,
     * the old value is put back.
     */
    private static boolean hit(LivingEntity p, HundredJutsu j, LivingEntity e, float damage) {
        if (!enemy(p, e))
            return false;
        JutsuVisuals.send(p, JutsuVisuals.Shape.IMPACT, e.m_20191_().m_82399_(),
                e.m_20191_().m_82399_(), color(j), .6, 6);
        int invulnerable = e.f_19802_;
        e.f_19802_ = 0;
        boolean hurt = e.m_6469_(JutsuDamage.typed(p.m_269291_().m_269104_(p, p),
                JutsuDamage.school(j.prerequisite, j.id())),
                JutsuMastery.strength(p, "chakra", j.id(), damage));
        if (!hurt)
            e.f_19802_ = invulnerable;
        return hurt;
    }

    private static void effect(LivingEntity e, MobEffect effect, int ticks, int strength) {
        // Not ambient, no particles, icon shown.
        e.m_7292_(new MobEffectInstance(effect, ticks, strength, false, false, true));
    }

    private static void push(LivingEntity p, LivingEntity e, double strength, double up) {
        // Sets velocity to the horizontal direction away from the caster times strength, with the
        // vertical part replaced by up rather than added.
        Vec3 d = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_()
                .m_82490_(strength);
        e.m_20334_(d.f_82479_, up, d.f_82481_);
        e.f_19864_ = true;
    }

    /**
     * Always returns false so callers can write return fail(...); only players see the message, in
     * the action bar.
     */
    private static boolean fail(LivingEntity p, String message) {
        if (p instanceof ServerPlayer player)
            player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * Two gold spider jutsus have a fixed colour; the rest are coloured by prerequisite, with bee,
     * honey and gold yang shapes in a warmer tone.
     */
    private static int color(HundredJutsu j) {
        if (j == HundredJutsu.SPIDER_STICKY_GOLD || j == HundredJutsu.SPIDER_WAR_BOW) {
            return 0xD9A52E;
        }
        return switch (j.prerequisite) {
            case "lightning_release" -> 0xB6B2FF;
            case "wind_release" -> 0x92EAC6;
            case "earth_release" -> 0xBE976B;
            case "water_release" -> 0x73D4EF;
            case "yin_yang_release" -> 0xF9B67E;
            case "yang_release" -> j.shape.contains("bee") || j.shape.equals("honey") || j.shape.equals("gold")
                    ? 0xF9CE61 : 0xF0DFB9;
            case "chakra_control" -> 0x86E995;
            case "crystal_release" -> 0xF18ED6;
            default -> 0x9B80BF;
        };
    }

    private static void line(LivingEntity p, HundredJutsu j, Vec3 start, Vec3 end) {
        // DANCE_ jutsus and hair binding draw their own connections in shape, so no line is sent
        // for them.
        if (j.name().startsWith("DANCE_") || j == HundredJutsu.HAIR_BINDING)
            return;
        JutsuVisuals.Shape visual = j.name().startsWith("SPIDER_") ? JutsuVisuals.Shape.SILK_THREAD
                : j.prerequisite.equals("lightning_release") ? JutsuVisuals.Shape.LIGHTNING
                : JutsuVisuals.Shape.LINE;
        JutsuVisuals.send(p, visual, start, end, color(j), .025, 5);
    }

    private static void ring(LivingEntity p, HundredJutsu j, Vec3 pos, double r) {
        JutsuVisuals.send(p, JutsuVisuals.Shape.RING, pos, pos, color(j), r, 8);
    }

    /**
     * Draws five lines across the cone, .25 apart sideways, each clipped at the first block;
     * spider web unrolling also draws its shape up to 4 blocks ahead.
     */
    private static void fan(LivingEntity p, HundredJutsu j, double r) {
        if (j == HundredJutsu.SPIDER_WEB_UNROLLING) {
            shape(p, j, aimEnd(p, Math.min(r, 4)), 2);
        }
        Vec3 side = p.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int i = -2; i <= 2; i++) {
            Vec3 end = p.m_146892_().m_82549_(p.m_20154_().m_82549_(side.m_82490_(i * .25))
                    .m_82541_().m_82490_(r));
            BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            line(p, j, p.m_146892_(), block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_());
        }
    }

    /**
     * Removes the caster's state; on a server level it also restores every structure block and
     * seal, and refreshes a player's stats if body armour was active. Used on death, leaving a
     * level, logout, dimension change and paused mobs.
     */
    static void clear(LivingEntity p) {
        State s = STATES.remove(p.m_20148_());
        if (s != null && p.m_9236_() instanceof ServerLevel) {
            for (Field f : s.fields) {
                releaseStructure(p, f);
            }
            boolean hadBodyArmor = s.fields.stream().anyMatch(f -> isBodyArmor(f.j));
            s.fields.clear();
            s.bolts.clear();
            if (hadBodyArmor && p instanceof Player player) {
                TransformationStats.refresh(player);
            }
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent e) {
        // Runs only for levels passing the client-side check as false, and only for living
        // entities.
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof LivingEntity p)
            clear(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        clear(e.getEntity());
    }

    /**
     * The state would also be replaced by state() after a dimension change, but clearing here
     * restores the structures left behind.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        // Drops every state when the server stops, so no entity reference is kept in the static
        // map across sessions.
        STATES.clear();
    }
}
