/*
 * Runs four timed spells for a caster: line and ring attacks through GreenEvokerFangs, spirit
 * familiar summons, and turning a blue sheep red. cast validates the caster, picks a target and
 * aim point, and stores one Cast per caster UUID in CASTS. The level tick then ages each Cast,
 * shows particles, calls release once at the spell's warmup, and drops the Cast at its duration,
 * when a boss fork's final bite time passes, or when the caster stops being valid. FAMILIARS
 * tracks each caster's spirits for the vex limit, and leaving and tick discard spirits through
 * PENDING_DISCARDS. All three static maps are cleared when the server stops.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class GreenSoulEvocation {
    /**
     * warmup is the age at which the spell is released and duration the age at which its Cast is
     * dropped, both measured from Cast.start in tick. prepare is played when casting starts, and
     * the three color doubles feed castingParticles.
     */
    private enum Spell {
        LINE(20, 40, SoundEvents.f_11867_, 0.4, 0.3, 0.35),
        RINGS(20, 40, SoundEvents.f_11867_, 0.4, 0.3, 0.35),
        VEXES(20, 100, SoundEvents.f_11868_, 0.7, 0.7, 0.8),
        WOLOLO(40, 60, SoundEvents.f_11869_, 0.7, 0.5, 0.2);

        final int warmup;
        final int duration;
        final SoundEvent prepare;
        final Vec3 color;
        Spell(int warmup, int duration, SoundEvent prepare, double red, double green, double blue) {
            this.warmup = warmup;
            this.duration = duration;
            this.prepare = prepare;
            color = new Vec3(red, green, blue);
        }
    }

    /**
     * State for one casting. released flips once, at warmup. finalBite stays 0 except for a boss
     * fork, where it holds the game time the last bite lands, keeping the Cast both alive and busy
     * until then.
     */
    private static final class Cast {
        final LivingEntity caster;
        final ServerLevel level;
        final Spell spell;
        final LivingEntity target;
        final Vec3 aim;
        final List<GreenEvokerFangs.Fang> fork;
        final long start;
        long finalBite;
        boolean released;

        Cast(LivingEntity caster, Spell spell, LivingEntity target, Vec3 aim) {
            this.caster = caster;
            level = (ServerLevel) caster.m_9236_();
            this.spell = spell;
            this.target = target;
            this.aim = aim;
            // A boss at half health or less splits its line of fangs into a fork.
            fork = caster instanceof HajimeEntity boss
                    && boss.m_21223_() <= boss.m_21233_() * 0.5F
                    && spell == Spell.LINE
                    ? GreenEvokerFangs.markFork(boss, aim, spell.warmup)
                    : null;
            // tick subtracts start from the same m_46467_ value to get the Cast's age.
            start = level.m_46467_();
        }
    }

    /**
     * Keyed by caster UUID, so each caster has at most one Cast, and the put in cast replaces any
     * older entry.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    private static final Map<UUID, Set<SpiritFamiliarEntity>> FAMILIARS = new HashMap<>();
    /**
     * Spirits waiting to be discarded, grouped by level and drained at the end of that level's
     * next tick.
     */
    private static final Map<ServerLevel, Set<SpiritFamiliarEntity>> PENDING_DISCARDS = new HashMap<>();

    private GreenSoulEvocation() {
    }

    /**
     * Returns false when f_46443_ is set on the boss's level. Otherwise it uses the same busy rule
     * as cast: an unreleased Cast or a scheduled fork bite is pending, but a released non-fork
     * Cast that only waits out its duration is not.
     */
    static boolean pending(HajimeEntity boss) {
        if (boss.m_9236_().f_46443_) return false;
        Cast cast = CASTS.get(boss.m_20148_());
        return cast != null && (!cast.released || cast.finalBite > 0L);
    }

    /**
     * Null, armor stands and entities with m_213877_ set are never enemies. A player may hit a
     * spirit familiar only if its caster is someone else who is a YachihokoJutsus enemy, and every
     * target must also pass the ally check and both enemy checks. Other casters skip only their
     * own familiars before the FireReleaseJutsus check.
     */
    static boolean enemy(LivingEntity caster, LivingEntity target) {
        if (target == null || target instanceof ArmorStand || target.m_213877_()) return false;
        if (caster instanceof ServerPlayer player) {
            return (!(target instanceof SpiritFamiliarEntity spirit)
                    || spirit.caster() != null && spirit.caster() != player
                    && YachihokoJutsus.enemy(player, spirit.caster()))
                    && !YachihokoJutsus.ally(player, target) && YachihokoJutsus.enemy(player, target)
                    && FireReleaseJutsus.enemy(player, target);
        }
        return (!(target instanceof SpiritFamiliarEntity spirit) || spirit.caster() != caster)
                && FireReleaseJutsus.enemy(caster, target);
    }

    /**
     * Both tests must pass: GreenPerfectCube.blocks must not report the segment, and a
     * collider-shape ray that ignores fluids must reach the end without hitting a block.
     */
    static boolean reachable(LivingEntity caster, Vec3 from, Vec3 to) {
        return !GreenPerfectCube.blocks((ServerLevel) caster.m_9236_(), from, to) && caster.m_9236_().m_45547_(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)
        ).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Checked before casting and on every tick, so a caster that changes level or fails any of
     * these checks mid-cast loses its Cast.
     */
    static boolean valid(LivingEntity owner, ServerLevel level) {
        return owner != null && owner.m_9236_() == level && owner.m_6084_() && !owner.m_213877_()
                && !owner.m_5833_() && GreenRinneganEvents.active(owner);
    }

    static boolean cast(LivingEntity caster, String mode) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        if (!valid(caster, level)) return false;
        Cast busy = CASTS.get(caster.m_20148_());
        // A released Cast with no pending bite does not block, so the new Cast overwrites it and
        // its remaining particles stop.
        if (busy != null && (!busy.released || busy.finalBite > 0L)) {
            return GreenRinneganEvents.fail(caster, "spell_busy");
        }

        Spell spell = switch (mode) {
            case "line" -> Spell.LINE;
            case "rings" -> Spell.RINGS;
            case "vexes" -> Spell.VEXES;
            case "wololo" -> Spell.WOLOLO;
            default -> null;
        };
        // An unknown mode returns false without going through GreenRinneganEvents.fail.
        if (spell == null) return false;
        double range = GreenRinneganBalance.SPIRIT.soulRange.get();
        LivingEntity target;
        Vec3 aim = null;

        if (spell == Spell.WOLOLO) {
            // The mob griefing event is asked again at release, so wololo needs it both times.
            if (!ForgeEventFactory.getMobGriefingEvent(level, caster)) {
                return GreenRinneganEvents.fail(caster, "wololo_rule");
            }
            target = blueSheep(caster);
            if (target == null) {
                return GreenRinneganEvents.fail(caster, "wololo_target");
            }
        } else {
            target = (caster instanceof HajimeEntity boss
                    ? NpcJutsuCasting.target(boss)
                    : CanonExpansionEvents.aimed(caster, range));
            // The range is compared squared: with the default 20, an m_20280_ above 400 drops the
            // target.
            if (target != null && caster.m_20280_(target) > range * range) target = null;
            // A missing, distant, non-hostile or unreachable target is not an error; target
            // becomes null and the line and ring spells fall back to an aimed point. Because enemy
            // returns false for null, the || stops before reachable can read a null target.
            if (!enemy(caster, target)
                    || !reachable(caster, caster.m_146892_(), target.m_146892_())) {
                target = null;
            }
            // Familiars need no aim point. The limit counts only familiars that pass m_6084_, and
            // at least one free spawn position must exist.
            if (spell == Spell.VEXES) {
                int limit = GreenRinneganBalance.SPIRIT.vexLimit.get();
                if (livingVexes(caster) >= limit) {
                    return GreenRinneganEvents.fail(caster, "vex_limit", limit);
                }
                if (vexPositions(caster).isEmpty()) {
                    return GreenRinneganEvents.fail(caster, "vex_space");
                }
            } else {
                // Without a target, the aim is the m_82450_ point of an m_19907_ trace out to
                // range. With a target, it is the target's position now, which release replaces
                // with the target's later position unless a fork is used.
                aim = target == null
                        ? caster.m_19907_(range, 1.0F, false).m_82450_()
                        : target.m_20182_();
                if (!GreenEvokerFangs.canCast(caster, aim, spell == Spell.RINGS)) {
                    return GreenRinneganEvents.fail(caster, "jaw_ground");
                }
            }
        }

        Cast cast = new Cast(caster, spell, target, aim);
        // The fork is built in the Cast constructor, so a qualifying boss with no fork positions
        // fails here, before anything is stored or any sound plays.
        if (cast.fork != null && cast.fork.isEmpty()) {
            return GreenRinneganEvents.fail(caster, "jaw_ground");
        }
        CASTS.put(caster.m_20148_(), cast);
        level.m_5594_(null, caster.m_20183_(), spell.prepare,
                caster.m_5720_(), 1.0F, 1.0F);
        return true;
    }

    /**
     * 256.0 is 16 squared, matching the 16-block horizontal reach of the box, which extends only 4
     * up and down. release repeats this test, so a sheep that moved away or changed color
     * meanwhile makes wololo fail.
     */
    private static boolean eligibleSheep(LivingEntity caster, Sheep sheep) {
        return sheep.m_6084_() && !sheep.m_213877_()
                && sheep.m_29874_() == DyeColor.BLUE && sheep.m_9236_() == caster.m_9236_()
                && caster.m_20280_(sheep) <= 256.0
                && caster.m_20191_().m_82377_(16.0, 4.0, 16.0)
                .m_82381_(sheep.m_20191_())
                && reachable(caster, caster.m_146892_(), sheep.m_146892_());
    }

    private static Sheep blueSheep(LivingEntity caster) {
        List<Sheep> sheep = ((ServerLevel) caster.m_9236_()).m_6443_(
                Sheep.class, caster.m_20191_().m_82377_(16.0, 4.0, 16.0),
                candidate -> eligibleSheep(caster, candidate));
        if (sheep.isEmpty()) return null;
        Vec3 eyes = caster.m_146892_();
        // end lies 16 blocks along m_20154_ from the eyes. A sheep counts as looked at when its
        // box, grown by 0.2, crosses that segment.
        Vec3 end = eyes.m_82549_(caster.m_20154_().m_82490_(16.0));
        // Prefer the nearest sheep in the line of sight, otherwise pick one at random.
        return sheep.stream()
                .filter(candidate -> candidate.m_20191_().m_82400_(0.2)
                        .m_82371_(eyes, end).isPresent())
                .min(Comparator.comparingDouble(caster::m_20280_))
                .orElseGet(() -> sheep.get(caster.m_217043_().m_188503_(sheep.size())));
    }

    /**
     * Entries stay in the set until leaving removes them, so spirits that fail m_6084_ are
     * filtered out here instead.
     */
    private static int livingVexes(LivingEntity owner) {
        return (int) FAMILIARS.getOrDefault(owner.m_20148_(), Set.of()).stream()
                .filter(LivingEntity::m_6084_).count();
    }

    /**
     * Tests the 25 positions of a 5 by 5 square at base's height. A position is kept only if it
     * passes m_46805_, the familiar-sized box there lies inside the level limits and the world
     * border, the box touches no cube shell, and no cube blocks the line from the caster's eyes to
     * the box center.
     */
    private static List<BlockPos> vexPositions(LivingEntity caster) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        BlockPos base = caster.m_20183_().m_7494_();
        WorldBorder border = level.m_6857_();
        List<BlockPos> positions = new ArrayList<>(25);
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-2, 0, -2), base.m_7918_(2, 0, 2))) {
            AABB body = GaldeTra.SPIRIT_FAMILIAR.get().m_20680_().m_20393_(Vec3.m_82539_(pos));
            if (level.m_46805_(pos) && body.f_82289_ >= level.m_141937_()
                    && body.f_82292_ <= level.m_151558_() && body.f_82288_ >= border.m_61955_()
                    && body.f_82291_ <= border.m_61957_() && body.f_82290_ >= border.m_61956_()
                    && body.f_82293_ <= border.m_61958_()
                    && !GreenPerfectCube.intersectsShell(level, body)
                    && !GreenPerfectCube.blocks(level, caster.m_146892_(), body.m_82399_())) {
                positions.add(pos.m_7949_());
            }
        }
        return positions;
    }

    private static boolean summonVexes(LivingEntity caster, LivingEntity target) {
        // Summons at most 3 per cast and never more than the remaining room: a limit of 3 with 1
        // living gives min(3, 2) = 2. A lowered limit can make this zero or negative, and then
        // nothing spawns and the release fails.
        int count = Math.min(3, GreenRinneganBalance.SPIRIT.vexLimit.get() - livingVexes(caster));
        List<BlockPos> positions = vexPositions(caster);
        int added = 0;
        while (added < count && !positions.isEmpty()) {
            // Positions are drawn at random without replacement. A failed creation uses up its
            // position but is not counted, so fewer than count spirits may appear.
            BlockPos pos = positions.remove(caster.m_217043_().m_188503_(positions.size()));
            SpiritFamiliarEntity spirit = AbilitySummoning.createSummonedMob(
                    caster, GaldeTra.SPIRIT_FAMILIAR.get(), pos,
                    vex -> vex.configure(caster, target));
            if (spirit == null) continue;
            FAMILIARS.computeIfAbsent(caster.m_20148_(), ignored -> new HashSet<>()).add(spirit);
            added++;
        }
        return added > 0;
    }

    private static boolean release(Cast cast) {
        LivingEntity caster = cast.caster;
        LivingEntity target = cast.target;
        return switch (cast.spell) {
            case LINE, RINGS -> {
                double range = GreenRinneganBalance.SPIRIT.soulRange.get();
                // interrupted is true only when there is a target that is no longer an enemy, has
                // left the cast's level, is out of range or is separated by a cube. A cast without
                // a target fires at its stored aim.
                boolean interrupted = target != null
                        && (!enemy(caster, target) || target.m_9236_() != cast.level
                        || caster.m_20280_(target) > range * range
                        || GreenPerfectCube.separates(caster, target));
                // For a boss fork, canContinueCast returning false fails the release. releaseFork
                // returns a travel time, and interruption forces that to 0. A result of 0 calls
                // recover with 24 and fails; a positive travel schedules finalBite ahead on the
                // m_46467_ clock, so at 1000 with travel 15 the Cast lives until 1015.
                if (cast.fork != null && caster instanceof HajimeEntity boss) {
                    if (!NpcJutsuCasting.canContinueCast(boss)) yield false;
                    int travel = interrupted ? 0 : GreenEvokerFangs.releaseFork(boss, cast.fork);
                    if (travel == 0) {
                        NpcSupplementalJutsus.recover(boss, 24);
                    } else {
                        cast.finalBite = cast.level.m_46467_() + travel;
                    }
                    yield travel > 0;
                }
                yield !interrupted && GreenEvokerFangs.summon(
                        caster, target == null ? cast.aim : target.m_20182_(), cast.spell == Spell.RINGS);
            }
            case VEXES -> summonVexes(caster, target);
            case WOLOLO -> {
                // The sheep is checked again with eligibleSheep and the griefing event, since
                // either may have changed during the 40-tick warmup.
                if (target instanceof Sheep sheep
                        && eligibleSheep(caster, sheep)
                        && ForgeEventFactory.getMobGriefingEvent(cast.level, caster)) {
                    sheep.m_29855_(DyeColor.RED);
                    yield true;
                }
                yield false;
            }
        };
    }

    private static void castingParticles(Cast cast) {
        LivingEntity caster = cast.caster;
        // The heading is f_20883_ converted from degrees, plus a cosine wobble of at most 0.25
        // radians driven by f_19797_. The two particles sit 0.6 away on opposite sides along it; a
        // yaw of 0 gives offsets (+0.6, 0) and (-0.6, 0).
        double yaw = Math.toRadians(caster.f_20883_)
                + Math.cos(caster.f_19797_ * 0.6662) * 0.25;
        double x = Math.cos(yaw) * 0.6;
        double z = Math.sin(yaw) * 0.6;
        Vec3 color = cast.spell.color;
        for (int side = -1; side <= 1; side += 2) {
            // The count is 0, the spell color goes in the three offset arguments, and the speed is
            // 1.0.
            cast.level.m_8767_(
                    ParticleTypes.f_123811_, caster.m_20185_() + side * x,
                    caster.m_20188_() + 0.15, caster.m_20189_() + side * z,
                    0, color.f_82479_, color.f_82480_, color.f_82481_, 1.0);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per server level in the END phase and touches only that level's discards and
        // Casts.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) return;
        // Spirits queued by leaving are discarded here; any that already have m_213877_ set are
        // skipped.
        Set<SpiritFamiliarEntity> pending = PENDING_DISCARDS.remove(level);
        if (pending != null) {
            for (SpiritFamiliarEntity spirit : pending) {
                if (!spirit.m_213877_()) {
                    spirit.m_146870_();
                }
            }
        }
        CASTS.values().removeIf(cast -> {
            if (cast.level != level) return false;
            if (!valid(cast.caster, level)) return true;
            // A scheduled fork bite bypasses the duration limit: the Cast waits for finalBite,
            // then recover runs with 24 and the Cast ends.
            if (cast.finalBite > 0L && cast.caster instanceof HajimeEntity boss) {
                if (level.m_46467_() < cast.finalBite) return false;
                NpcSupplementalJutsus.recover(boss, 24);
                return true;
            }
            // For LINE, particles show on even ages, release happens at age 20 and removal at age
            // 40; WOLOLO releases at 40 and ends at 60.
            long age = level.m_46467_() - cast.start;
            if (age >= cast.spell.duration) return true;
            if (age % 2L == 0L) castingParticles(cast);
            if (!cast.released && age >= cast.spell.warmup) {
                // released is set before release runs, so release runs at most once per Cast.
                cast.released = true;
                if (!release(cast)) {
                    GreenRinneganEvents.fail(cast.caster, "spell_interrupted");
                    return true;
                }
                level.m_5594_(null, cast.caster.m_20183_(), SoundEvents.f_11862_,
                        cast.caster.m_5720_(), 1.0F, 1.0F);
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void leaving(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof SpiritFamiliarEntity spirit) {
            if (!spirit.m_213877_()) {
                PENDING_DISCARDS.computeIfAbsent(level, ignored -> new HashSet<>()).add(spirit);
            }
            if (spirit.caster() == null) return;
            FAMILIARS.computeIfPresent(spirit.caster().m_20148_(), (owner, vexes) -> {
                vexes.remove(spirit);
                return vexes.isEmpty() ? null : vexes;
            });
        } else if (event.getEntity() instanceof LivingEntity caster
                && (caster instanceof ServerPlayer || caster instanceof HajimeEntity)) {
            UUID id = caster.m_20148_();
            CASTS.remove(id);
            Set<SpiritFamiliarEntity> spirits = FAMILIARS.remove(id);
            if (spirits != null) {
                PENDING_DISCARDS.computeIfAbsent(level, ignored -> new HashSet<>()).addAll(spirits);
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        CASTS.clear();
        FAMILIARS.clear();
        PENDING_DISCARDS.clear();
    }
}
