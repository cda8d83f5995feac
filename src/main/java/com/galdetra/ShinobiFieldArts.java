/*
 * Runs a set of field techniques on the server through three registered status effects and
 * tick-driven state. The three effects mark suppression, camouflage and restraint, and cast sends
 * each ShinobiExpansionJutsu to its handler. Lasting work sits in three static lists: bindings,
 * rains and temporary earth covers. The level tick advances and prunes each list per level, and
 * clear and the server-stop handler tear them down. Event handlers link the effects to combat:
 * camouflage hides its wearer from distant mob targeting, melee and damage strip concealment, and
 * restrained entities cannot attack. register must receive the mod event bus so the effects exist
 * before any cast or check runs.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Field techniques beyond direct projectile attacks: chakra suppression,
 * camouflage, field restraint, ground grabs, genjutsu release,
 * burrowing, rain sensing, earth walls and the flash pillar.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiFieldArts {
    /**
     * Deferred register for this module's three effects. Its entries resolve only after register
     * has attached it to a bus, so calling get() on them earlier fails.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "galdetra");

    /**
     * Marker effect with no attribute change; its presence alone is what suppressed() tests, and
     * rainContacts skips any entity that has it.
     */
    public static final RegistryObject<MobEffect> SUPPRESSED = EFFECTS.register("chakra_suppressed",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x758C94) { });
    /**
     * Marker effect read by camouflaged(). The targeting handler and the camouflage cast use it to
     * drop distant mob attention.
     */
    public static final RegistryObject<MobEffect> CAMOUFLAGED = EFFECTS.register("field_camouflage",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xA8C3AE) { });
    /**
     * Harmful effect whose MULTIPLY_TOTAL modifier of -1.0 scales the chosen attribute by (1 + -1)
     * = 0 while active. The tick loop pins position separately, and attack() cancels melee from
     * any entity carrying it.
     */
    public static final RegistryObject<MobEffect> RESTRAINED = EFFECTS.register("field_restraint",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xAAA083) { }
            .m_19472_(Attributes.f_22279_, "55c8a48c-94ba-4f8a-9570-e7710ed77918",
                    -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));

    private ShinobiFieldArts() {
    }

    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
    }

    public static boolean suppressed(LivingEntity entity) {
        return entity != null && entity.m_21023_(SUPPRESSED.get());
    }

    public static boolean camouflaged(LivingEntity entity) {
        return entity != null && entity.m_21023_(CAMOUFLAGED.get());
    }

    public static boolean restrained(LivingEntity entity) {
        return entity != null && entity.m_21023_(RESTRAINED.get());
    }

    /**
     * Counts as an enemy only when WaterReleaseJutsus treats the pair as hostile and
     * TenTailsMadaraEntity does not block ninjutsu between them. This keeps every offensive effect
     * here consistent with those two rules.
     */
    private static boolean enemy(LivingEntity owner, LivingEntity target) {
        return WaterReleaseJutsus.enemy(owner, target)
                && !TenTailsMadaraEntity.blocksNinjutsu(target, owner);
    }

    /**
     * Liveness test used by the tick loop: the entity must be alive, not removed, not a spectator,
     * and still in the level being ticked. An entity that changed dimension therefore ends its
     * bindings, rains and covers on the next tick.
     */
    private static boolean valid(LivingEntity owner, ServerLevel level) {
        return owner.m_6084_() && !owner.m_213877_() && !owner.m_5833_() && owner.m_9236_() == level;
    }

    /**
     * Applies amplifier 0 with ambient, particles and icon all turned off, so these effects stay
     * invisible on the HUD and in the world.
     */
    private static void effect(LivingEntity entity, MobEffect type, int ticks) {
        entity.m_7292_(new MobEffectInstance(type, ticks, 0, false, false, false));
    }

    /**
     * Sends the message to the action bar for players only and always returns false. Callers can
     * write return fail(...) to report a refused cast.
     */
    private static boolean fail(LivingEntity caster, String text) {
        if (caster instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(text), true);
        }
        return false;
    }

    /** Ends any toggle owned by this module when pressed a second time. */
    public static boolean endToggle(LivingEntity caster, ShinobiExpansionJutsu move) {
        if (move == ShinobiExpansionJutsu.CHAKRA_SUPPRESSION && suppressed(caster)) {
            caster.m_21195_(SUPPRESSED.get());
            return true;
        }
        if (move == ShinobiExpansionJutsu.HIDING_WITH_CAMOUFLAGE && camouflaged(caster)) {
            caster.m_21195_(CAMOUFLAGED.get());
            return true;
        }
        return false;
    }

    /** Preparing a technique exposes concealment, but suppression itself does not break itself. */
    public static void revealForJutsu(LivingEntity caster, String id) {
        // Effects are server-authoritative, so nothing happens on the client side.
        if (caster.m_9236_().f_46443_) {
            return;
        }
        // Both suppression ids leave suppression in place so that casting them does not cancel
        // itself; every other id, including "attack", ends it.
        if (!id.equals("chakra_suppression") && !id.equals("chakra_erasure")) {
            caster.m_21195_(SUPPRESSED.get());
        }
        if (!id.equals("hiding_with_camouflage")) {
            caster.m_21195_(CAMOUFLAGED.get());
        }
        // Melee passes "attack" and skips the support module's reveal, but the combat module's
        // beforeJutsu still runs for every id.
        if (!id.equals("attack")) {
            ShinobiTacticsSupport.revealForJutsu(caster, id);
        }
        ShinobiTacticsCombat.beforeJutsu(caster, id);
    }

    public static boolean canSeeCamouflage(LivingEntity viewer, LivingEntity subject) {
        // True for the subject itself, for spectators, and for any viewer with one of the listed
        // eye effects. A null viewer sees nothing, because the null check short-circuits before
        // any effect lookup.
        return viewer == subject || viewer != null && (viewer.m_5833_()
                || viewer.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get())
                || viewer.m_21023_(GaldeTra.RINNEGAN_ACTIVE.get())
                || viewer.m_21023_(GaldeTra.ONE_TOMOE_ACTIVE.get())
                || viewer.m_21023_(GaldeTra.TWO_TOMOE_ACTIVE.get())
                || viewer.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())
                || viewer.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get()));
    }

    /**
     * Returns true when the technique took effect and false when it was refused or the move is not
     * handled here. The aimed target is nulled unless it is an enemy, so bind and the other
     * handlers receive either null or a valid foe.
     */
    public static boolean cast(LivingEntity caster, ShinobiExpansionJutsu move) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Duration is scaled by the caster's mastery of this move under the "chakra" category,
        // starting from the move's base duration.
        int duration = JutsuMastery.duration(caster, "chakra", move.id(), move.duration);
        LivingEntity target = CanonExpansionEvents.aimed(caster, move.range);
        if (target != null && !enemy(caster, target)) {
            target = null;
        }
        switch (move) {
            case CHAKRA_SUPPRESSION -> {
                // Refuses while any maintained chakra form from the three tactic modules is up, or
                // while emittingChakra finds an eye mode or aura effect, since suppression is
                // meant to hide the signature.
                if (ShinobiBattleArts.maintainedChakra(caster) || ShinobiTacticsSupport.maintainedChakra(caster)
                        || ShinobiTacticsCombat.maintainedChakra(caster) || emittingChakra(caster)) {
                    return fail(caster, "End maintained chakra forms and eye modes before suppressing your signature.");
                }
                effect(caster, SUPPRESSED.get(), duration);
                level.m_8767_(ParticleTypes.f_123809_, caster.m_20185_(), caster.m_20186_() + 1.0D,
                        caster.m_20189_(), 10, 0.3D, 0.5D, 0.3D, 0.01D);
            }
            case HIDING_WITH_CAMOUFLAGE -> {
                effect(caster, CAMOUFLAGED.get(), duration);
                // Mobs that are not close and cannot see through camouflage lose track of the caster
                for (Mob mob : level.m_6443_(Mob.class, caster.m_20191_().m_82400_(32.0D),
                        e -> e.m_5448_() == caster)) {
                    // Squared distance above 9 means more than 3 blocks away. Mobs within 3 blocks
                    // keep their target, as do those with an eye effect that canSeeCamouflage
                    // accepts.
                    if (mob.m_20280_(caster) > 9.0D && !canSeeCamouflage(mob, caster)) {
                        // Clearing the target alone would leave the current path running, so
                        // navigation is stopped too.
                        mob.m_6710_(null);
                        mob.m_21573_().m_26573_();
                    }
                }
                level.m_8767_(ParticleTypes.f_123796_, caster.m_20185_(), caster.m_20186_() + 1.0D,
                        caster.m_20189_(), 18, 0.4D, 0.6D, 0.4D, 0.01D);
            }
            case TEMPORARY_PARALYSIS -> bind(caster, target, duration, false);
            case DOUBLE_SUICIDE_DECAPITATION -> {
                Vec3 point = JutsuAim.feetOrPoint(caster, target, move.range);
                // Checks up to four blocks below the aim point for any solid block, not just
                // natural ground. The technique fails without spending a bind when the ground is
                // missing there.
                if (floor(level, point, 3, false) == null) {
                    return fail(caster, "The ground grab needs solid ground near your aim.");
                }
                bind(caster, target, duration, true);
            }
            case GENJUTSU_RELEASE -> {
                // Picks the nearest non-enemy under the crosshair and falls back to the caster, so
                // the release always has a patient and never works on null.
                LivingEntity patient = allyUnderCrosshair(caster, move.range);
                YinReleaseJutsus.releaseGenjutsu(patient);
                // Each of the two effects is removed only when MangekyoAfflictions.hasActiveEffect
                // reports false for it, so effects that check claims are kept.
                if (!MangekyoAfflictions.hasActiveEffect(patient, MobEffects.f_19610_)) {
                    patient.m_21195_(MobEffects.f_19610_);
                }
                if (!MangekyoAfflictions.hasActiveEffect(patient, MobEffects.f_19604_)) {
                    patient.m_21195_(MobEffects.f_19604_);
                }
                JutsuVisuals.send(caster, JutsuVisuals.Shape.YIN_ECHO,
                        patient.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), patient.m_146892_(),
                        0x83E9F5, 1.5D, 12);
            }
            case HIDING_LIKE_A_MOLE -> {
                return burrow(caster, move.range);
            }
            case EARTH_SHORE_RETURN -> {
                return shore(caster, duration);
            }
            case EARTH_STYLE_RAMPART -> {
                return rampart(caster, duration);
            }
            case RAIN_TIGER -> {
                // Checks open sky from the block above the caster's feet; a roof anywhere overhead
                // refuses the technique.
                if (!level.m_45527_(caster.m_20183_().m_7494_())) {
                    return fail(caster, "Chakra-infused rain needs an open sky.");
                }
                // One rain per owner: recasting replaces the old one instead of stacking.
                RAINS.removeIf(existing -> existing.owner == caster);
                Rain rain = new Rain(caster, duration);
                RAINS.add(rain);
                // Seeds the contact set with enemies already inside, so the first ten-tick check
                // reports only newcomers and not everyone present at cast time.
                for (LivingEntity contact : rainContacts(rain)) {
                    rain.contacts.add(contact.m_20148_());
                }
                JutsuVisuals.send(caster, JutsuVisuals.Shape.WATER_RING, caster.m_20182_(),
                        caster.m_20182_(), 0x80B9DD, 5.0D, 15);
            }
            case FLASH_PILLAR -> {
                Vec3 point = JutsuAim.point(caster, move.range);
                JutsuVisuals.send(caster, JutsuVisuals.Shape.LIGHTNING, point,
                        point.m_82520_(0.0D, 4.0D, 0.0D), 0xFCFFE7, 2.0D, 15);
                level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_ + 1.0D,
                        point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                // Blinds enemies within 7 blocks that face the flash and have a clear line to it
                for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                        new AABB(point, point).m_82400_(7.0D),
                        e -> enemy(caster, e))) {
                    // toward runs from the victim's eyes to the flash. Its squared length must be
                    // at most 49 (7 blocks) to trim the box corners down to a sphere.
                    Vec3 toward = point.m_82546_(victim.m_146892_());
                    // A victim within 1 block is blinded whatever its facing. Otherwise the dot
                    // product of its look vector with the unit direction must exceed 0.35, which
                    // is about 69.5 degrees off the line of sight.
                    if (toward.m_82556_() <= 49.0D && (toward.m_82556_() < 1.0D
                            || victim.m_20154_().m_82526_(toward.m_82541_()) > 0.35D)
                            && clear(caster, point, victim.m_146892_())) {
                        effect(victim, MobEffects.f_19610_, duration);
                    }
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds living non-enemies the caster can see whose box, grown by 0.2, is crossed by the
     * segment from the caster's eyes to the aim point. The search box around that segment is grown
     * by 0.3 so such boxes fall inside it. It keeps the nearest by squared distance and returns
     * the caster when none qualify.
     */
    private static LivingEntity allyUnderCrosshair(LivingEntity caster, double range) {
        Vec3 from = caster.m_146892_();
        Vec3 to = JutsuAim.point(caster, range);
        return caster.m_9236_().m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(0.3D),
                e -> e != caster && e.m_6084_() && !WaterReleaseJutsus.enemy(caster, e)
                        && caster.m_142582_(e) && e.m_20191_().m_82400_(0.2D).m_82371_(from, to).isPresent())
                .stream()
                .min(Comparator.comparingDouble(caster::m_20280_))
                .orElse(caster);
    }

    /**
     * Any of these effects counts as visible chakra for the suppression check, so the list must
     * grow whenever a new toggled aura or eye mode is added.
     */
    private static boolean emittingChakra(LivingEntity caster) {
        return caster.m_21023_(GaldeTra.CHAKRA_MODE_EFFECT.get())
                || caster.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get())
                || caster.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())
                || caster.m_21023_(GaldeTra.TWIN_LION_FISTS_ACTIVE.get())
                || caster.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get())
                || caster.m_21023_(GaldeTra.RINNEGAN_ACTIVE.get())
                || caster.m_21023_(GaldeTra.ONE_TOMOE_ACTIVE.get())
                || caster.m_21023_(GaldeTra.TWO_TOMOE_ACTIVE.get())
                || caster.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())
                || caster.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())
                || caster.m_21023_(GaldeTra.CREATION_REBIRTH_ACTIVE.get());
    }

    /**
     * True only when the ray between the two points hits no block collider; fluids are ignored,
     * and the caster is the context entity.
     */
    private static boolean clear(LivingEntity caster, Vec3 from, Vec3 to) {
        return caster.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_()
                == HitResult.Type.MISS;
    }

    /** Finds the first sturdy block below the point, optionally only natural ground through air. */
    private static BlockPos floor(ServerLevel level, Vec3 at, int depth, boolean natural) {
        // Scans from one block below the start down to depth+1 blocks below. With depth 3 and a
        // start at y=64 it checks y=63, 62, 61 and 60.
        BlockPos start = BlockPos.m_274446_(at);
        for (int dy = 1; dy <= depth + 1; dy++) {
            BlockPos pos = start.m_6625_(dy);
            // An unloaded block or one outside the world border ends the search at once with null,
            // so ground is never read from unloaded chunks.
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
                return null;
            }
            BlockState state = level.m_8055_(pos);
            // In general mode any solid block is accepted and non-solid blocks are passed over. In
            // natural mode the block must also match naturalGround.
            if (state.m_280296_() && (!natural || naturalGround(state))) {
                return pos;
            }
            // In natural mode only air may be passed through: the first non-air block that is not
            // qualifying ground stops the scan. Ground under a slab or a carpet therefore does not
            // count.
            if (!state.m_60795_() && natural) {
                return null;
            }
        }
        return null;
    }

    /**
     * Ground that burrowing accepts: three block tags plus two specific blocks.
     */
    private static boolean naturalGround(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13061_) || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50129_);
    }

    private static boolean burrow(LivingEntity caster, double range) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // Refuses while riding or while the second flag is set; the tunnel scan assumes a
        // grounded, unmounted caster.
        if (caster.m_20159_() || caster.m_21255_()) {
            return fail(caster, "Land and dismount before burrowing.");
        }
        // Depth 1 checks the two blocks below the feet, and only air may separate the caster from
        // natural ground.
        if (floor(level, caster.m_20182_(), 1, true) == null) {
            return fail(caster, "Burrowing needs natural soil, sand or stone beneath you.");
        }
        // Flattens the look vector to the horizontal plane. When looking straight up or down the
        // result is near zero, so it falls back to a unit vector built from yaw alone.
        Vec3 direction = caster.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (direction.m_82556_() < 0.01D) {
            direction = Vec3.m_82498_(0.0F, caster.m_146908_());
        }
        Vec3 destination = null;
        // Walks one block at a time up to the whole-block part of range; a range of 6.5 gives
        // steps 1 to 6.
        for (int step = 1; step <= (int) range; step++) {
            Vec3 candidate = caster.m_20182_().m_82549_(direction.m_82490_(step));
            // Starts the natural-ground scan one block above each step point, so ground found at
            // the caster's own level or up to three blocks lower is accepted.
            BlockPos ground = floor(level, candidate.m_82520_(0.0D, 1.0D, 0.0D), 3, true);
            // The top of the ground block (its y + 1) must stay within 2 blocks of the caster's
            // feet. Ground at y=60 for a caster at y=64 gives a gap of 3, which ends the tunnel.
            if (ground == null || Math.abs(ground.m_123342_() + 1 - caster.m_20186_()) > 2.0D) {
                break;
            }
            Vec3 surface = Vec3.m_82539_(ground.m_7494_());
            // The tunnel stops at the first column that fails either check: fluid above the
            // ground, or the check on the ground block's state.
            if (!level.m_6425_(ground.m_7494_()).m_76178_()
                    || level.m_8055_(ground).m_155947_()) {
                break;
            }
            AABB landing = caster.m_20191_().m_82383_(surface.m_82546_(caster.m_20182_()));
            // A column whose landing box is blocked does not end the scan; the scan keeps going,
            // and the farthest clear column before a stop becomes the exit.
            if (level.m_6857_().m_61935_(landing)
                    && level.m_45756_(caster, landing)) {
                destination = surface;
            }
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                    level.m_8055_(ground)), surface.f_82479_, surface.f_82480_, surface.f_82481_,
                    5, 0.2D, 0.1D, 0.2D, 0.02D);
        }
        // Squared distance under 4 means an exit closer than 2 blocks, which is refused the same
        // as no exit.
        if (destination == null || destination.m_82557_(caster.m_20182_()) < 4.0D) {
            return fail(caster, "There is no safe emergence point along that ground.");
        }
        Vec3 from = caster.m_20182_();
        caster.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // Velocity and fall distance are reset after the teleport, so prior momentum or a fall in
        // progress cannot hurt the caster at the exit.
        caster.m_20256_(Vec3.f_82478_);
        caster.f_19789_ = 0.0F;
        JutsuVisuals.send(caster, JutsuVisuals.Shape.EARTH_BOULDER, from, destination,
                0x9B8060, 0.45D, 12);
        return true;
    }

    /**
     * With no target the bind only plays a miss visual, at 12 blocks for the earth variant and 8
     * for the other. Nothing else changes.
     */
    private static void bind(LivingEntity caster, LivingEntity target, int duration, boolean earth) {
        if (target == null) {
            JutsuAim.miss(caster, JutsuAim.point(caster, earth ? 12.0D : 8.0D),
                    earth ? 0xA48A63 : 0xB9B3E8);
            return;
        }
        // Each target has at most one binding: a new bind replaces any earlier one, whoever cast
        // it.
        BINDS.removeIf(binding -> binding.bind.target == target);
        // Removing before re-adding ensures the new duration replaces the old one instead of being
        // merged with a longer remaining effect.
        target.m_21195_(RESTRAINED.get());
        effect(target, RESTRAINED.get(), duration);
        // The anchor and the current health are captured here. The tick loop ends the bind when
        // the target is pushed more than 4 blocks from the anchor or drops below this health.
        BINDS.add(new Binding(new Bind(caster, target, (ServerLevel) caster.m_9236_(),
                target.m_20182_(), earth, duration, target.m_21223_())));
    }

    private static boolean shore(LivingEntity caster, int duration) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // Depth 2 checks up to three blocks below the caster for any solid block.
        if (floor(level, caster.m_20182_(), 2, false) == null) {
            return fail(caster, "Raise the earth slab from solid ground.");
        }
        // Plans a wall 5 blocks wide and 3 high (15 positions), centred 3 blocks ahead along the
        // caster's horizontal facing and spread along the clockwise side direction.
        Direction facing = caster.m_6350_();
        Direction right = facing.m_122427_();
        BlockPos base = caster.m_20183_().m_5484_(facing, 3);
        ArrayList<BlockPos> plan = new ArrayList<>();
        for (int side = -2; side <= 2; side++) {
            for (int y = 0; y < 3; y++) {
                plan.add(base.m_5484_(right, side).m_6630_(y));
            }
        }
        // Every position is checked before anything is placed, so a refusal leaves the world
        // untouched.
        if (plan.stream().anyMatch(pos -> !TemporaryJutsuBlocks.canPlace(level, pos))) {
            return fail(caster, "The earth slab needs a clear space in front of you.");
        }
        return buildCover(caster, plan, duration);
    }

    private static boolean rampart(LivingEntity caster, int duration) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        if (floor(level, caster.m_20182_(), 1, false) == null) {
            return fail(caster, "The rampart needs solid ground beneath you.");
        }
        // Plans a 3 by 3 column 4 blocks tall centred on the caster: 36 positions, including the
        // caster's own block column.
        BlockPos base = caster.m_20183_();
        ArrayList<BlockPos> plan = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 0; y < 4; y++) {
                    BlockPos pos = base.m_7918_(x, y, z);
                    if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                            || level.m_151570_(pos)
                            || !level.m_8055_(pos).m_60795_()
                            || !level.m_6443_(LivingEntity.class, new AABB(pos), e -> e != caster)
                            .isEmpty()) {
                        return fail(caster, "The rampart needs clear space above and around you.");
                    }
                    plan.add(pos);
                }
            }
        }
        // The caster stands on the bottom centre of the block just above the 4-block column. This
        // spot must be inside the border and free of collisions before anything moves.
        Vec3 top = Vec3.m_82539_(base.m_6630_(4));
        AABB landing = caster.m_20191_().m_82383_(top.m_82546_(caster.m_20182_()));
        if (!level.m_6857_().m_61935_(landing)
                || !level.m_45756_(caster, landing)) {
            return false;
        }
        Vec3 previous = caster.m_20182_();
        // The teleport happens before building so the caster no longer occupies its own column. If
        // building fails the caster is put back, and the earlier per-block checks mean no blocks
        // are left behind.
        caster.m_6021_(top.f_82479_, top.f_82480_, top.f_82481_);
        if (!buildCover(caster, plan, duration)) {
            caster.m_6021_(previous.f_82479_, previous.f_82480_, previous.f_82481_);
            return false;
        }
        caster.m_20256_(Vec3.f_82478_);
        caster.f_19789_ = 0.0F;
        // Grants an extra effect that outlasts the structure by 60 ticks.
        effect(caster, MobEffects.f_19591_, duration + 60);
        return true;
    }

    /**
     * Places the same block state at each planned spot through TemporaryJutsuBlocks for the given
     * duration. On the first failed placement it restores the blocks already placed and returns
     * false, so a cover is registered only when it is complete.
     */
    private static boolean buildCover(LivingEntity caster, List<BlockPos> plan, int duration) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        ArrayList<BlockPos> placed = new ArrayList<>();
        for (BlockPos pos : plan) {
            if (!TemporaryJutsuBlocks.place(level, pos, Blocks.f_50493_.m_49966_(), duration)) {
                placed.forEach(previous -> TemporaryJutsuBlocks.restore(level, previous,
                        Blocks.f_50493_.m_49966_()));
                return false;
            }
            // Stores immutable copies so the saved positions cannot change later if a caller's
            // BlockPos was mutable.
            placed.add(pos.m_7949_());
        }
        COVERS.add(new Cover(caster, placed, duration));
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12447_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    /**
     * Checks a 48 by 16 by 48 box around the rain's fixed centre, then a 24-block sphere. It
     * excludes armor stands, non-enemies and suppressed entities, and only counts entities with
     * open sky above, since only those are under the rain.
     */
    private static List<LivingEntity> rainContacts(Rain rain) {
        return rain.level.m_6443_(LivingEntity.class,
                new AABB(rain.center, rain.center).m_82377_(24.0D, 8.0D, 24.0D),
                e -> !(e instanceof ArmorStand)
                        && enemy(rain.owner, e) && !suppressed(e)
                        && e.m_20238_(rain.center) <= 24.0D * 24.0D
                        && rain.level.m_45527_(e.m_20183_().m_7494_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per server level at the end of each tick. Each list entry carries its own
        // level, so one entry is advanced only by its level's tick.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            tickEffects(level);
        }
    }

    /**
     * Entries in other levels are returned as kept without being aged. Ages count server ticks of
     * the entry's own level.
     */
    public static void tickEffects(ServerLevel level) {
        BINDS.removeIf(binding -> {
            Bind bind = binding.bind;
            if (bind.level != level) {
                return false;
            }
            // The age is incremented inside the predicate, so the check on tick N compares N with
            // the duration. Any lost health, a displacement over 4 blocks (squared 16) or a change
            // of allegiance also ends the bind.
            if (++binding.age > bind.duration || !valid(bind.owner, level)
                    || !valid(bind.target, level) || !enemy(bind.owner, bind.target)
                    || bind.target.m_21223_() < bind.health
                    || bind.target.m_20182_().m_82557_(bind.anchor) > 16.0D) {
                bind.target.m_21195_(RESTRAINED.get());
                return true;
            }
            // Pin the target to its anchor horizontally while still letting it fall
            Vec3 movement = bind.target.m_20184_();
            // Horizontal velocity is zeroed and vertical velocity is capped at 0, so a bound
            // target can fall but cannot jump or be knocked sideways.
            bind.target.m_20334_(0.0D, Math.min(0.0D, movement.f_82480_), 0.0D);
            // Snaps the target back to the anchor's x and z once it drifts more than 0.1 block
            // horizontally (squared 0.01), keeping its current height.
            if (bind.target.m_20182_().m_82546_(bind.anchor).m_82542_(1.0D, 0.0D, 1.0D)
                    .m_82556_() > 0.01D) {
                bind.target.m_6021_(bind.anchor.f_82479_, bind.target.m_20186_(), bind.anchor.f_82481_);
            }
            bind.target.f_19864_ = true;
            // Sends the chain or ring visual every fifth tick, at ages 1, 6, 11 and so on, lasting
            // 6 ticks each so the effect appears continuous.
            if (binding.age % 5 == 1) {
                JutsuVisuals.send(bind.owner, bind.earth ? JutsuVisuals.Shape.RING
                                : JutsuVisuals.Shape.YIN_CHAINS, bind.target.m_20182_()
                                .m_82520_(0.0D, bind.earth ? 0.3D : 0.8D, 0.0D),
                        bind.target.m_146892_(), bind.earth ? 0xA48A63 : 0xBBB0D7,
                        bind.earth ? 1.0D : 0.7D, 6);
            }
            return false;
        });
        RAINS.removeIf(rain -> {
            if (rain.level != level) {
                return false;
            }
            // The rain also ends if its owner strays more than 48 blocks from the cast point.
            if (++rain.age > rain.duration || !valid(rain.owner, level)
                    || rain.owner.m_20182_().m_82557_(rain.center) > 48.0D * 48.0D) {
                return true;
            }
            // Particles and intrusion checks run only on ticks where the age is a multiple of 10.
            if (rain.age % 10 != 0) {
                return false;
            }
            level.m_8767_(ParticleTypes.f_123804_, rain.center.f_82479_,
                    rain.center.f_82480_ + 5.0D, rain.center.f_82481_, 100, 14.0D, 2.0D,
                    14.0D, 0.01D);
            // Warn the owner when an enemy not seen on the previous check enters the rain
            boolean intrusion = false;
            HashSet<UUID> currentContacts = new HashSet<>();
            for (LivingEntity contact : rainContacts(rain)) {
                currentContacts.add(contact.m_20148_());
                if (!rain.contacts.contains(contact.m_20148_())) {
                    intrusion = true;
                }
            }
            // The previous set is replaced by the current one, so an enemy that leaves and later
            // returns raises the warning again.
            rain.contacts.clear();
            rain.contacts.addAll(currentContacts);
            if (intrusion && rain.owner instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237113_("An unfamiliar chakra signature disturbs your rain."), true);
                player.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 0.7F, 0.8F);
            }
            return false;
        });
        COVERS.removeIf(cover -> {
            if (cover.level != level) {
                return false;
            }
            // A cover is restored either when it expires or as soon as its owner is no longer
            // valid in this level.
            if (++cover.age > cover.duration || !valid(cover.owner, level)) {
                cover.restore();
                return true;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewTarget();
        LivingEntity mob = event.getEntity();
        // Any mob that tries to target a camouflaged entity more than 3 blocks away has the new
        // target cleared, unless canSeeCamouflage accepts that mob.
        if (target != null && camouflaged(target) && !canSeeCamouflage(mob, target)
                && mob.m_20280_(target) > 9.0D) {
            event.setNewTarget(null);
        }
    }

    /**
     * Runs at highest priority so a restrained attacker's hit is cancelled before other handlers
     * act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (restrained(event.getEntity())) {
            event.setCanceled(true);
        } else {
            // A melee swing by an unrestrained entity removes its own suppression and camouflage.
            revealForJutsu(event.getEntity(), "attack");
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Zero or negative damage is ignored, so blocked or cancelled-out hits leave concealment
        // intact.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
            revealForJutsu(attacker, "attack");
        }
        // Any damaged entity loses camouflage, whatever the source.
        event.getEntity().m_21195_(CAMOUFLAGED.get());
    }

    /**
     * Drops the entity's own concealment, releases bindings where it is owner or target, and ends
     * its rains. It also restores its covers' blocks so that no temporary blocks outlive the
     * caster.
     */
    public static void clear(LivingEntity caster) {
        if (caster.m_9236_().f_46443_) {
            return;
        }
        caster.m_21195_(SUPPRESSED.get());
        caster.m_21195_(CAMOUFLAGED.get());
        BINDS.removeIf(binding -> {
            if (binding.bind.owner != caster && binding.bind.target != caster) {
                return false;
            }
            binding.bind.target.m_21195_(RESTRAINED.get());
            return true;
        });
        RAINS.removeIf(rain -> rain.owner == caster);
        COVERS.removeIf(cover -> {
            if (cover.owner != caster) {
                return false;
            }
            cover.restore();
            return true;
        });
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Server-side level departure only; this covers death, unloading and dimension travel.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity entity) {
            clear(entity);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // The lists are static and would otherwise carry stale entities into the next server run,
        // so restraint effects are removed and blocks restored before the lists are emptied.
        BINDS.forEach(binding -> binding.bind.target.m_21195_(RESTRAINED.get()));
        COVERS.forEach(Cover::restore);
        BINDS.clear();
        RAINS.clear();
        COVERS.clear();
    }

    /**
     * Fixed parameters of one restraint: anchor is the target's position at cast, and health is
     * the threshold below which the bind breaks.
     */
    private record Bind(LivingEntity owner, LivingEntity target, ServerLevel level,
                        Vec3 anchor, boolean earth, int duration, float health) {
    }

    /**
     * Mutable wrapper holding the age counter, since the record's fields cannot change.
     */
    private static final class Binding {
        final Bind bind;
        int age;

        Binding(Bind bind) {
            this.bind = bind;
        }
    }

    /**
     * State of one rain: the centre and level are fixed at cast, and contacts holds the enemy
     * UUIDs seen on the last check.
     */
    private static final class Rain {
        final LivingEntity owner;
        final ServerLevel level;
        final Vec3 center;
        final int duration;
        final Set<UUID> contacts = new HashSet<>();
        int age;

        Rain(LivingEntity owner, int duration) {
            this.owner = owner;
            this.level = (ServerLevel) owner.m_9236_();
            this.center = owner.m_20182_();
            this.duration = duration;
        }
    }

    /**
     * Temporary blocks placed by one cast. Only restore() removes them, so every path that drops a
     * Cover must call it first.
     */
    private static final class Cover {
        final LivingEntity owner;
        final ServerLevel level;
        final List<BlockPos> blocks;
        final int duration;
        int age;

        Cover(LivingEntity owner, List<BlockPos> blocks, int duration) {
            this.owner = owner;
            this.level = (ServerLevel) owner.m_9236_();
            this.blocks = blocks;
            this.duration = duration;
        }

        /**
         * Restores each stored position through TemporaryJutsuBlocks, passing the same block state
         * that was placed.
         */
        void restore() {
            blocks.forEach(pos -> TemporaryJutsuBlocks.restore(level, pos, Blocks.f_50493_.m_49966_()));
        }
    }

    /**
     * Shared by every level and by the events. Every access shown here happens from server-side
     * code paths.
     */
    private static final List<Binding> BINDS = new ArrayList<>();
    private static final List<Rain> RAINS = new ArrayList<>();
    private static final List<Cover> COVERS = new ArrayList<>();
}
