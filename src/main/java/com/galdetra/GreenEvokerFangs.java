/*
 * Turns an owner, a target and a height band into grounded fang placements, then spawns them as
 * owned evoker fangs. pattern() and addFang() build line or ring patterns that canCast() and
 * summon() use at once, while markFork() plans a three-lane fork that releaseFork() rechecks and
 * spawns later. Both paths mark their rows through markRows(). Spawned fangs check their owner and
 * the cube walls every tick, and two event handlers cancel or rescale their hits.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class GreenEvokerFangs extends EvokerFangs {
    /**
     * Added to the largest released delay, so fangs with delays 0..7 report a finish of 15 ticks.
     */
    private static final int BITE_TICKS = 8;

    /**
     * Angle is in radians and drives both the placement and the rotation given to the base fang;
     * delay is the warm-up in ticks.
     */
    record Fang(Vec3 feet, float angle, int delay) {}

    private GreenEvokerFangs(final LivingEntity owner, final Fang fang) {
        super(owner.m_9236_(), fang.feet.f_82479_, fang.feet.f_82480_, fang.feet.f_82481_, fang.angle, fang.delay,
                owner);
    }

    /**
     * Builds the whole pattern only to test it; summon() rebuilds it, so terrain changes between
     * the two calls can give a different result.
     */
    static boolean canCast(final LivingEntity owner, final Vec3 target, final boolean radial) {
        return !pattern(owner, target, radial).isEmpty();
    }

    static boolean summon(final LivingEntity owner, final Vec3 target, final boolean radial) {
        var changed = false;
        for (final var fang : pattern(owner, target, radial)) {
            if (((ServerLevel) owner.m_9236_()).m_7967_(new GreenEvokerFangs(owner, fang))) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A centre lane aims at the target and two lanes turn a tenth of pi to either side, starting
     * at step 5 so they branch off 6.25 blocks out. Delay is step minus one, so a range of 10
     * gives delays 0..7 in the centre and 4..7 in each side lane. Fangs the owner's eyes cannot
     * reach are dropped before the rows are marked.
     */
    static List<Fang> markFork(final HajimeEntity owner, final Vec3 target, final int delay) {
        final var angle = (float) Mth.m_14136_(target.f_82481_ - owner.m_20189_(),
                target.f_82479_ - owner.m_20185_());
        final var minimum = Math.min(owner.m_20186_(), target.f_82480_);
        final var maximum = Math.max(owner.m_20186_(), target.f_82480_) + 1;
        final var pattern = new ArrayList<Fang>();
        for (var lane = -1; lane <= 1; lane++) {
            final var laneAngle = angle + lane * 3.1415927F / 10.0F;
            final var firstStep = lane == 0 ? 1 : 5;
            for (var step = firstStep; step <= 16; step++) {
                final var distance = 1.25 * step;
                if (distance > GreenRinneganBalance.SPIRIT.soulRange.get()) {
                    break;
                }
                addFang(pattern, owner, laneAngle, distance, minimum, maximum, step - 1);
            }
        }
        pattern.removeIf(fang -> !GreenSoulEvocation.reachable(owner, owner.m_146892_(),
                fang.feet.m_82520_(0.0, 0.35, 0.0)));
        markRows(owner, pattern, delay);
        return pattern;
    }

    /**
     * Merges consecutive fangs that share an angle, have delays rising by exactly one and keep
     * their feet within 0.05 of the run's first height. A skipped step, a slope or a new lane
     * starts a new run. A one-fang run is shown as a ring, and a longer run as a line from its
     * first fang to its last.
     */
    private static void markRows(final HajimeEntity owner, final List<Fang> pattern, final int delay) {
        var index = 0;
        while (index < pattern.size()) {
            final var first = pattern.get(index++);
            var last = first;
            while (index < pattern.size()) {
                final var next = pattern.get(index);
                // Exact float comparison holds because every fang in a lane was built from one
                // computed angle.
                if (next.angle != last.angle || next.delay != last.delay + 1
                        || Math.abs(next.feet.f_82480_ - first.feet.f_82480_) > 0.05) {
                    break;
                }
                last = next;
                index++;
            }
            final var start = first.feet.m_82520_(0.0, 0.12, 0.0);
            final var end = last.feet.m_82520_(0.0, 0.12, 0.0);
            // With 0, as releaseFork() passes, a run ending at delay 7 is marked with 9.
            final var markDelay = delay > 0 ? delay : last.delay + 2;
            final var shape = first == last ? JutsuVisuals.Shape.RING : JutsuVisuals.Shape.LINE;
            JutsuVisuals.send(owner, shape, start, end, 0x44F796, 0.35, markDelay);
        }
    }

    /**
     * Rechecks each planned fang because the world may have changed since planning: loaded,
     * non-empty ground, no block collision, no cube wall and still reachable. Only fangs that
     * actually spawn are re-marked. Returns the ticks until the last one finishes, or 0 if none
     * spawned.
     */
    static int releaseFork(final HajimeEntity owner, final List<Fang> pattern) {
        final var level = (ServerLevel) owner.m_9236_();
        final var released = new ArrayList<Fang>();
        var finish = 0;
        for (final var fang : pattern) {
            // Sampling 0.01 below the feet selects the supporting block even when the feet sit
            // exactly on a block boundary.
            final var ground = BlockPos.m_274446_(fang.feet.m_82520_(0.0, -0.01, 0.0));
            final var bounds = EntityType.f_20569_.m_20680_().m_20393_(fang.feet);
            // The box is shrunk by 1E-3 so that resting on the floor does not count as a block
            // collision.
            if (!level.m_46805_(ground)
                    || level.m_8055_(ground).m_60812_(level, ground).m_83281_()
                    || level.m_186434_(owner, bounds.m_82406_(1E-3)).iterator().hasNext()
                    || !sameSide(owner, bounds)
                    || !GreenSoulEvocation.reachable(owner, owner.m_146892_(), bounds.m_82399_())) {
                continue;
            }
            if (level.m_7967_(new GreenEvokerFangs(owner, fang))) {
                released.add(fang);
                finish = Math.max(finish, fang.delay + BITE_TICKS);
            }
        }
        markRows(owner, released, 0);
        return finish;
    }

    private static List<Fang> pattern(final LivingEntity owner, final Vec3 target, final boolean radial) {
        final var x = target.f_82479_ - owner.m_20185_();
        final var z = target.f_82481_ - owner.m_20189_();
        // Below 1E-4 blocks of horizontal offset the owner's yaw plus 90 degrees is used instead,
        // which matches the cos/sin placement in addFang(): yaw 0 gives pi/2 and puts fangs along
        // +z.
        final var angle = x * x + z * z < 1.0E-8
                ? (owner.m_146908_() + 90.0F) * 0.017453292F
                : (float) Mth.m_14136_(z, x);
        final var minimum = Math.min(target.f_82480_, owner.m_20186_());
        final var maximum = Math.max(target.f_82480_, owner.m_20186_()) + 1;
        final var pattern = new ArrayList<Fang>(16);
        // A line places up to 16 fangs 1.25 apart with delays 0..15, stopping at the range. A
        // radial pattern puts 5 fangs at radius 1.5 with delay 0, and 8 offset fangs at radius 2.5
        // with delay 3.
        if (!radial) {
            for (var index = 0; index < 16; index++) {
                final var distance = 1.25 * (index + 1);
                if (distance > GreenRinneganBalance.SPIRIT.soulRange.get()) {
                    return pattern;
                }
                addFang(pattern, owner, angle, distance, minimum, maximum, index);
            }
            return pattern;
        }
        for (var index = 0; index < 5; index++) {
            addFang(pattern, owner, angle + index * 6.2831855F / 5.0F, 1.5, minimum, maximum, 0);
        }
        for (var index = 0; index < 8; index++) {
            addFang(pattern, owner, angle + index * 6.2831855F / 8.0F + 1.2566371F, 2.5, minimum, maximum, 3);
        }
        return pattern;
    }

    /**
     * Adds at most one fang. It scans down from the band's top, capped below build height, to the
     * first spot whose lower block has a sturdy top face. If that spot fails the border or wall
     * checks, lower spots are not tried. With the owner at y 64 and the target at y 70, the scan
     * runs from 71 down to 63.
     */
    private static void addFang(final List<Fang> pattern, final LivingEntity owner, final float angle,
            final double distance, final double minimum, final double maximum, final int delay) {
        final var level = (ServerLevel) owner.m_9236_();
        final var x = owner.m_20185_() + Mth.m_14089_(angle) * distance;
        final var z = owner.m_20189_() + Mth.m_14031_(angle) * distance;
        var position = BlockPos.m_274561_(x, Math.min(maximum, level.m_151558_() - 1), z);
        if (!level.m_46805_(position)) {
            return;
        }
        final var lowest = Math.max(level.m_141937_(), Mth.m_14107_(minimum) - 1);
        while (position.m_123342_() >= lowest) {
            final var support = position.m_7495_();
            if (!level.m_8055_(support).m_60783_(level, support, Direction.UP)) {
                position = position.m_7495_();
                continue;
            }
            final var shape = level.m_8055_(position).m_60812_(level, position);
            // A bottom slab with a top of 0.5 raises the feet half a block; an empty shape leaves
            // them at the block's base.
            final var feet = new Vec3(x, position.m_123342_()
                    + (shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y)), z);
            final var bounds = EntityType.f_20569_.m_20680_().m_20393_(feet);
            final var border = level.m_6857_();
            final var insideBorder = bounds.f_82292_ <= level.m_151558_()
                    && bounds.f_82288_ >= border.m_61955_()
                    && bounds.f_82291_ <= border.m_61957_()
                    && bounds.f_82290_ >= border.m_61956_()
                    && bounds.f_82293_ <= border.m_61958_();
            if (insideBorder && sameSide(owner, bounds)) {
                pattern.add(new Fang(feet, angle, delay));
            }
            return;
        }
    }

    // True when the box neither crosses a cube wall nor is walled off from the owner's eyes.
    private static boolean sameSide(final LivingEntity owner, final AABB bounds) {
        final var level = (ServerLevel) owner.m_9236_();
        return !GreenPerfectCube.intersectsShell(level, bounds)
                && !GreenPerfectCube.blocks(level, owner.m_146892_(), bounds.m_82399_());
    }

    @Override
    public void m_8119_() {
        // The fang is discarded as soon as its owner fails the validity check or a cube wall cuts
        // its box, before it can bite.
        final var owner = m_19749_();
        if (GreenSoulEvocation.valid(owner, (ServerLevel) m_9236_()) && sameSide(owner, m_20191_())) {
            super.m_8119_();
        } else {
            m_146870_();
        }
    }

    public boolean m_142391_() {
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectAllies(final LivingAttackEvent event) {
        if (event.getSource().m_7640_() instanceof GreenEvokerFangs fang) {
            final var victim = event.getEntity();
            final var owner = fang.m_19749_();
            // The attack is cancelled when the owner is gone, when the victim is not an enemy, or
            // when a wall separates the victim from the fang or from the owner.
            if (owner == null || !GreenSoulEvocation.enemy(owner, victim)
                    || GreenPerfectCube.separates(fang, victim) || GreenPerfectCube.separates(owner, victim)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void applyFangDamage(final LivingHurtEvent event) {
        if (event.getSource().m_7640_() instanceof GreenEvokerFangs fang && fang.m_19749_() != null) {
            final var owner = fang.m_19749_();
            final var base = GreenRinneganBalance.SPIRIT.jawsDamage.get().floatValue();
            // Scales the damage by strength over 6, with the configured jaws damage as the base: a
            // 6-point bite at strength 9 becomes 9.
            event.setAmount(event.getAmount()
                    * JutsuMastery.strength(owner, "green_rinnegan", "soul_evocation", base)
                    / 6.0F);
        }
    }
}
