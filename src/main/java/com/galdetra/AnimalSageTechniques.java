/*
 * Runs sage-mode techniques by id and keeps per-player timed state for the few that outlast their
 * cast. cast sends each id to one handler: seven run directly, and the rest run inside a
 * FullCounter source scope that closes when the handler returns. Instant techniques act at once
 * and report refusals through fail, which returns false. The afterimage, pack guard, water rescue
 * and falling toad store records in weak maps keyed by player; tick advances or ends them on each
 * call, and clear drops them all.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

final class AnimalSageTechniques {
    private AnimalSageTechniques() {}

    /**
     * Looked up on burst so a White Rage orb in flight does nothing if its caster no longer has
     * this ability unlocked.
     */
    private static final AbilityReference WHITE_RAGE = new AbilityReference(NormalChakra.POWER, "sage_white_rage");
    /**
     * Used by expireEcho to put the afterimage ability on cooldown once an unused echo lapses.
     */
    private static final AbilityReference AFTERIMAGE = new AbilityReference(NormalChakra.POWER, "sage_ender_afterimage");
    private static final int TOAD_GREEN = 0xB0CC73;
    private static final int SERPENT_VIOLET = 0xAD88D0;

    /**
     * One pending return point: the level it was made in, where the player stood before blinking,
     * and the level time after which it no longer counts.
     */
    private record Echo(ResourceKey<Level> dimension, Vec3 origin, long expires) {}
    /**
     * A weak map, so an entry does not keep a player object reachable once nothing else refers to
     * it.
     */
    private static final Map<ServerPlayer, Echo> ECHOES = new WeakHashMap<>();

    /**
     * Returns whether the technique went off. A refusal returns false and has usually already
     * shown the player a reason through fail.
     */
    static boolean cast(ServerPlayer player, String id) {
        // These techniques run outside the full-counter source scope.
        switch (id) {
            // Ids in this first switch return straight away, so they never open a FullCounter
            // scope. Any other id falls through to the scoped switch.
            case "sage_snake_shedding" -> { return shedSkin(player, id); }
            case "sage_serpent_sensing" -> { return serpentSensing(player, id); }
            case "sage_rescue_current" -> { return rescueCurrent(player, id); }
            case "sage_rescue_dash" -> { return rescueDash(player); }
            case "sage_ender_afterimage" -> { return enderAfterimage(player); }
            case "sage_blast_jump" -> { return blastJump(player); }
            case "sage_pack_guard" -> { return packGuard(player, id); }
            default -> { }
        }
        // try-with-resources closes the scope when the handler returns or throws. An id that
        // neither switch knows returns false without doing anything.
        try (FullCounter.Scope scope = FullCounter.source(player)) {
            return switch (id) {
                case "sage_frog_kumite" -> frogKumite(player, id);
                case "sage_sweeping_palm" -> sweepingPalm(player, id);
                case "sage_spike_line" -> spikeLine(player, id);
                case "sage_frog_song" -> frogSong(player, id);
                case "sage_boiling_oil" -> boilingOil(player, id);
                case "sage_tongue_snare" -> tongueSnare(player, id);
                case "sage_food_cart_destroyer" -> summonFallingToad(player, id);
                case "sage_white_rage" -> whiteRage(player);
                case "sage_inorganic_reanimation" -> inorganicReanimation(player, id);
                case "sage_ender_step" -> enderStep(player);
                case "sage_fuse_burst" -> fuseBurst(player, id);
                case "sage_pack_howl" -> packHowl(player, id);
                default -> false;
            };
        }
    }

    /**
     * Armor stands are never enemies, even when WaterReleaseJutsus.enemy accepts them. A target
     * that TenTailsMadaraEntity says blocks this source's ninjutsu is also excluded.
     */
    private static boolean enemy(LivingEntity source, LivingEntity target) {
        return !(target instanceof ArmorStand) && WaterReleaseJutsus.enemy(source, target)
                && !TenTailsMadaraEntity.blocksNinjutsu(target, source);
    }

    /**
     * Blinks up to 16 blocks along the look ray, using block collision only and ignoring fluids.
     * It refuses when the landing volume is not loaded or DimensionTravel rejects it.
     */
    private static boolean enderStep(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 raw = eye.m_82549_(look.m_82490_(16.0D));
        BlockHitResult block = level.m_45547_(new ClipContext(eye, raw, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The clip point shifted down by m_20192_. This covers a miss, where the ray ends in open
        // air 16 blocks out.
        Vec3 destination = block.m_82450_().m_82492_(0.0D, player.m_20192_(), 0.0D);
        if (block.m_6662_() == HitResult.Type.BLOCK) {
            // For a top face the player stands on the hit point. For a bottom face the player
            // hangs just below it, lowered by m_20206_ plus 0.001. For a side face the player is
            // pushed off along the face normal by half of m_20205_ plus 0.001, so the body box
            // does not overlap the wall.
            destination = switch (block.m_82434_()) {
                case UP -> block.m_82450_();
                case DOWN -> block.m_82450_().m_82492_(0.0D, player.m_20206_() + 0.001D, 0.0D);
                default -> destination.m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_())
                        .m_82490_(player.m_20205_() / 2.0F + 0.001D));
            };
        }
        Vec3 move = destination.m_82546_(player.m_20182_());
        AABB bounds = player.m_20191_().m_82383_(move);
        // The dot product rejects blinks that make little headway along the look direction, such
        // as aiming at a wall right in front. The two BlockPos corners check that every chunk
        // under the moved body box is loaded.
        if (player.m_20159_() || block.m_82436_() || move.m_82526_(look) < 0.25D
                || !level.m_46832_(BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))
                || !DimensionTravel.safe(level, player, destination, false)) {
            return fail(player, "There is no clear space to blink there.");
        }
        IzunaMangekyoEvents.blinkTo(player, destination, player.m_146908_(), player.m_146909_(), 0xBB59FF);
        return true;
    }

    private static boolean fuseBurst(ServerPlayer player, String id) {
        // The burst is centred on the middle of the player's box, not on the feet. Only targets
        // that pass enemy are handed to the burst filter.
        Vec3 center = player.m_20191_().m_82399_();
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11837_,
                SoundSource.PLAYERS, 1.0F, 1.35F);
        BakutonEffects.burst(player, center, 5.0D, 16.0F, id, target -> enemy(player, target));
        return true;
    }

    /**
     * Requires a stored echo in the player's current level whose expiry is still in the future. An
     * echo left behind in another level reads as absent.
     */
    static boolean hasAfterimage(ServerPlayer player) {
        Echo echo = ECHOES.get(player);
        return echo != null && echo.dimension().equals(player.m_9236_().m_46472_())
                && player.m_9236_().m_46467_() < echo.expires();
    }

    /**
     * The first cast blinks forward and leaves an echo at the starting spot. A second cast before
     * the echo expires blinks back to that spot.
     */
    private static boolean enderAfterimage(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (hasAfterimage(player)) {
            Vec3 returnTo = ECHOES.get(player).origin();
            if (player.m_20159_() || !level.m_46805_(BlockPos.m_274446_(returnTo))
                    || !DimensionTravel.safe(level, player, returnTo, false)) {
                return fail(player, "Your afterimage is blocked.");
            }
            // The echo is removed directly rather than through expireEcho. tick then finds nothing
            // to expire, so the 160 cooldown only follows an echo that lapses unused or is
            // cleared.
            ECHOES.remove(player);
            IzunaMangekyoEvents.blinkTo(player, returnTo, player.m_146908_(), player.m_146909_(), 0xBB59FF);
            return true;
        }

        // The start point is captured and checked before enderStep moves the player, because it is
        // the spot a later cast returns to.
        Vec3 origin = player.m_20182_();
        if (!DimensionTravel.safe(level, player, origin, false)) {
            return fail(player, "Find a clear space for your afterimage.");
        }
        // The echo is anchored only after the blink succeeds.
        if (!enderStep(player)) return false;
        // The echo is valid for 60 units of level time. tick redraws it every fifth unit until
        // then.
        ECHOES.put(player, new Echo(level.m_46472_(), origin, level.m_46467_() + 60L));
        showEcho(player, origin);
        return true;
    }

    private static void showEcho(ServerPlayer player, Vec3 origin) {
        // The marker sits at half of m_20206_ above the stored feet position, at body centre.
        Vec3 eye = origin.m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D);
        JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_ECHO, eye, eye, 0xBB59FF,
                1.0D, 6, player.m_19879_());
    }

    private static void expireEcho(ServerPlayer player) {
        // Does nothing when no echo is stored, so clearing a player with no echo starts no
        // cooldown.
        if (ECHOES.remove(player) == null) return;
        AbilityInstance mode = AFTERIMAGE.getEntry(player);
        if (mode != null) mode.startCooldown(player, 160);
    }

    /**
     * Launches the player off a spot of ground within 5.5 blocks along the look ray. Aiming
     * straight ahead at distant ground fails the nearness test.
     */
    private static boolean blastJump(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        BlockHitResult floor = player.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(player.m_20154_().m_82490_(5.5D)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 point = floor.m_82450_();
        Vec3 feet = player.m_20182_().m_82546_(point);
        // feet is the player's position minus the hit point. Its height must lie between -0.2 and
        // 3.0, and m_165925_ must be at most 4, which keeps the blast spot within 2 blocks
        // horizontally.
        if (player.m_20159_() || floor.m_6662_() != HitResult.Type.BLOCK || floor.m_82434_() != Direction.UP
                || feet.f_82480_ < -0.2D || feet.f_82480_ > 3.0D || feet.m_165925_() > 4.0D) {
            return fail(player, "Aim at the ground near your feet to blast jump.");
        }
        // Built from yaw alone with zero pitch, so the push stays level even while the player aims
        // down.
        Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
        BakutonEffects.flash(player, point, 1.8D);
        player.m_183634_();
        // Sets 0.85 of level forward motion plus 1.1 upward.
        ExpandedJutsuEvents.motion(player, forward.m_82490_(0.85D).m_82520_(0.0D, 1.1D, 0.0D));
        return true;
    }

    /**
     * Marks an aimed opponent within 20 blocks and sends the caster's nearby tamed wolves after
     * it. Any running pack guard is ended first, so the wolves lose their escort goals.
     */
    private static boolean packHowl(ServerPlayer player, String id) {
        LivingEntity target = CanonExpansionEvents.aimed(player, 20.0D);
        if (target == null || !enemy(player, target) || YachihokoJutsus.ally(player, target)) {
            return fail(player, "Aim at an opponent within twenty blocks to mark it for your pack.");
        }
        endGuard(player);
        int chakra = JutsuMastery.duration(player, "chakra", id, 120);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, chakra, 0, false, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, chakra, 0, false, false, true));
        // The 16-block box is trimmed to a sphere by the 256 check (16 squared). A wolf joins only
        // if it is alive, owned by the caster, passes the m_21827_ test, and reports it can and
        // wants to attack the target for this owner.
        for (Wolf wolf : player.m_9236_().m_6443_(Wolf.class, player.m_20191_().m_82400_(16.0D),
                candidate -> candidate.m_6084_() && player.m_20148_().equals(candidate.m_21805_())
                        && !candidate.m_21827_() && player.m_20280_(candidate) <= 256.0D
                        && candidate.m_6779_(target) && candidate.m_7757_(target, player))) {
            wolf.m_6710_(target);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12620_, SoundSource.PLAYERS, 1.5F, 0.9F);
        JutsuVisuals.send(player, JutsuVisuals.Shape.YIN_ECHO, player.m_146892_(), player.m_146892_(),
                0xD6E4EC, 2.0D, 14);
        return true;
    }

    /**
     * Assigns every eligible wolf within 16 blocks to escort an aimed ally. Each wolf also fights
     * whatever directPack picks as the ally's threat, until the guard expires.
     */
    private static boolean packGuard(ServerPlayer player, String id) {
        LivingEntity ally = YinYangReleaseJutsus.patient(player, 16.0D);
        // A result equal to the caster is taken as no ally having been found.
        if (ally == player || GreenPerfectCube.separates(player, ally)) {
            return fail(player, "Aim at an ally within sixteen blocks for your pack to guard.");
        }
        // The ally itself is excluded, so a targeted wolf never escorts itself.
        List<Wolf> wolves = player.m_9236_().m_6443_(Wolf.class, player.m_20191_().m_82400_(16.0D),
                wolf -> wolf != ally && canGuard(player, wolf) && player.m_20280_(wolf) <= 256.0D);
        if (wolves.isEmpty()) return fail(player, "Call a standing tamed wolf to your side first.");
        // Ends any earlier guard so its escort goals are removed before new ones are added.
        // Without this a wolf could hold two escort goals.
        endGuard(player);
        List<Escort> escorts = wolves.stream().map(wolf -> new Escort(wolf, ally)).toList();
        // Priority 4 in each wolf's goal selector. endGuard removes these same Escort instances,
        // which is why they are kept in the Guard record.
        escorts.forEach(escort -> escort.wolf.f_21345_.m_25352_(4, escort));
        // The ally is stored by UUID, and tick looks it up again each call so an unloaded or
        // removed ally ends the guard.
        Guard guard = new Guard(player.m_9236_().m_46472_(), ally.m_20148_(), escorts,
                player.m_9236_().m_46467_() + JutsuMastery.duration(player, "chakra", id, 240));
        GUARDS.put(player, guard);
        // Runs once straight away so the pack reacts now instead of waiting for tick's next
        // five-unit beat.
        directPack(player, ally, guard);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12620_, SoundSource.PLAYERS, 1.4F, 1.15F);
        return true;
    }

    /**
     * The same ownership and m_21827_ test is used when choosing wolves and when directPack
     * revisits them, so a wolf that fails it later is skipped.
     */
    private static boolean canGuard(ServerPlayer caster, Wolf wolf) {
        return wolf.m_6084_() && caster.m_20148_().equals(wolf.m_21805_()) && !wolf.m_21827_();
    }

    /**
     * A movement-only goal that keeps one wolf near the guarded ally. It yields whenever the wolf
     * has a target, so directPack's attack orders take over and clearing the target hands control
     * back here.
     */
    private static final class Escort extends Goal {
        private final Wolf wolf;
        private final LivingEntity ally;

        private Escort(Wolf wolf, LivingEntity ally) {
            this.wolf = wolf;
            this.ally = ally;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The goal holds only while the wolf has no target, passes the m_21827_ test, and the
            // ally is alive, in the same level and not cut off by GreenPerfectCube.
            return wolf.m_5448_() == null && !wolf.m_21827_() && ally.m_6084_()
                    && ally.m_9236_() == wolf.m_9236_() && !GreenPerfectCube.separates(wolf, ally);
        }

        @Override
        public void m_8037_() {
            // Within 2 blocks (4 squared) the wolf stops pathing. Further away it re-paths to the
            // ally at speed 1.25 when its path is done or on every tenth value of its f_19797_
            // counter, so the path is not rebuilt on every call.
            if (wolf.m_20280_(ally) <= 4.0D) {
                wolf.m_21573_().m_26573_();
            } else if (wolf.m_21573_().m_26571_() || wolf.f_19797_ % 10 == 0) {
                wolf.m_21573_().m_5624_(ally, 1.25D);
            }
        }

        @Override
        public void m_8041_() {
            // Stops navigation when the goal ends, so the wolf does not keep walking toward the
            // ally.
            wolf.m_21573_().m_26573_();
        }
    }

    /**
     * The escorts list holds the goal objects so endGuard can remove exactly those goals.
     */
    private record Guard(ResourceKey<Level> dimension, UUID ally, List<Escort> wolves, long expires) {}
    private static final Map<ServerPlayer, Guard> GUARDS = new WeakHashMap<>();

    /**
     * Safe to call when no guard exists. It detaches every escort goal, including those of wolves
     * that have since died or moved away.
     */
    private static void endGuard(ServerPlayer player) {
        Guard guard = GUARDS.remove(player);
        if (guard != null) guard.wolves.forEach(escort -> escort.wolf.f_21345_.m_25363_(escort));
    }

    /**
     * A candidate counts as a threat to the ally only if it is alive, within 16 blocks of the
     * ally, not the caster or the ally, not allied with either, an enemy of the caster, and not
     * separated from the ally by GreenPerfectCube. Players count only when caster.m_7099_ accepts
     * them.
     */
    private static boolean threat(ServerPlayer caster, LivingEntity ally, LivingEntity candidate) {
        return candidate != null && candidate != caster && candidate != ally && candidate.m_6084_()
                && ally.m_20280_(candidate) <= 256.0D && !ally.m_7307_(candidate)
                && !YachihokoJutsus.ally(caster, candidate) && WaterReleaseJutsus.enemy(caster, candidate)
                && !GreenPerfectCube.separates(ally, candidate)
                && (!(candidate instanceof Player enemy) || caster.m_7099_(enemy));
    }

    private static void directPack(ServerPlayer caster, LivingEntity ally, Guard guard) {
        LivingEntity spare = ally.m_21188_();
        // The ally's recorded attacker is used unless it fails threat, or more than 100 separates
        // ally.f_19797_ from ally.m_21213_, which marks the record as stale. Otherwise the nearest
        // mob within 16 blocks whose target is the ally is chosen, or null when there is none.
        if (ally.f_19797_ - ally.m_21213_() > 100 || !threat(caster, ally, spare)) {
            spare = caster.m_9236_().m_6443_(Mob.class, ally.m_20191_().m_82400_(16.0D),
                            mob -> mob.m_5448_() == ally && threat(caster, ally, mob)).stream()
                    .min(Comparator.comparingDouble(ally::m_20280_)).orElse(null);
        }
        for (Escort escort : guard.wolves) {
            Wolf wolf = escort.wolf;
            // Wolves in another level, no longer guardable or cut off from the ally are left
            // alone. Their escort goal stays until the guard ends.
            if (wolf.m_9236_() != caster.m_9236_() || !canGuard(caster, wolf)
                    || GreenPerfectCube.separates(wolf, ally)) continue;
            LivingEntity chosen = spare;
            // With no usable threat the wolf's target is set to null. This re-enables its Escort
            // goal so it returns to the ally.
            wolf.m_6710_(chosen != null && wolf.m_6779_(chosen) && wolf.m_7757_(chosen, caster) ? chosen : null);
        }
        Vec3 center = ally.m_20191_().m_82399_();
        // Refreshed on each directPack call, so the marker follows the ally while the guard lasts.
        JutsuVisuals.refresh(caster, JutsuVisuals.Shape.YIN_ECHO, center, center, 0xD6E4EC,
                0.6D, 6, ally.m_19879_());
    }

    /**
     * An in-progress water dash toward an ally, stored by UUID and dropped 12 units of level time
     * after the cast.
     */
    private record Rescue(ResourceKey<Level> dimension, UUID ally, long expires) {}

    private static final Map<ServerPlayer, Rescue> RESCUES = new WeakHashMap<>();

    /**
     * Dashes through water toward a wounded ally within 12 blocks. Both must be in water, and the
     * ally must be below full health by m_21223_ versus m_21233_.
     */
    private static boolean rescueDash(ServerPlayer player) {
        LivingEntity ally = YinYangReleaseJutsus.patient(player, 12.0D);
        if (ally == player || ally.m_21223_() >= ally.m_21233_() || player.m_20159_()
                || !player.m_20069_() || !ally.m_20069_() || GreenPerfectCube.separates(player, ally)) {
            return fail(player, "Aim through the water at a wounded ally within twelve blocks.");
        }
        // The whole path is checked once here. advanceRescue checks each leg again and cancels if
        // the water path closes.
        Vec3 destination = rescueDestination(player, ally);
        if (!clearCurrent(player, destination)) return fail(player, "The current needs a clear water path to your ally.");
        // If tick runs once per unit, the 12-unit window allows 12 legs of up to 1.65, which is
        // 19.8 blocks and more than the 12-block aim range.
        RESCUES.put(player, new Rescue(player.m_9236_().m_46472_(), ally.m_20148_(), player.m_9236_().m_46467_() + 12L));
        player.m_183634_();
        // Motion is zeroed so leftover velocity does not carry the player off the stepped path.
        ExpandedJutsuEvents.motion(player, Vec3.f_82478_);
        // The first leg is taken during the cast. tick takes the rest.
        advanceRescue(player, ally);
        return true;
    }

    /**
     * Returns the point on the line toward the ally that stops short by stand. With both m_20205_
     * values at 0.6, stand is 1.0, so a player 5 blocks away gets a point 4 blocks along. A gap
     * shorter than stand gives the player's own position.
     */
    private static Vec3 rescueDestination(ServerPlayer player, LivingEntity ally) {
        Vec3 toAlly = ally.m_20182_().m_82546_(player.m_20182_());
        double stand = 0.4D + (player.m_20205_() + ally.m_20205_()) * 0.5D;
        return player.m_20182_().m_82549_(toAlly.m_82541_().m_82490_(Math.max(0.0D, toAlly.m_82553_() - stand)));
    }

    private static boolean clearCurrent(ServerPlayer player, Vec3 destination) {
        Vec3 origin = player.m_20182_();
        Vec3 delta = destination.m_82546_(origin);
        ServerLevel level = player.m_284548_();
        if (!GreenPerfectCube.allowsTeleport(player, level, destination)) return false;
        // About four samples per block, and at least one. A 2.3-block path gives ceil(9.2) = 10
        // samples of 0.23 blocks each.
        int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() * 4.0D));
        Vec3 step = delta.m_82490_(1.0D / samples);
        for (int i = 0; i < samples; i++) {
            Vec3 fraction = step.m_82490_(i);
            // The player's box moved to the sample start and swept across one step, shrunk by
            // 0.001 so faces that only touch do not count as collisions.
            AABB body = player.m_20191_().m_82383_(fraction).m_82369_(step).m_82406_(0.001D);
            BlockPos surface = BlockPos.m_274446_(origin.m_82549_(fraction).m_82549_(step).m_82520_(0.0D, 0.1D, 0.0D));
            // Every sample must be in loaded chunks, free of collisions, inside the world border,
            // and have the fluid tag at a point 0.1 above the step's end. Any failure rejects the
            // whole path.
            if (!level.m_46832_(BlockPos.m_274561_(body.f_82288_, body.f_82289_, body.f_82290_),
                    BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_))
                    || !level.m_45756_(player, body) || !level.m_6857_().m_61935_(body)
                    || !level.m_6425_(surface).m_205070_(FluidTags.f_13131_)) return false;
        }
        return true;
    }

    /**
     * Moves the player at most 1.65 blocks toward the spot beside the ally per call. Squared
     * lengths are compared to avoid a square root.
     */
    private static void advanceRescue(ServerPlayer player, LivingEntity ally) {
        Vec3 origin = player.m_20182_();
        Vec3 delta = rescueDestination(player, ally).m_82546_(origin);
        boolean arriving = delta.m_82556_() <= 1.65D * 1.65D;
        // Arriving legs land exactly on the destination, and others cover 1.65. Starting 4 blocks
        // out, the player takes legs of 1.65, 1.65 and 0.7.
        Vec3 destination = arriving ? origin.m_82549_(delta) : origin.m_82549_(delta.m_82541_().m_82490_(1.65D));
        // A blocked leg ends the rescue quietly without moving the player. Unlike the cast, no
        // message is shown.
        if (!clearCurrent(player, destination)) {
            RESCUES.remove(player);
            return;
        }
        // The position is set through the connection with unchanged rotation, so the client is
        // moved to the stepped point.
        player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                player.m_146908_(), player.m_146909_());
        JutsuVisuals.send(player, JutsuVisuals.Shape.WATER_WAVE, origin.m_82520_(0.0D, 0.4D, 0.0D),
                destination.m_82520_(0.0D, 0.4D, 0.0D), 0x83DEE0, 0.65D, 6);
        if (arriving) {
            // The record is removed before healing, so arrival heals once. The heal is 15% of the
            // ally's m_21233_ value.
            RESCUES.remove(player);
            ally.m_5634_(ally.m_21233_() * 0.15F);
            Vec3 center = ally.m_20191_().m_82399_();
            JutsuVisuals.send(player, JutsuVisuals.Shape.WATER_RING, center, center,
                    0x83DEE0, 1.2D, 15);
            player.m_9236_().m_5594_(null, ally.m_20183_(), SoundEvents.f_144066_,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
        }
    }

    /**
     * Reach of the aim ray, of the aimed-entity shortcut and of the cast's range check, in blocks.
     */
    private static final double DROP_RANGE = 20.0D;
    /**
     * Radius used both for the falling-toad visual and for the enemy search on impact.
     */
    private static final double DROP_RADIUS = 3.0D;
    /**
     * Upper limit on how far the visual toad appears to fall.
     */
    private static final double DROP_HEIGHT = 6.0D;
    /**
     * Clearance subtracted from the space above the landing point before the drop height is worked
     * out.
     */
    private static final double TOAD_HEIGHT = 5.0D;

    /**
     * A queued impact. The landing hit and the damage are fixed at cast time, and impactsAt is the
     * level time when it lands.
     */
    private record ToadDrop(ResourceKey<Level> dimension, BlockHitResult landing, long impactsAt, float damage) {}
    private static final Map<ServerPlayer, ToadDrop> TOAD_DROPS = new WeakHashMap<>();

    /**
     * Advances every kind of stored state for one player on each call: the toad drop, the
     * afterimage, the pack guard and the water rescue, in that order. Each record is dropped as
     * soon as its conditions fail.
     */
    static void tick(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        ToadDrop drop = TOAD_DROPS.get(player);
        if (drop != null) {
            // The drop stays queued only while the player is in the same level, alive, passes the
            // m_5833_ test and still has the toad sage effect. Losing any of these cancels it
            // without an impact.
            if (drop.dimension.equals(level.m_46472_()) && player.m_6084_() && !player.m_5833_()
                    && player.m_21023_(SageModeNetwork.Mode.TOAD.effect())) {
                if (now >= drop.impactsAt) {
                    // Removed before landing, so the impact happens only once. It is skipped
                    // silently if the ground was broken during the wait.
                    TOAD_DROPS.remove(player);
                    if (toadGroundStillPresent(player, drop.landing)) landToad(player, drop);
                }
            } else {
                TOAD_DROPS.remove(player);
            }
        }
        Echo echo = ECHOES.get(player);
        if (echo != null) {
            // The echo is redrawn on every fifth unit of level time. Leaving the level, passing
            // expiry or losing the Enderman sage effect expires it, which starts the cooldown.
            if (hasAfterimage(player) && player.m_21023_(SageModeNetwork.Mode.ENDERMAN.effect())) {
                if (now % 5L == 0L) showEcho(player, echo.origin());
            } else {
                expireEcho(player);
            }
        }
        Guard guard = GUARDS.get(player);
        if (guard != null) {
            // The guard ends when time is up, the player changed level or lost the wolf sage
            // effect, or the stored UUID no longer resolves to a living, allied entity in this
            // level.
            if (now >= guard.expires || !guard.dimension.equals(level.m_46472_())
                    || !player.m_21023_(SageModeNetwork.Mode.WOLF.effect())
                    || !(level.m_8791_(guard.ally) instanceof LivingEntity ally)
                    || !ally.m_6084_() || ally.m_5833_() || !YachihokoJutsus.ally(player, ally)) {
                endGuard(player);
            } else if (now % 5L == 0L) {
                directPack(player, ally, guard);
            }
        }
        Rescue rescue = RESCUES.get(player);
        if (rescue != null) {
            // The rescue is cancelled on timeout, level change, death, the m_5833_ test, riding,
            // leaving water, or if the ally is missing, out of water, no longer allied or
            // separated.
            if (now >= rescue.expires || !rescue.dimension.equals(level.m_46472_()) || !player.m_6084_()
                    || player.m_5833_() || player.m_20159_() || !player.m_20069_()
                    || !(level.m_8791_(rescue.ally) instanceof LivingEntity ally
                    && ally.m_6084_() && ally.m_20069_() && YachihokoJutsus.ally(player, ally)
                    && !GreenPerfectCube.separates(player, ally))) {
                RESCUES.remove(player);
            } else {
                advanceRescue(player, ally);
            }
        }
    }

    /**
     * Drops all four kinds of state for a player. expireEcho still puts the afterimage on cooldown
     * if an echo was pending, and endGuard detaches the escort goals.
     */
    static void clear(Player player) {
        if (player instanceof ServerPlayer server) {
            expireEcho(server);
            endGuard(server);
            RESCUES.remove(server);
            TOAD_DROPS.remove(server);
        }
    }

    /**
     * Unlike the dash, this needs no water. It sets the ally's m_20301_ value to its m_6062_ value
     * and grants two effects for the mastery-scaled duration. The 15% heal happens only if the
     * ally is in water.
     */
    private static boolean rescueCurrent(ServerPlayer player, String id) {
        LivingEntity ally = YinYangReleaseJutsus.patient(player, 12.0D);
        int duration = JutsuMastery.duration(player, "chakra", id, 200);
        ally.m_20301_(ally.m_6062_());
        ally.m_7292_(new MobEffectInstance(MobEffects.f_19608_, duration, 0, false, false, true));
        ally.m_7292_(new MobEffectInstance(MobEffects.f_19593_, duration, 0, false, false, true));
        if (ally.m_20069_()) ally.m_5634_(ally.m_21233_() * 0.15F);
        Vec3 center = ally.m_20191_().m_82399_();
        JutsuVisuals.send(player, JutsuVisuals.Shape.WATER_RING, center, center, 0x83DEE0, 1.2D, 15);
        player.m_9236_().m_5594_(null, ally.m_20183_(), SoundEvents.f_144066_,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        return true;
    }

    /**
     * Hits every enemy within 4 blocks that lies in the half-space in front of the player's yaw,
     * judged by the dot product from the player's centre to each target's centre.
     */
    private static boolean sweepingPalm(ServerPlayer player, String id) {
        Vec3 facing = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 from = player.m_20191_().m_82399_();
        List<LivingEntity> targets = CanonExpansionEvents.enemies(player, from, 4.0D, true);
        targets.removeIf(target -> !enemy(player, target) || YachihokoJutsus.ally(player, target)
                || target.m_20191_().m_82399_().m_82546_(from).m_82526_(facing) < 0.0D);
        if (targets.isEmpty()) return fail(player, "Face an opponent within four blocks to sweep it aside.");
        JutsuVisuals.handCast(player, false, player.m_5737_());
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        JutsuVisuals.send(player, JutsuVisuals.Shape.SLASH, from, from.m_82549_(facing.m_82490_(3.0D)),
                TOAD_GREEN, 2.4D, 10);
        float power = JutsuMastery.strength(player, "chakra", id, 8.0F);
        for (LivingEntity target : targets) {
            // Knockback is applied only when the hit call returns true. It points horizontally
            // away from the player at 1.45, plus 0.35 upward.
            if (target.m_6469_(player.m_269291_().m_269075_(player), power)) {
                Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                ExpandedJutsuEvents.motion(target, away.m_82490_(1.45D).m_82520_(0.0D, 0.35D, 0.0D));
            }
        }
        return true;
    }

    /**
     * Walks forward up to 12 one-block steps over ground to place spike roots. The walk stops at
     * the first missing ground, a height change over 1.05, or a blocked line at 1.15 above the
     * ground.
     */
    private static boolean spikeLine(ServerPlayer player, String id) {
        Vec3 facing = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 anchor = ShinobiBattleArts.ground(player, player.m_20182_(), 1.0D);
        if (anchor == null) return fail(player, "Stand on solid ground to raise a line of spikes.");
        ArrayList<Vec3> roots = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Each probe starts 0.65 above the next point along the facing and searches 1.8 for
            // ground, so small steps up and down are followed.
            Vec3 next = ShinobiBattleArts.ground(player, anchor.m_82549_(facing)
                    .m_82520_(0.0D, 0.65D, 0.0D), 1.8D);
            if (next == null || Math.abs(next.f_82480_ - anchor.f_82480_) > 1.05D
                    || !ExpandedJutsuEvents.clearLine(player, anchor.m_82520_(0.0D, 1.15D, 0.0D),
                    next.m_82520_(0.0D, 1.15D, 0.0D))) break;
            roots.add(next); anchor = next;
        }
        if (roots.isEmpty()) return fail(player, "Aim along exposed ground to raise the spikes.");
        JutsuVisuals.handCast(player, false);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12442_,
                SoundSource.PLAYERS, 1.4F, 0.65F);
        float power = JutsuMastery.strength(player, "chakra", id, 12.0F);
        // Roots are one block apart and their 1.1 hit spheres overlap, so this set keeps any
        // target from being struck twice in one cast.
        HashSet<LivingEntity> struck = new HashSet<>();
        for (Vec3 root : roots) {
            JutsuVisuals.stoneSpike(player, root, root.m_82549_(facing.m_82490_(0.4D))
                    .m_82520_(0.0D, 1.8D, 0.0D), 0.54D, 18);
            for (LivingEntity target : CanonExpansionEvents.enemies(player, root.m_82520_(0.0D, 0.7D, 0.0D),
                    1.1D, false)) {
                // A target is hit only if its feet are within 0.9 of the root's height and a clear
                // line runs from just above the root to its centre.
                if (struck.contains(target) || !enemy(player, target) || YachihokoJutsus.ally(player, target)
                        || Math.abs(target.m_20186_() - root.f_82480_) > 0.9D || !ExpandedJutsuEvents.clearLine(
                        player, root.m_82520_(0.0D, 0.3D, 0.0D), target.m_20191_().m_82399_())) continue;
                struck.add(target);
                DamageSource earth = JutsuDamage.typed(player.m_269291_().m_269104_(player, player),
                        AbilityVisualProfile.Family.EARTH);
                if (target.m_6469_(earth, power)) {
                    // The upward boost is added to the target's current motion rather than
                    // replacing it.
                    ExpandedJutsuEvents.motion(target, target.m_20184_().m_82520_(0.0D, 0.65D, 0.0D));
                }
            }
        }
        return true;
    }

    /**
     * A single melee-style hit on an aimed enemy within 6 blocks. Knockback is horizontal at 0.95
     * plus 0.32 upward, and only on a hit that lands.
     */
    private static boolean frogKumite(ServerPlayer player, String id) {
        LivingEntity target = CanonExpansionEvents.aimed(player, 6.0D);
        if (target == null || !enemy(player, target)) return fail(player, "Aim at an opponent within six blocks.");
        Vec3 point = target.m_20191_().m_82399_();
        JutsuVisuals.handCast(player, false, player.m_5737_());
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        JutsuVisuals.send(player, JutsuVisuals.Shape.IMPACT, point, point, TOAD_GREEN, 0.8D, 8);
        if (target.m_6469_(player.m_269291_().m_269075_(player),
                JutsuMastery.strength(player, "chakra", id, 10.0F))) {
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            ExpandedJutsuEvents.motion(target, away.m_82490_(0.95D).m_82520_(0.0D, 0.32D, 0.0D));
        }
        return true;
    }

    /**
     * Queues a toad that lands 16 units of level time later. Damage is taken from mastery now, and
     * the impact itself is resolved by tick through landToad.
     */
    private static boolean summonFallingToad(ServerPlayer player, String id) {
        BlockHitResult landing = aimedToadGround(player);
        if (landing == null || !toadGroundStillPresent(player, landing)) {
            return fail(player, "Aim at ground or an opponent above it within 20 blocks.");
        }
        Vec3 floor = landing.m_82450_();
        // Squared comparison against 20 squared, 400. The aimed-entity path can return ground that
        // is slightly further from the eye, and this check catches it.
        if (player.m_146892_().m_82557_(floor) > DROP_RANGE * DROP_RANGE
                || GreenPerfectCube.blocks(player.m_284548_(), player.m_146892_(), floor)) {
            return fail(player, "Aim at reachable ground within 20 blocks.");
        }

        long impactsAt = player.m_9236_().m_46467_() + 16L;
        TOAD_DROPS.put(player, new ToadDrop(player.m_9236_().m_46472_(), landing, impactsAt,
                JutsuMastery.strength(player, "chakra", id, 24.0F)));
        // Probes up to 11 blocks above the landing point. Under open sky the hit lies 11 up, so
        // travel is min(6, 11 - 5) = 6. A ceiling 8 up gives a 3-block drop, and a ceiling lower
        // than 5 gives 0.
        BlockHitResult ceiling = toadClip(player, floor.m_82520_(0.0D, 0.01D, 0.0D), floor.m_82520_(0.0D, 11.0D, 0.0D));
        double travel = Math.max(0.0D, Math.min(DROP_HEIGHT,
                ceiling.m_82450_().f_82480_ - floor.f_82480_ - TOAD_HEIGHT));
        JutsuVisuals.handCast(player, false);
        JutsuVisuals.send(player, JutsuVisuals.Shape.SAGE_FOOD_CART_DESTROYER, floor,
                floor.m_82520_(0.0D, travel, 0.0D), 0xC1784F, DROP_RADIUS, 20);
        player.m_9236_().m_5594_(null, BlockPos.m_274446_(floor), SoundEvents.f_215690_,
                SoundSource.PLAYERS, 2.0F, 0.5F);
        return true;
    }

    /**
     * Finds the top face of a block to drop the toad on. It tries ground up to 5 below an aimed
     * entity first, then the block hit by the look ray. A hit on a side face is converted to the
     * top of that same block.
     */
    private static BlockHitResult aimedToadGround(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        LivingEntity target = CanonExpansionEvents.aimed(player, DROP_RANGE);
        if (target != null) {
            Vec3 foot = target.m_20182_();
            BlockHitResult below = toadClip(player, foot.m_82520_(0.0D, 0.05D, 0.0D), foot.m_82520_(0.0D, -5.0D, 0.0D));
            if (isGroundHit(below) && eye.m_82557_(below.m_82450_()) <= DROP_RANGE * DROP_RANGE) return below;
        }

        BlockHitResult block = toadClip(player, eye, eye.m_82549_(player.m_20154_().m_82490_(DROP_RANGE)));
        if (isGroundHit(block)) return block;
        // Misses, m_82436_ hits and bottom faces give no landing. Only side faces continue.
        if (block.m_6662_() != HitResult.Type.BLOCK || block.m_82436_()
                || block.m_82434_() == Direction.DOWN) return null;

        BlockPos support = block.m_82425_();
        Vec3 normal = Vec3.m_82528_(block.m_82434_().m_122436_());
        // Nudged 0.001 back through the hit face, so the point lies inside the block's column.
        Vec3 seed = block.m_82450_().m_82546_(normal.m_82490_(0.001D));
        VoxelShape shape = player.m_9236_().m_8055_(support)
                .m_60742_(player.m_9236_(), support, CollisionContext.m_82750_(player));
        // Casts down through only this block's collision shape, from 2 above the seed to just
        // below it, to find the shape's top surface at that spot.
        BlockHitResult top = shape.m_83220_(seed.m_82520_(0.0D, 2.0D, 0.0D), seed.m_82520_(0.0D, -0.01D, 0.0D), support);
        if (!isGroundHit(top)) return null;
        Vec3 above = top.m_82450_().m_82520_(0.0D, 0.01D, 0.0D);
        // Rejected if any collision shape fills a tiny box 0.01 above the top, which means the top
        // is covered.
        return player.m_9236_().m_186434_(player, new AABB(above, above).m_82400_(0.0001D)).iterator().hasNext()
                ? null : top;
    }

    private static BlockHitResult toadClip(ServerPlayer player, Vec3 start, Vec3 end) {
        return player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
    }

    /**
     * Counts only as ground when a real block top face was hit and m_82436_ is false.
     */
    private static boolean isGroundHit(BlockHitResult hit) {
        return hit != null && hit.m_6662_() == HitResult.Type.BLOCK
                && !hit.m_82436_() && hit.m_82434_() == Direction.UP;
    }

    /**
     * Checked at cast and again at impact. The support must be loaded and inside the world border,
     * and its current collision shape must still have a top face within 0.01 of the stored point.
     */
    private static boolean toadGroundStillPresent(ServerPlayer player, BlockHitResult landing) {
        ServerLevel level = player.m_284548_();
        BlockPos support = landing.m_82425_();
        if (!level.m_46805_(support) || !level.m_6857_().m_61937_(support)) return false;

        Vec3 point = landing.m_82450_();
        VoxelShape shape = level.m_8055_(support)
                .m_60742_(level, support, CollisionContext.m_82750_(player));
        return isGroundHit(shape.m_83220_(point.m_82520_(0.0D, 0.01D, 0.0D), point.m_82520_(0.0D, -0.01D, 0.0D), support));
    }

    private static void landToad(ServerPlayer player, ToadDrop drop) {
        Vec3 impact = drop.landing.m_82450_();
        // The line-of-sight start point, raised 0.2 so targets are not blocked by the ground block
        // itself.
        Vec3 origin = impact.m_82520_(0.0D, 0.2D, 0.0D);
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.4F, 0.63F);
        BlockState ground = level.m_8055_(drop.landing.m_82425_());
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                impact.f_82479_, impact.f_82480_ + 0.15D, impact.f_82481_, 38, 1.5D, 0.15D, 1.5D, 0.18D);

        // The impact happens long after cast returned, so the source scope is opened here again.
        try (FullCounter.Scope counters = FullCounter.source(player)) {
            for (LivingEntity target : CanonExpansionEvents.enemies(player, impact, DROP_RADIUS, false)) {
                Vec3 center = target.m_20191_().m_82399_();
                if (!enemy(player, target) || YachihokoJutsus.ally(player, target)
                        || GreenPerfectCube.blocks(level, origin, center)
                        || !ExpandedJutsuEvents.clearLine(player, origin, center)) continue;
                if (target.m_6469_(player.m_269291_().m_269104_(player, player), drop.damage)) {
                    // Knockback points horizontally away from the impact point, not from the
                    // caster, at 0.85 plus 0.48 upward.
                    Vec3 away = target.m_20182_().m_82546_(impact).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                    ExpandedJutsuEvents.motion(target, away.m_82490_(0.85D).m_82520_(0.0D, 0.48D, 0.0D));
                }
            }
        }
    }

    private static boolean frogSong(ServerPlayer player, String id) {
        Vec3 eye = player.m_146892_();
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215690_,
                SoundSource.PLAYERS, 1.8F, 0.65F);
        JutsuVisuals.send(player, JutsuVisuals.Shape.YIN_ECHO, eye, eye, TOAD_GREEN, 2.0D, 16);
        int chakra = JutsuMastery.duration(player, "chakra", id, 60);
        // Every enemy within 8 blocks of the eye gets two effects, at amplifiers 3 and 1, for the
        // same mastery-scaled duration.
        for (LivingEntity target : CanonExpansionEvents.enemies(player, eye, 8.0D, true)) {
            if (!enemy(player, target)) continue;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, chakra, 3, false, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, chakra, 1, false, false, true));
        }
        return true;
    }

    /**
     * Sprays along the look ray from 0.12 below the eye. The ray stops at the first solid block or
     * at 12 blocks.
     */
    private static boolean boilingOil(ServerPlayer player, String id) {
        Vec3 mouth = player.m_146892_().m_82520_(0.0D, -0.12D, 0.0D);
        Vec3 end = player.m_9236_().m_45547_(new ClipContext(mouth, mouth.m_82549_(player.m_20154_().m_82490_(12.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        // The stream widens with its length: 2.8 at the full 12 blocks, and 1.4 if a wall stops it
        // at 6.
        double radius = 2.8D * mouth.m_82554_(end) / 12.0D;
        JutsuVisuals.send(player, JutsuVisuals.Shape.FIRE_STREAM, mouth, end, 0xF68929, radius, 12);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.2F, 0.65F);
        float power = JutsuMastery.strength(player, "chakra", id, 14.0F);
        // The inflated box is a broad first pass. Each candidate must then intersect the actual
        // stream shape to be burned.
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(mouth, end).m_82400_(radius), entity -> enemy(player, entity) && player.m_142582_(entity))) {
            if (ElementalVisualBounds.intersectsFireStream(target.m_20191_(), mouth, end, radius)) {
                FireReleaseJutsus.burn(player, target, power, 4);
            }
        }
        ShinobiBattleArts.igniteNear(player.m_284548_(), mouth, end);
        return true;
    }

    /**
     * Pulls an aimed enemy within 14 blocks toward the player's feet. The pull speed is a quarter
     * of the distance capped at 1.45, so at 4 blocks it is 1.0 and at 14 blocks it is 1.45, plus a
     * 0.17 lift.
     */
    private static boolean tongueSnare(ServerPlayer player, String id) {
        LivingEntity target = CanonExpansionEvents.aimed(player, 14.0D);
        if (target == null || !enemy(player, target)) return fail(player, "Aim at an opponent within fourteen blocks.");
        Vec3 mouth = player.m_146892_().m_82520_(0.0D, -0.12D, 0.0D);
        JutsuVisuals.send(player, JutsuVisuals.Shape.LINE, mouth, target.m_20191_().m_82399_(), 0xC65474, 0.18D, 9);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215697_, SoundSource.PLAYERS, 1.0F, 0.8F);
        Vec3 pull = player.m_20182_().m_82546_(target.m_20182_());
        ExpandedJutsuEvents.motion(target, pull.m_82541_().m_82490_(Math.min(1.45D, pull.m_82553_() * 0.25D))
                .m_82520_(0.0D, 0.17D, 0.0D));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                JutsuMastery.duration(player, "chakra", id, 50), 2, false, false, true));
        return true;
    }

    /**
     * Fires a White Rage projectile from the eye along the look vector at speed 1.4 with no
     * spread. It returns false if the entity cannot be created or the level refuses to add it.
     */
    private static boolean whiteRage(ServerPlayer player) {
        CanonJutsuProjectileEntity orb = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(player.m_9236_());
        if (orb == null) return false;
        orb.setKind(CanonJutsuProjectileEntity.WHITE_RAGE);
        orb.m_5602_(player);
        orb.m_146884_(player.m_146892_());
        Vec3 look = player.m_20154_();
        orb.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4F, 0.0F);
        if (!player.m_284548_().m_7967_(orb)) return false;
        JutsuVisuals.handCast(player, false);
        return true;
    }

    /**
     * Called with the projectile and the point where it burst. The projectile is discarded in
     * every outcome, so it never bursts twice.
     */
    static void burstWhiteRage(CanonJutsuProjectileEntity projectile, Vec3 point) {
        if (projectile.m_19749_() instanceof LivingEntity caster && caster.m_6084_()
                && projectile.m_9236_() instanceof ServerLevel level) {
            // Mastery is read from the entity FullCounter.masteryCaster returns for the owner. If
            // that entity lacks the unlocked ability, the burst does nothing.
            AbilityInstance ability = WHITE_RAGE.getEntry(FullCounter.masteryCaster(caster));
            if (ability == null || !ability.isUnlocked()) {
                projectile.m_146870_();
                return;
            }
            JutsuVisuals.send(caster, JutsuVisuals.Shape.IMPACT, point, point, 0xFFF4D5, 4.0D, 12);
            level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11928_,
                    SoundSource.PLAYERS, 1.4F, 0.8F);
            int duration = JutsuMastery.duration(caster, "chakra", "sage_white_rage", 60);
            // The scope gets both the caster and the projectile, and targets need a clear line
            // from the burst point to their eye.
            try (FullCounter.Scope counters = FullCounter.source(caster, projectile)) {
                for (LivingEntity target : CanonExpansionEvents.enemies(caster, point, 5.0D, false)) {
                    if (!enemy(caster, target) || !ExpandedJutsuEvents.clearLine(caster, point, target.m_146892_())) continue;
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false, true));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 3, false, false, true));
                }
            }
        }
        projectile.m_146870_();
    }

    /**
     * Raises a ring of nine spikes on ground near the aimed point. Enemies standing on ground
     * within 3 blocks are damaged and lifted.
     */
    private static boolean inorganicReanimation(ServerPlayer player, String id) {
        LivingEntity target = CanonExpansionEvents.aimed(player, 18.0D);
        Vec3 point = JutsuAim.feetOrPoint(player, target, 18.0D);
        Vec3 ground = ShinobiBattleArts.ground(player, point, 3.0D);
        if (ground == null || !ExpandedJutsuEvents.clearLine(player, player.m_146892_(), ground.m_82520_(0.0D, 0.15D, 0.0D))) {
            return fail(player, "Aim at exposed ground or an opponent standing on it.");
        }
        ServerLevel level = player.m_284548_();
        BlockPos blockPos = BlockPos.m_274446_(ground.m_82520_(0.0D, -0.1D, 0.0D));
        BlockState state = level.m_8055_(blockPos);
        JutsuVisuals.handCast(player, false);
        // The random start angle turns the whole pattern so that casts look different.
        double bias = player.m_217043_().m_188500_() * Math.PI * 2.0D;
        for (int index = 0; index < 9; index++) {
            double angle = bias + index * 2.39996D;
            // The radius grows with the square root of the index: index 2 sits at 1.175, index 8
            // at 2.35, and index 0 at the centre itself.
            double distance = 2.35D * Math.sqrt(index / 8.0D);
            double dx = Math.cos(angle), dz = Math.sin(angle);
            Vec3 root = index == 0 ? ground : ShinobiBattleArts.ground(player,
                    ground.m_82520_(dx * distance, 0.55D, dz * distance), 1.5D);
            // Spikes whose ground differs from the centre by more than 0.91 in height are skipped,
            // not moved.
            if (root == null || Math.abs(root.f_82480_ - ground.f_82480_) > 0.91D) continue;
            // Spikes get shorter toward the edge. Index 0 is 2.55 + 0.28 = 2.83 tall, and the
            // cosine term adds variation to each one.
            double height = 2.55D - 0.27D * distance + 0.28D * Math.cos(index * 1.8D);
            double lean = 0.48D * Math.sin(index * 1.4D + 0.8D);
            JutsuVisuals.stoneSpike(player, root, root.m_82520_(dx * lean, height, dz * lean),
                    0.56D - 0.065D * distance, 14);
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                ground.f_82479_, ground.f_82480_, ground.f_82481_, 30, 1.8D, 0.30D, 1.8D, 0.12D);
        level.m_5594_(null, blockPos, SoundEvents.f_12442_, SoundSource.PLAYERS, 1.4F, 0.55F);
        float power = JutsuMastery.strength(player, "chakra", id, 16.0F);
        for (LivingEntity victim : CanonExpansionEvents.enemies(player, ground, 3.0D, false)) {
            // A victim must be within 0.9 of the ground height and have ground within 0.35 below
            // its feet, so one that is jumping or flying is spared.
            if (!enemy(player, victim) || Math.abs(victim.m_20186_() - ground.f_82480_) > 0.9D
                    || ShinobiBattleArts.ground(player, victim.m_20182_(), 0.35D) == null
                    || !ExpandedJutsuEvents.clearLine(player, ground.m_82520_(0.0D, 0.20D, 0.0D),
                    victim.m_20191_().m_82399_())) continue;
            DamageSource earth = JutsuDamage.typed(player.m_269291_().m_269104_(player, player), AbilityVisualProfile.Family.EARTH);
            if (victim.m_6469_(earth, power)) {
                ExpandedJutsuEvents.motion(victim, victim.m_20184_().m_82520_(0.0D, 0.75D, 0.0D));
            }
        }
        return true;
    }

    /**
     * Calls m_20095_, removes two effects and grants one for the mastery-scaled duration. It never
     * fails.
     */
    private static boolean shedSkin(ServerPlayer player, String id) {
        player.m_20095_();
        player.m_21195_(MobEffects.f_19614_);
        player.m_21195_(MobEffects.f_19597_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_,
                JutsuMastery.duration(player, "chakra", id, 60), 0, false, false, true));
        Vec3 center = player.m_20191_().m_82399_();
        player.m_284548_().m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                24, 0.3D, 0.6D, 0.3D, 0.03D);
        return true;
    }

    private static boolean serpentSensing(ServerPlayer player, String id) {
        // Keeps the three nearest enemy signatures within 16 blocks, sorted by squared distance.
        List<LivingEntity> found = ShinobiTacticsSupport.signatures(player, 16.0D,
                        Comparator.comparingDouble(player::m_20280_),
                        entity -> enemy(player, entity)).stream()
                .limit(3)
                .toList();
        // Each entry reads name, rounded distance in blocks followed by m, and the direction text,
        // with entries joined by commas.
        String summary = found.stream().map(entity -> entity.m_5446_().getString() + " "
                        + Math.round(player.m_20270_(entity)) + "m "
                        + BossSensing.direction(player.m_20183_(), entity.m_20183_()))
                .collect(Collectors.joining(", "));
        // Sent with the same flag that fail uses. An empty result shows a fixed message instead of
        // an empty line.
        player.m_5661_(Component.m_237113_(found.isEmpty()
                ? "No exposed chakra signatures nearby." : summary), true);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                JutsuMastery.duration(player, "chakra", id, 240), 0, false, false, true));
        Vec3 center = player.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        JutsuVisuals.send(player, JutsuVisuals.Shape.RING, center, center, SERPENT_VIOLET, 3.0D, 12);
        return true;
    }

    /**
     * Always returns false, so a handler can refuse and report in one statement.
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
        return false;
    }
}
