/*
 * Runs eight clan body arts on the server: growth and posture forms, rolling or wolf-partnered
 * charges, and a mind disturbance that turns a victim against its allies. cast() dispatches each
 * move to form(), charge() or the disturbance branch, which checks the ground, the space and the
 * owner's other transformations before adding a state object to one of three static lists. On
 * every server level tick, tickEffects() advances the states for that level and ends each one
 * whose checks fail, through the matching end() overload. The end() overloads remove marker
 * effects, put back the stored scales and restore mob targets. clear(), recover() and the stop
 * handler end any leftover state and scales when an entity leaves, joins or logs in, or when the
 * server shuts down.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleType;
import virtuoel.pehkui.api.ScaleTypes;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiTacticsCombat {
    /**
     * Holds the seven effects below; register() must attach it to the mod event bus before any
     * RegistryObject.get() call resolves.
     */
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "galdetra");

    /**
     * Each body-form effect is a PlayerTransformationEffect given two attribute entries with fixed
     * UUID strings through m_19472_; this one adds 2.5 to ENTITY_REACH and 8.0 to f_22281_, both
     * by ADDITION.
     */
    public static final RegistryObject<MobEffect> PARTIAL_GROWTH = EFFECTS.register(
            "akimichi_partial_growth",
            () -> new PlayerTransformationEffect(MobEffectCategory.BENEFICIAL, 0xD89A72)
                    .m_19472_(ForgeMod.ENTITY_REACH.get(), "5caf9b0a-7dde-4490-85fd-d799220f593b",
                            2.5, AttributeModifier.Operation.ADDITION)
                    .m_19472_(Attributes.f_22281_, "14f66e0b-feb3-4dc3-aa07-2fb42cec6dc4",
                            8.0, AttributeModifier.Operation.ADDITION));

    public static final RegistryObject<MobEffect> SUPER_GROWTH = EFFECTS.register(
            "akimichi_super_growth",
            () -> new PlayerTransformationEffect(MobEffectCategory.BENEFICIAL, 0xCC8B5C)
                    .m_19472_(ForgeMod.ENTITY_REACH.get(), "6c3734bd-dbcf-4d43-a366-8b9c7dc91a3d",
                            3.0, AttributeModifier.Operation.ADDITION)
                    .m_19472_(Attributes.f_22281_, "d93a77bb-346f-409c-a5fd-7b72c34364f3",
                            12.0, AttributeModifier.Operation.ADDITION));

    /**
     * Butterfly mode is the only non-body form; its second entry scales f_22279_ by MULTIPLY_TOTAL
     * (0.20) instead of adding a flat amount.
     */
    public static final RegistryObject<MobEffect> BUTTERFLY_CHAKRA = EFFECTS.register(
            "akimichi_butterfly_chakra",
            () -> new PlayerTransformationEffect(MobEffectCategory.BENEFICIAL, 0x62C8FA)
                    .m_19472_(Attributes.f_22281_, "db8e8ae1-9f25-4c77-ac4c-8eddbad95323",
                            10.0, AttributeModifier.Operation.ADDITION)
                    .m_19472_(Attributes.f_22279_, "e131dc41-949b-4aa2-ae68-987ed2fe0962",
                            0.20, AttributeModifier.Operation.MULTIPLY_TOTAL));

    public static final RegistryObject<MobEffect> BEAST_POSTURE = EFFECTS.register(
            "inuzuka_beast_posture",
            () -> new PlayerTransformationEffect(MobEffectCategory.BENEFICIAL, 0xDDC38E)
                    .m_19472_(Attributes.f_22281_, "39d8ec2a-f81d-44eb-b30e-9780255e095c",
                            4.0, AttributeModifier.Operation.ADDITION)
                    .m_19472_(Attributes.f_22279_, "f86f3821-92d9-47c6-b91c-854a139273d1",
                            0.35, AttributeModifier.Operation.MULTIPLY_TOTAL));

    /**
     * These three plain effects carry no attributes; they only mark an entity that is in a charge
     * or under disturbance.
     */
    public static final RegistryObject<MobEffect> ROLLING = EFFECTS.register("akimichi_rolling",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xAC856A) { });
    public static final RegistryObject<MobEffect> FANG_CHARGE = EFFECTS.register("inuzuka_fang_charge",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF0F0DC) { });
    public static final RegistryObject<MobEffect> DISTURBED = EFFECTS.register("yamanaka_mind_disturbance",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB69CD8) { });

    /**
     * Only these moves are accepted by handles() and cast(); any other move returns false there.
     */
    private static final EnumSet<ShinobiExpansionJutsu> MOVES = EnumSet.of(
            ShinobiExpansionJutsu.PARTIAL_EXPANSION, ShinobiExpansionJutsu.SUPER_EXPANSION,
            ShinobiExpansionJutsu.HUMAN_BULLET_TANK, ShinobiExpansionJutsu.SPIKED_HUMAN_BULLET_TANK,
            ShinobiExpansionJutsu.BUTTERFLY_MODE, ShinobiExpansionJutsu.FOUR_LEGS_TECHNIQUE,
            ShinobiExpansionJutsu.FANG_OVER_FANG, ShinobiExpansionJutsu.MIND_BODY_DISTURBANCE);

    /**
     * Keys in the entity's persistent data that hold a scale from before a transformation, so it
     * can be restored even after the in-memory state is gone.
     */
    private static final String BASE_RETURN = "galdetra:tactics_return_base";
    private static final String WIDTH_RETURN = "galdetra:tactics_return_width";
    private static final String HEIGHT_RETURN = "galdetra:tactics_return_height";
    /**
     * Active states for every level share these static lists; each tick handler filters by level,
     * and loops walk a copy so entries can be removed mid-loop.
     */
    private static final List<Form> FORMS = new ArrayList<>();
    private static final List<Charge> CHARGES = new ArrayList<>();
    private static final List<Disturbance> DISTURBANCES = new ArrayList<>();
    /**
     * Each Charge takes the next block of 32 ids from here. Its visuals use offsets 0 to 13 within
     * that block, so refreshes from two charges never share an id.
     */
    private static int nextVisual = 1_880_000_000;

    /**
     * A timed form held by one owner; it ends when age passes duration, the marker effect is gone,
     * the owner is no longer valid or another transformation starts.
     */
    private static final class Form {
        final LivingEntity owner;
        final ServerLevel level;
        final ShinobiExpansionJutsu move;
        final MobEffect marker;
        final int duration;
        int age;
        float appliedScale;
        Form(LivingEntity owner, ShinobiExpansionJutsu move, MobEffect marker) {
            this.owner = owner;
            // The cast needs a server level; Form is only built from form(), after cast() has
            // checked this.
            this.level = (ServerLevel) owner.m_9236_();
            this.move = move;
            this.marker = marker;
            // Duration is adjusted by mastery through duration(), unlike Charge, which takes
            // move.duration as it is.
            this.duration = duration(owner, move);
        }
    }

    private static final class Charge {
        final LivingEntity owner;
        final ServerLevel level;
        final ShinobiExpansionJutsu move;
        final Vec3 direction;
        final Wolf partner;
        final LivingEntity previousWolfTarget;
        final Set<UUID> hit = new HashSet<>();
        /**
         * The field initializer moves the shared counter on by 32 when the charge is built.
         */
        final int visual = nextVisual += 32;
        /**
         * The scales this charge set, kept so restoreScale only undoes them if nothing else has
         * changed the scale since.
         */
        final float widthApplied, heightApplied;
        final int duration;
        int age;
        /**
         * Horizontal blocks travelled so far; the charge stops once this reaches move.range.
         */
        double distance;
        Charge(LivingEntity owner, ShinobiExpansionJutsu move,
                Wolf partner,
                float widthApplied, float heightApplied) {
            this.owner = owner;
            this.level = (ServerLevel) owner.m_9236_();
            this.move = move;
            this.partner = partner;
            // Direction is flattened once at cast time and stays fixed for the whole charge,
            // whatever the owner looks at later.
            this.direction = flat(owner.m_20154_(), owner.m_146908_());
            this.widthApplied = widthApplied;
            this.heightApplied = heightApplied;
            this.duration = move.duration;
            // The wolf's target from before the charge, put back by end(Charge) if that entity is
            // still alive.
            this.previousWolfTarget = partner == null ? null : partner.m_5448_();
        }
    }

    private static final class Disturbance {
        final LivingEntity owner;
        final LivingEntity victim;
        final ServerLevel level;
        final int duration;
        final LivingEntity previousTarget;
        final boolean redirects;
        LivingEntity redirected;
        int age;
        Disturbance(LivingEntity owner, LivingEntity victim, int duration) {
            this.owner = owner;
            this.victim = victim;
            this.level = (ServerLevel) owner.m_9236_();
            this.duration = duration;
            // Redirection applies only to non-boss Mob victims; players and bosses still get the
            // effects, but their targets are left alone.
            this.redirects = victim instanceof Mob && !BossProgression.isBoss(victim.m_6095_());
            this.previousTarget = redirects ? ((Mob) victim).m_5448_() : null;
        }
    }

    private ShinobiTacticsCombat() { }

    public static void register(IEventBus bus) { EFFECTS.register(bus); }
    public static boolean handles(ShinobiExpansionJutsu move) { return MOVES.contains(move); }
    /**
     * True while the owner holds any form, charge or disturbance; join() uses it to skip recovery
     * for an entity whose state is still live.
     */
    public static boolean maintainedChakra(LivingEntity owner) {
        return FORMS.stream().anyMatch(f -> f.owner == owner)
                || CHARGES.stream().anyMatch(c -> c.owner == owner)
                || DISTURBANCES.stream().anyMatch(d -> d.owner == owner);
    }
    public static boolean busy(LivingEntity owner) { return CHARGES.stream().anyMatch(c -> c.owner == owner); }

    /**
     * Cancels a running form or charge of this move for the owner. Forms end with fatigue on, so
     * Butterfly Mode's after-effects still apply; disturbances are never ended here.
     */
    public static boolean endToggle(LivingEntity owner, ShinobiExpansionJutsu move) {
        boolean ended = false;
        for (Form form : List.copyOf(FORMS)) if (form.owner == owner && form.move == move) {
            FORMS.remove(form); end(form, true); ended = true;
        }
        for (Charge charge : List.copyOf(CHARGES)) if (charge.owner == owner && charge.move == move) {
            CHARGES.remove(charge); end(charge); ended = true;
        }
        return ended;
    }

    /**
     * Before certain other transformation jutsu, every state of this owner is dropped, so those
     * transformations never overlap these forms; plain "attack" and levels with f_46443_ set are
     * ignored.
     */
    public static void beforeJutsu(LivingEntity owner, String id) {
        if (owner.m_9236_().f_46443_ || id.equals("attack")) return;
        if (id.equals("full_susanoo") || id.equals("perfect_susanoo")
                || id.equals("cursed_seal_heaven") || ChakraModeEvents.isBijuuModeBinding(id)
                || id.endsWith("_chakra_mode")) {
            clear(owner);
        }
    }

    public static boolean cast(LivingEntity owner, ShinobiExpansionJutsu move) {
        // Returns false without a message for a client-side caller, an invalid owner or a move
        // this class does not handle.
        if (!(owner.m_9236_() instanceof ServerLevel level) || !valid(owner, level) || !handles(move)) return false;
        if (busy(owner)) return fail(owner, "Finish or cancel your current charge first.");
        return switch (move) {
            case PARTIAL_EXPANSION, SUPER_EXPANSION, FOUR_LEGS_TECHNIQUE, BUTTERFLY_MODE -> form(owner, move);
            case HUMAN_BULLET_TANK, SPIKED_HUMAN_BULLET_TANK, FANG_OVER_FANG -> charge(owner, move);
            case MIND_BODY_DISTURBANCE -> {
                LivingEntity victim = CanonExpansionEvents.aimed(owner, move.range);
                // A miss or a non-enemy still shows the miss visual and returns true, so the cast
                // counts as used.
                if (victim == null || !enemy(owner, victim)) {
                    JutsuAim.miss(owner, JutsuAim.point(owner, move.range), 0xB69CD8);
                    yield true;
                }
                // Any disturbance already on this victim, whoever owns it, is ended first, so each
                // victim has at most one.
                for (Disturbance current : List.copyOf(DISTURBANCES)) if (current.victim == victim) {
                    DISTURBANCES.remove(current); end(current);
                }
                Disturbance state = new Disturbance(owner, victim, duration(owner, move));
                // The state is added before the target is changed, so the target handler already
                // finds it and sets state.redirected.
                DISTURBANCES.add(state);
                victim.m_7292_(marker(DISTURBED.get(), state.duration, 0));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, state.duration, 1));
                // Players get a third effect, capped at 60 ticks even for longer disturbances.
                if (victim instanceof Player) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19604_,
                            Math.min(60, state.duration), 0));
                }
                // The mob's navigation is stopped and it is set on the nearest enemy of the caster
                // that it can see; the target stays null if none is found.
                if (state.redirects && victim instanceof Mob mob) {
                    mob.m_21573_().m_26573_();
                    chooseTarget(state, mob);
                    mob.m_6710_(state.redirected);
                }
                JutsuVisuals.send(owner, JutsuVisuals.Shape.YIN_ECHO,
                        owner.m_146892_(), victim.m_146892_(), 0xC6A7E7, 1.0, 12);
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Starts a timed form. Body forms replace each other, while Butterfly Mode can run beside one
     * body form.
     */
    private static boolean form(LivingEntity owner, ShinobiExpansionJutsu move) {
        if (otherForm(owner)) {
            return fail(owner, "End your other chakra body transformation first.");
        }
        if (owner.m_20159_() || owner.m_21255_()) {
            return fail(owner, "Dismount and land before using clan body arts.");
        }
        boolean body = move != ShinobiExpansionJutsu.BUTTERFLY_MODE;
        // Super Expansion first tests a box three times as wide and tall as the current one; any
        // failed check returns with a message before any state changes.
        if (move == ShinobiExpansionJutsu.SUPER_EXPANSION) {
            AABB box = scaledBox(owner, 3.0, 3.0);
            if (!owner.m_9236_().m_45756_(owner, box)
                    || !owner.m_9236_().m_6857_().m_61935_(box)
                    || box.f_82292_ >= owner.m_9236_().m_151558_()) {
                return fail(owner, "Super Expansion needs room for your larger body.");
            }
        }
        if (body) {
            // Another body form of the same owner ends without fatigue, so switching forms applies
            // no Butterfly after-effects.
            for (Form current : List.copyOf(FORMS)) if (current.owner == owner
                    && current.move != ShinobiExpansionJutsu.BUTTERFLY_MODE) {
                FORMS.remove(current);
                end(current, false);
            }
        } else if (FORMS.stream().anyMatch(f -> f.owner == owner && f.move == move)) {
            return false;
        }
        MobEffect marker = switch (move) {
            case PARTIAL_EXPANSION -> PARTIAL_GROWTH.get();
            case SUPER_EXPANSION -> SUPER_GROWTH.get();
            case FOUR_LEGS_TECHNIQUE -> BEAST_POSTURE.get();
            // Only the four form moves reach here, so default covers Butterfly Mode.
            default -> BUTTERFLY_CHAKRA.get();
        };
        Form form = new Form(owner, move, marker);
        if (move == ShinobiExpansionJutsu.SUPER_EXPANSION) {
            // The current target scale is saved before tripling, for example 1.0 saved and 3.0
            // applied; end(Form) undoes it only if the scale is still 3.0.
            float original = ScaleTypes.BASE.getScaleData(owner).getTargetScale();
            remember(owner, BASE_RETURN, original);
            form.appliedScale = original * 3.0F;
            setScale(owner, ScaleTypes.BASE, form.appliedScale);
        }
        // The marker lasts as long as the form; tickEffects ends the form early if the effect is
        // removed.
        owner.m_7292_(marker(marker, form.duration, 0));
        FORMS.add(form);
        if (owner instanceof Player player) {
            TransformationStats.refresh(player);
        }
        particles((ServerLevel) owner.m_9236_(),
                move == ShinobiExpansionJutsu.BUTTERFLY_MODE
                        ? ParticleTypes.f_123810_ : ParticleTypes.f_123796_,
                owner.m_20191_().m_82399_(), 20, 0.6);
        return true;
    }

    /**
     * Starts a straight-line charge. Rolling moves widen the owner's body, and Fang Over Fang
     * takes the nearest owned wolf that is not already in a charge.
     */
    private static boolean charge(LivingEntity owner, ShinobiExpansionJutsu move) {
        if (otherForm(owner) || owner.m_20159_() || owner.m_21255_()
                || owner.m_20072_() || !supported(owner)) {
            return fail(owner, "A clan charge needs clear, supported ground and your own body form.");
        }
        Wolf partner = null;
        if (move == ShinobiExpansionJutsu.FANG_OVER_FANG) {
            // Wolves within 6 blocks must pass the owner's ground and water checks, belong to the
            // owner and not be partnered in another charge; the nearest one is picked.
            partner = ((ServerLevel) owner.m_9236_()).m_6443_(
                    Wolf.class, owner.m_20191_().m_82400_(6.0),
                    candidate -> candidate.m_6084_() && candidate.m_21824_()
                            && owner.m_20148_().equals(candidate.m_21805_())
                            && !candidate.m_21827_() && !candidate.m_20159_()
                            && !candidate.m_20072_() && supported(candidate)
                            && CHARGES.stream().noneMatch(c -> c.partner == candidate)).stream()
                    .min(Comparator.comparingDouble(owner::m_20280_)).orElse(null);
            if (partner == null) return fail(owner, "Fang Over Fang needs a living, standing wolf you own within 6 blocks.");
        }
        float width = ScaleTypes.WIDTH.getScaleData(owner).getTargetScale();
        float height = ScaleTypes.HEIGHT.getScaleData(owner).getTargetScale();
        float grownWidth = width, grownHeight = height;
        // Rolling charges need room for a box 2.4 times as wide and 0.9 times as tall, then apply
        // that shape: a scale of 1.0 becomes width 2.4 and height 0.9.
        if (move != ShinobiExpansionJutsu.FANG_OVER_FANG) {
            if (!owner.m_9236_().m_45756_(owner, scaledBox(owner, 2.4, 0.9))) {
                return fail(owner, "There is no room to curl into an expanded rolling charge.");
            }
            remember(owner, WIDTH_RETURN, width);
            remember(owner, HEIGHT_RETURN, height);
            grownWidth = width * 2.4F;
            grownHeight = height * 0.9F;
            setScale(owner, ScaleTypes.WIDTH, grownWidth);
            setScale(owner, ScaleTypes.HEIGHT, grownHeight);
        }
        Charge charge = new Charge(owner, move, partner, grownWidth, grownHeight);
        CHARGES.add(charge);
        // The marker runs two ticks past the charge's duration. The spiked charge uses amplifier 1
        // so it can be told apart from the plain roll.
        owner.m_7292_(marker(move == ShinobiExpansionJutsu.FANG_OVER_FANG ? FANG_CHARGE.get() : ROLLING.get(),
                charge.duration + 2,
                move == ShinobiExpansionJutsu.SPIKED_HUMAN_BULLET_TANK ? 1 : 0));
        if (partner != null) {
            // The wolf's pathing and target are cleared so its own AI does not fight the movement
            // update() forces on it.
            partner.m_21573_().m_26573_();
            partner.m_6710_(null);
            partner.m_7292_(marker(FANG_CHARGE.get(), charge.duration + 2, 0));
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per tick per server level, in the END phase.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) tickEffects(level);
    }

    public static void tickEffects(ServerLevel level) {
        // Age only increases once the owner passes valid(), because && stops at the first false
        // check; a form that ends here gets fatigue.
        for (Form form : List.copyOf(FORMS)) if (form.level == level) {
            boolean keep = valid(form.owner, level) && ++form.age <= form.duration
                    && form.owner.m_21023_(form.marker)
                    && !otherForm(form.owner);
            if (!keep) {
                FORMS.remove(form);
                end(form, true);
            }
        }
        for (Charge charge : List.copyOf(CHARGES)) if (charge.level == level) {
            if (!update(charge)) {
                CHARGES.remove(charge);
                end(charge);
            }
        }
        for (Disturbance state : List.copyOf(DISTURBANCES)) if (state.level == level) {
            if (!update(state)) {
                DISTURBANCES.remove(state);
                end(state);
            }
        }
    }

    /**
     * Moves one step of a charge and returns false to end it. Any lost condition ends it: an
     * invalid owner, timeout, mounting, a transformation, a hold from another system, full range
     * or losing the ground.
     */
    private static boolean update(Charge charge) {
        LivingEntity owner = charge.owner;
        if (!valid(owner, charge.level) || ++charge.age > charge.duration || owner.m_20159_()
                || owner.m_21255_() || otherForm(owner) || NeuralDisruption.paralyzed(owner)
                || KokuyoCrystallization.immobilized(owner) || ShinobiFieldArts.restrained(owner)
                || ShinobiTacticsSupport.channeling(owner) || charge.distance >= charge.move.range
                || !supported(owner)) return false;
        // The partner must stay alive, in the same level, owned and within 100.0 of the owner by
        // m_20280_, or the whole charge ends.
        if (charge.partner != null && (!charge.partner.m_6084_() || charge.partner.m_213877_()
                || charge.partner.m_9236_() != charge.level
                || !owner.m_20148_().equals(charge.partner.m_21805_())
                || charge.partner.m_20280_(owner) > 100.0 || charge.partner.m_21827_())) {
            return false;
        }
        double speed = charge.move == ShinobiExpansionJutsu.FANG_OVER_FANG ? 0.85
                : charge.move == ShinobiExpansionJutsu.SPIKED_HUMAN_BULLET_TANK ? 0.85 : 0.80;
        // The last step is cut to the distance left: with range 12, distance 11.6 and speed 0.8,
        // the step is 0.4 and the charge ends on the next tick.
        Vec3 delta = charge.direction.m_82490_(Math.min(speed, charge.move.range - charge.distance));
        // A step blocked for either body ends the charge before impact runs, so nothing is hit on
        // that tick.
        if (blocked(owner, delta) || (charge.partner != null && blocked(charge.partner, delta))) return false;
        // Hits are checked along the step before moving, so anything in the path this tick is
        // struck.
        impact(charge, owner, delta);
        // Horizontal speed is set to the step, and the vertical part is capped at 0.10 so the
        // owner cannot rise during the charge.
        owner.m_20334_(delta.f_82479_, Math.min(0.10, owner.m_20184_().f_82480_), delta.f_82481_);
        owner.f_19864_ = true;
        owner.f_19812_ = true;
        if (charge.partner != null) {
            charge.partner.m_21573_().m_26573_();
            charge.partner.m_6710_(null);
            impact(charge, charge.partner, delta);
            // The wolf is moved directly by the same step and its velocity zeroed, keeping it side
            // by side with the owner.
            charge.partner.m_6478_(MoverType.SELF, delta);
            charge.partner.m_20256_(Vec3.f_82478_);
            charge.partner.f_19864_ = true;
        }
        // direction is unit length, so this adds the step size, for example 0.8.
        charge.distance += delta.m_82553_();
        // Trail visuals run on odd ticks (1, 3, 5, ...). Offset 0 is for the owner and 1 for the
        // wolf, so each refreshes its own visual.
        if (charge.age % 2 == 1) {
            for (LivingEntity entity : charge.partner == null ? List.of(owner) : List.of(owner, charge.partner)) {
                Vec3 position = entity.m_20191_().m_82399_();
                if (charge.move == ShinobiExpansionJutsu.FANG_OVER_FANG) {
                    JutsuVisuals.refresh(owner, JutsuVisuals.Shape.WIND_GUST,
                            position, position.m_82549_(charge.direction.m_82490_(2.4)),
                            0xF0F1E6, Math.max(0.65, entity.m_20205_()), 3,
                            charge.visual + (entity == owner ? 0 : 1));
                } else {
                    particles(charge.level, ParticleTypes.f_123796_,
                            entity.m_20182_().m_82520_(0.0, 0.15, 0.0), 5, 0.6);
                }
            }
        }
        // Every third tick from age 1 (1, 4, 7, ...) the spiked charge shows 12 needles, 30
        // degrees apart.
        if (charge.move == ShinobiExpansionJutsu.SPIKED_HUMAN_BULLET_TANK && charge.age % 3 == 1) {
            Vec3 center = owner.m_20191_().m_82399_();
            // The ring sits just outside the body: half the width plus 0.08, but never less than
            // 0.7.
            double radius = Math.max(0.7, owner.m_20205_() / 2.0F + 0.08);
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0;
                Vec3 out = new Vec3(Math.cos(angle), Math.sin(angle), 0.0);
                // side is the horizontal vector at right angles to the charge direction: (dz, 0,
                // -dx).
                Vec3 side = new Vec3(charge.direction.f_82481_, 0.0, -charge.direction.f_82479_);
                // The spike ring lies in the plane of the sideways axis and the vertical.
                Vec3 ray = side.m_82490_(out.f_82479_).m_82520_(0.0, out.f_82480_, 0.0);
                Vec3 from = center.m_82549_(ray.m_82490_(radius));
                // Needle i uses visual offset 2 + i, so offsets run from 2 to 13 within the
                // charge's block of 32.
                JutsuVisuals.refresh(owner, JutsuVisuals.Shape.NEEDLE, from, from.m_82549_(ray.m_82490_(0.5)),
                        0xDFD7C1, 0.28, 4, charge.visual + 2 + i);
            }
        }
        return true;
    }

    /**
     * Sweeps the entity's box, shrunk by 1.0E-4 on each half and never below 0.01, along the step;
     * any result other than MISS counts as blocked. The filter passed in rejects every candidate.
     */
    private static boolean blocked(LivingEntity entity, Vec3 delta) {
        AABB box = entity.m_20191_();
        Vec3 center = box.m_82399_();
        Vec3 half = new Vec3(Math.max(0.01, box.m_82362_() / 2.0 - 1.0E-4),
                Math.max(0.01, box.m_82376_() / 2.0 - 1.0E-4),
                Math.max(0.01, box.m_82385_() / 2.0 - 1.0E-4));
        return AbilityCollision.sweep(entity.m_9236_(), entity, center, center.m_82549_(delta), half, candidate -> false)
                .m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Damages enemies crossed by this step. Each target is hit at most once per charge, and the
     * wolf partner is never hit.
     */
    private static void impact(Charge charge, LivingEntity entity, Vec3 delta) {
        AABB box = entity.m_20191_();
        Vec3 center = box.m_82399_();
        Vec3 half = new Vec3(box.m_82362_() / 2.0, box.m_82376_() / 2.0, box.m_82385_() / 2.0);
        // Base damage is 22 for the fang charge, 28 for the spiked roll and 20 for the plain roll,
        // before JutsuMastery.strength adjusts it.
        float damage = charge.move == ShinobiExpansionJutsu.FANG_OVER_FANG ? 22.0F
                : charge.move == ShinobiExpansionJutsu.SPIKED_HUMAN_BULLET_TANK ? 28.0F : 20.0F;
        // Broad pass: living entities in the box swept by the step and grown by 0.05, leaving out
        // non-enemies and entities already hit.
        for (LivingEntity target : charge.level.m_6443_(LivingEntity.class,
                box.m_82369_(delta).m_82400_(0.05),
                candidate -> candidate != charge.partner && enemy(charge.owner, candidate)
                        && !charge.hit.contains(candidate.m_20148_()))) {
            // Exact test: the target box grown by the mover's half extents must contain the
            // mover's center or be crossed by the path from it.
            AABB expanded = target.m_20191_().m_82377_(half.f_82479_, half.f_82480_, half.f_82481_);
            if (!expanded.m_82390_(center) && expanded.m_82371_(center, center.m_82549_(delta)).isEmpty()) continue;
            // A block between the mover's center and the target's center skips that target for
            // this step; it is not yet in hit, so a later step can still strike it.
            if (!clear(charge.owner, center, target.m_20191_().m_82399_())) continue;
            // The UUID is recorded before damage, so a hit that is refused or cancelled is never
            // retried in this charge.
            charge.hit.add(target.m_20148_());
            boolean landed;
            // The FullCounter scope is closed by try-with-resources even if the damage call
            // throws. Players give a player damage source, and other owners a mob source.
            try (FullCounter.Scope source = FullCounter.source(charge.owner)) {
                landed = target.m_6469_(charge.owner instanceof Player player
                        ? charge.owner.m_269291_().m_269075_(player)
                        : charge.owner.m_269291_().m_269333_(charge.owner),
                        JutsuMastery.strength(charge.owner, "chakra", charge.move.id(), damage));
            }
            if (landed) {
                // Only a hit that lands pushes the target along the charge direction (0.75
                // horizontally, 0.30 upward).
                target.m_5997_(charge.direction.f_82479_ * 0.75, 0.30, charge.direction.f_82481_ * 0.75);
                target.f_19864_ = true;
                particles(charge.level, ParticleTypes.f_123797_,
                        target.m_20191_().m_82399_(), 7, 0.4);
            }
        }
    }

    /**
     * Keeps a disturbance going while both entities are valid, the marker is still on, they are
     * still enemies, the distance m_20280_ gives is within 576.0 and the owner can still see the
     * victim.
     */
    private static boolean update(Disturbance state) {
        if (!valid(state.owner, state.level) || !valid(state.victim, state.level)
                || ++state.age > state.duration || !state.victim.m_21023_(DISTURBED.get())
                || !enemy(state.owner, state.victim)
                || state.owner.m_20280_(state.victim) > 576.0
                || !state.owner.m_142582_(state.victim)) return false;
        if (state.redirects && state.victim instanceof Mob mob) {
            // A new target is chosen whenever the current one dies, is removed, stops being an
            // enemy, or can no longer be attacked or seen by the mob.
            if (state.redirected == null || !state.redirected.m_6084_()
                    || state.redirected.m_213877_() || !enemy(state.owner, state.redirected)
                    || !mob.m_6779_(state.redirected) || !mob.m_142582_(state.redirected)) {
                chooseTarget(state, mob);
            }
            // The target is set again only when it differs, which undoes changes made by the mob's
            // own AI.
            if (mob.m_5448_() != state.redirected) mob.m_6710_(state.redirected);
        }
        // The chain visual is sent every 8 ticks, starting at age 1.
        if (state.age % 8 == 1) {
            JutsuVisuals.send(state.owner, JutsuVisuals.Shape.YIN_CHAINS,
                    state.victim.m_20182_().m_82520_(0.0, 0.8, 0.0), state.victim.m_146892_(),
                    0xB79FD1, 0.5, 9);
        }
        return true;
    }

    /**
     * Picks the nearest Mob within 10 blocks of the victim that is the caster's enemy and that the
     * victim can attack and see. Only Mob entities qualify, so a player is never chosen; the
     * result is null when none match.
     */
    private static void chooseTarget(Disturbance state, Mob victim) {
        state.redirected = state.level.m_6443_(Mob.class, victim.m_20191_().m_82400_(10.0),
                candidate -> candidate != victim && enemy(state.owner, candidate)
                        && victim.m_6779_(candidate) && victim.m_142582_(candidate))
                .stream().min(Comparator.comparingDouble(victim::m_20280_)).orElse(null);
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        for (Disturbance state : DISTURBANCES) if (state.redirects && state.victim == event.getEntity()) {
            event.setNewTarget(state.redirected);
            return;
        }
    }

    /**
     * fatigue is true only on a natural end or a toggle. Replacement, clear() and server stop pass
     * false, which skips the stats refresh and the Butterfly after-effects.
     */
    private static void end(Form form, boolean fatigue) {
        form.owner.m_21195_(form.marker);
        if (fatigue && form.owner instanceof Player player) {
            TransformationStats.refresh(player);
        }
        if (form.move == ShinobiExpansionJutsu.SUPER_EXPANSION) {
            restoreScale(form.owner, ScaleTypes.BASE, BASE_RETURN, form.appliedScale);
        }
        // After-effects are only applied to an owner still alive and in the world; both last 100
        // ticks.
        if (form.move == ShinobiExpansionJutsu.BUTTERFLY_MODE && fatigue
                && form.owner.m_6084_() && !form.owner.m_213877_()) {
            form.owner.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 100, 2));
            form.owner.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
        }
    }

    private static void end(Charge charge) {
        // Both charge markers are removed whatever the move, since only one was applied.
        charge.owner.m_21195_(ROLLING.get());
        charge.owner.m_21195_(FANG_CHARGE.get());
        if (charge.move != ShinobiExpansionJutsu.FANG_OVER_FANG) {
            restoreScale(charge.owner, ScaleTypes.WIDTH, WIDTH_RETURN, charge.widthApplied);
            restoreScale(charge.owner, ScaleTypes.HEIGHT, HEIGHT_RETURN, charge.heightApplied);
        }
        // Horizontal velocity is zeroed (scaled by 0, 1, 0) and the vertical part is kept, so the
        // owner stops at once but can still fall.
        charge.owner.m_20256_(charge.owner.m_20184_().m_82542_(0.0, 1.0, 0.0));
        charge.owner.f_19864_ = true;
        if (charge.partner != null) {
            charge.partner.m_21195_(FANG_CHARGE.get());
            charge.partner.m_20256_(Vec3.f_82478_);
            charge.partner.f_19864_ = true;
            if (charge.partner.m_6084_() && !charge.partner.m_213877_()) {
                // The wolf gets back its old target only if that entity is still alive; otherwise
                // its target is cleared.
                charge.partner.m_6710_(charge.previousWolfTarget != null
                        && charge.previousWolfTarget.m_6084_() ? charge.previousWolfTarget : null);
            }
        }
    }

    private static void end(Disturbance state) {
        state.victim.m_21195_(DISTURBED.get());
        if (state.redirects && state.victim instanceof Mob mob
                && mob.m_6084_() && !mob.m_213877_()) {
            mob.m_21573_().m_26573_();
            // The old target is restored only if it is alive and the mob can still attack it;
            // otherwise the mob is left with no target.
            mob.m_6710_(state.previousTarget != null && state.previousTarget.m_6084_()
                    && mob.m_6779_(state.previousTarget) ? state.previousTarget : null);
        }
    }

    /**
     * True when any of three other transformation effects is active; every form and charge refuses
     * to start or run alongside them.
     */
    private static boolean otherForm(LivingEntity owner) {
        return owner.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get())
                || owner.m_21023_(GaldeTra.CHAKRA_MODE_EFFECT.get())
                || owner.m_21023_(GaldeTra.CURSED_SEAL_HEAVEN.get());
    }

    /**
     * An entity counts as valid only in the given level, when m_6084_ is true and both m_213877_
     * and m_5833_ are false.
     */
    private static boolean valid(LivingEntity entity, ServerLevel level) {
        return entity.m_9236_() == level && entity.m_6084_() && !entity.m_213877_() && !entity.m_5833_();
    }

    private static int duration(LivingEntity owner, ShinobiExpansionJutsu move) {
        return JutsuMastery.duration(owner, "chakra", move.id(), move.duration);
    }

    /**
     * Builds a marker effect instance with all three boolean flags false.
     */
    private static MobEffectInstance marker(MobEffect effect, int duration, int amplifier) {
        return new MobEffectInstance(effect, duration, amplifier, false, false, false);
    }

    private static boolean enemy(LivingEntity owner, LivingEntity victim) {
        return ShinobiBattleArts.enemy(owner, victim);
    }

    /**
     * Keeps only the horizontal part of the look vector. When that is nearly zero (squared length
     * under 1.0E-8, as when looking straight up or down), it builds the direction from yaw
     * instead.
     */
    private static Vec3 flat(Vec3 look, float yaw) {
        Vec3 flat = look.m_82542_(1.0, 0.0, 1.0);
        return flat.m_82556_() < 1.0E-8 ? Vec3.m_82498_(0.0F, yaw) : flat.m_82541_();
    }

    /**
     * Builds a box at the feet: with width 0.6 and factor 3.0 the half width is 0.9, and height
     * 1.8 times 3.0 gives 5.4.
     */
    private static AABB scaledBox(LivingEntity owner, double width, double height) {
        AABB box = owner.m_20191_();
        double half = box.m_82362_() / 2.0 * width;
        return new AABB(owner.m_20185_() - half, owner.m_20186_(),
                owner.m_20189_() - half, owner.m_20185_() + half,
                owner.m_20186_() + box.m_82376_() * height, owner.m_20189_() + half);
    }

    /**
     * Casts a ray from 0.1 above the feet down 0.65 blocks. The entity counts as supported only if
     * the ray hits the upward face of a block collider.
     */
    private static boolean supported(LivingEntity entity) {
        Vec3 from = entity.m_20182_().m_82520_(0.0, 0.1, 0.0);
        Vec3 to = from.m_82520_(0.0, -0.65, 0.0);
        BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP;
    }

    /**
     * True when no block collider lies between the two points; fluids are ignored.
     */
    private static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * A non-finite or non-positive scale is saved as 1.0, so a restore can never set a bad scale.
     */
    private static void remember(LivingEntity owner, String key, float scale) {
        owner.getPersistentData().m_128350_(key, Float.isFinite(scale) && scale > 0.0F ? scale : 1.0F);
    }

    /**
     * Sets the scale, ticks and syncs it at once, then calls m_6210_ on the owner so the new size
     * applies on this tick.
     */
    private static void setScale(LivingEntity owner, ScaleType type, float scale) {
        ScaleData data = type.getScaleData(owner);
        data.setScale(scale);
        data.tick();
        data.markForSync(true);
        owner.m_6210_();
    }

    /**
     * Restores the saved scale only if the current target still matches what this class applied,
     * within 0.0001. An expected value of 0 or below forces the restore. The key is removed either
     * way, so a scale changed by something else is left alone and never restored later.
     */
    private static void restoreScale(LivingEntity owner, ScaleType type, String key, float expected) {
        CompoundTag data = owner.getPersistentData();
        if (!data.m_128441_(key)) return;
        float original = data.m_128457_(key);
        ScaleData scale = type.getScaleData(owner);
        if (expected <= 0.0F || Math.abs(scale.getTargetScale() - expected) < 0.0001F) {
            setScale(owner, type, Float.isFinite(original) && original > 0.0F ? original : 1.0F);
        }
        data.m_128473_(key);
    }

    public static void clear(LivingEntity owner) {
        if (owner.m_9236_().f_46443_) return;
        // Forms end with fatigue off, and stats are refreshed once afterwards instead of once per
        // form.
        boolean hadBodyForm = FORMS.stream().anyMatch(f -> f.owner == owner);
        for (Form form : List.copyOf(FORMS)) if (form.owner == owner) {
            FORMS.remove(form);
            end(form, false);
        }
        if (hadBodyForm && owner instanceof Player player) {
            TransformationStats.refresh(player);
        }
        // Charges where this entity is the wolf partner also end, as do disturbances where it is
        // the victim.
        for (Charge charge : List.copyOf(CHARGES)) if (charge.owner == owner || charge.partner == owner) {
            CHARGES.remove(charge);
            end(charge);
        }
        for (Disturbance state : List.copyOf(DISTURBANCES)) if (state.owner == owner || state.victim == owner) {
            DISTURBANCES.remove(state);
            end(state);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Ends all state tied to any living entity that leaves a server level.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity entity) clear(entity);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (!player.m_9236_().f_46443_) recover(player);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Entities that still hold live state are skipped so the running forms and charges are not
        // torn down.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity entity
                && !maintainedChakra(entity)) {
            recover(entity);
        }
    }

    /**
     * Clears any state, then restores each stored scale without the match check and removes the
     * six body and charge markers, so leftovers from an earlier session are undone.
     */
    private static void recover(LivingEntity entity) {
        clear(entity);
        restoreScale(entity, ScaleTypes.BASE, BASE_RETURN, 0.0F);
        restoreScale(entity, ScaleTypes.WIDTH, WIDTH_RETURN, 0.0F);
        restoreScale(entity, ScaleTypes.HEIGHT, HEIGHT_RETURN, 0.0F);
        for (MobEffect effect : List.of(PARTIAL_GROWTH.get(), SUPER_GROWTH.get(),
                BUTTERFLY_CHAKRA.get(), BEAST_POSTURE.get(), ROLLING.get(), FANG_CHARGE.get())) {
            entity.m_21195_(effect);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // The lists are copied and emptied before ending, so nothing is still listed while end()
        // runs.
        List<Form> forms = List.copyOf(FORMS);
        List<Charge> charges = List.copyOf(CHARGES);
        List<Disturbance> disturbances = List.copyOf(DISTURBANCES);
        FORMS.clear(); CHARGES.clear(); DISTURBANCES.clear();
        forms.forEach(form -> end(form, false));
        charges.forEach(ShinobiTacticsCombat::end);
        disturbances.forEach(ShinobiTacticsCombat::end);
    }

    /**
     * Sends the message to a ServerPlayer owner only. It always returns false so callers can
     * return it directly.
     */
    private static boolean fail(LivingEntity owner, String message) {
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(message), true);
        }
        return false;
    }

    private static void particles(ServerLevel level,
            ParticleOptions particle, Vec3 at, int count, double radius) {
        // Particles spread by radius on x and z and 0.7 times radius on y, with speed 0.03.
        level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_,
                count, radius, radius * 0.7, radius, 0.03);
    }
}
