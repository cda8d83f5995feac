/*
 * Launches, steers and detonates the Ten Tails barrage projectiles, which are
 * CanonJutsuProjectileEntity instances with a Flight attached. launch picks a flight time from the
 * distance, spawns the projectile on a straight line and hands it the Flight. tick is meant to run
 * once per projectile tick: it re-aims at the destination, refreshes the warning ring every fifth
 * tick and calls detonate on arrival, returning true once the projectile is discarded. Flight
 * holds the clamped blast values and the countdown, and saves them to NBT.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ten Tails barrage bombs. Each projectile flies to a fixed destination, marking the target area
 * on the way, and explodes on arrival.
 */
final class TenTailsBarrageBomb {
    /**
     * Used only to choose the flight time; the actual per-tick step is the distance divided by the
     * clamped tick count.
     */
    static final double FLIGHT_SPEED = 1.6;
    static final int MIN_FLIGHT_TICKS = 20;
    static final int MAX_FLIGHT_TICKS = 60;

    private TenTailsBarrageBomb() {}

    static CanonJutsuProjectileEntity launch(LivingEntity owner, Vec3 mouth,
            Vec3 destination, double radius, float damage) {
        return launch(owner, mouth, destination, radius, damage, false);
    }

    static CanonJutsuProjectileEntity launchColossal(LivingEntity owner, Vec3 mouth,
            Vec3 destination, double radius, float damage) {
        return launch(owner, mouth, destination, radius, damage, true);
    }

    private static CanonJutsuProjectileEntity launch(LivingEntity owner, Vec3 mouth,
            Vec3 destination, double radius, float damage, boolean colossal) {
        // Returns null for a level that is not a ServerLevel, a non-finite point, or a destination
        // block that fails m_46805_.
        if (!(owner.m_9236_() instanceof ServerLevel level)
                || !finite(mouth) || !finite(destination)
                || !level.m_46805_(BlockPos.m_274446_(destination))) {
            return null;
        }
        CanonJutsuProjectileEntity bomb = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(level);
        if (bomb == null) return null;
        // ceil(distance / 1.6) clamped to 20..60: 40 blocks give 25 ticks, 10 blocks give 7,
        // raised to 20, and 200 blocks give 125, cut to 60.
        int flightTicks = Mth.m_14045_(
                (int) Math.ceil(mouth.m_82554_(destination) / FLIGHT_SPEED), MIN_FLIGHT_TICKS, MAX_FLIGHT_TICKS);
        bomb.m_5602_(owner);
        bomb.m_146884_(mouth);
        bomb.configureTenTailsBarrage(new Flight(destination, radius, damage, flightTicks, colossal));
        // Covers the straight line in exactly flightTicks steps; tick recomputes the velocity from
        // then on.
        bomb.m_20256_(destination.m_82546_(mouth).m_82490_(1.0 / flightTicks));
        level.m_7967_(bomb);
        level.m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                SoundEvents.f_11705_, SoundSource.HOSTILE, 2.0F, 0.55F);
        return bomb;
    }

    static void warn(LivingEntity owner, Vec3 center, double radius) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        Vec3 ring = center.m_82520_(0.0, 0.12, 0.0);
        // Fixed top byte, with the low 24 bits from the owner id and the destination block hash,
        // so repeated warnings for one owner and destination pass the same key.
        int key = 0x4b000000 | ((31 * owner.m_19879_()
                + BlockPos.m_274446_(center).hashCode()) & 0xffffff);
        JutsuVisuals.refresh(owner, JutsuVisuals.Shape.RING, ring, ring, 0xbd49f0,
                radius, 8, key);
        level.m_8767_(ParticleTypes.f_123760_, center.f_82479_, center.f_82480_ + 0.3,
                center.f_82481_, 3, 0.3, 0.2, 0.3, 0.0);
    }

    static boolean tick(CanonJutsuProjectileEntity bomb, Flight flight) {
        // The projectile is dropped without exploding when the owner is missing, fails m_6084_ or
        // is an incapacitated Ten Tails, or when the destination fails m_46805_.
        if (!(bomb.m_9236_() instanceof ServerLevel level)
                || !(bomb.m_19749_() instanceof LivingEntity owner)
                || !owner.m_6084_()
                || owner instanceof TenTailsFirstFormEntity beast && beast.isIncapacitated()
                || !level.m_46805_(BlockPos.m_274446_(flight.destination))) {
            bomb.m_146870_();
            return true;
        }
        // Detonates once the countdown is spent or m_82557_ to the destination is below 0.1.
        if (flight.remaining <= 0 || bomb.m_20182_().m_82557_(flight.destination) < 0.1) {
            detonate(bomb, owner, flight.destination, flight);
            bomb.m_146870_();
            return true;
        }
        // Re-aimed each tick as the remaining offset over the remaining ticks: 6 blocks with 3
        // ticks left gives 2 per tick. This corrects drift, so the last step lands on the
        // destination.
        Vec3 velocity = flight.destination.m_82546_(bomb.m_20182_())
                .m_82490_(1.0 / flight.remaining);
        // Tests the segment this tick will cover, with size 0.8.
        if (RashomonBarrier.hit(level, bomb.m_20182_(),
                bomb.m_20182_().m_82549_(velocity), 0.8) != null) {
            // A Rashomon wall stops the bomb without detonating it.
            bomb.m_146870_();
            return true;
        }
        bomb.m_20256_(velocity);
        // Tested before the decrement, so the warning repeats on every fifth remaining tick.
        if (flight.remaining % 5 == 0) {
            warn(owner, flight.destination, flight.radius);
        }
        flight.remaining--;
        return false;
    }

    static void detonate(CanonJutsuProjectileEntity bomb, LivingEntity owner,
            Vec3 center, Flight flight) {
        if (!(bomb.m_9236_() instanceof ServerLevel level)) return;
        Vec3 origin = center.m_82520_(0.0, 0.2, 0.0);
        // The box uses the radius on each axis, the distance test below trims it to a sphere, and
        // CanonJutsuEvents.enemy filters the candidates.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(flight.radius), e -> CanonJutsuEvents.enemy(owner, e))) {
            double distance = Math.sqrt(victim.m_20238_(center));
            // Only victims with an unobstructed block-collider line from 0.2 above the centre to
            // m_146892_ are hit.
            if (distance <= flight.radius && level.m_45547_(new ClipContext(origin,
                    victim.m_146892_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, bomb)).m_6662_() == HitResult.Type.MISS) {
                // Damage falls linearly to 65% at the edge: damage 20, radius 10 and distance 5
                // give 20 × 0.825 = 16.5.
                float amount = flight.damage * (float) (1.0 - 0.35 * distance / flight.radius);
                // No knockback when m_6469_ reports the damage was not applied.
                if (!victim.m_6469_(bomb.m_269291_().m_269390_(bomb, owner), amount)) continue;
                // Horizontal unit direction from the centre to the victim, passed negated to
                // m_147240_.
                Vec3 away = victim.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0).m_82541_();
                victim.m_147240_(1.15, -away.f_82479_, -away.f_82481_);
                victim.f_19864_ = true;
                // Players also get the new motion sent directly, so their client sees the push.
                if (victim instanceof ServerPlayer player) {
                    player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(victim));
                }
            }
        }
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.3,
                center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123799_, center.f_82479_, center.f_82480_ + 0.5,
                center.f_82481_, 42, flight.radius * 0.4, 0.8, flight.radius * 0.4, 0.12);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0F, 0.65F);
    }

    /**
     * Discards every barrage projectile of this owner within 160 blocks of its bounding box,
     * whatever its destination.
     */
    static void clear(LivingEntity owner) {
        for (CanonJutsuProjectileEntity bomb : owner.m_9236_().m_6443_(CanonJutsuProjectileEntity.class,
                owner.m_20191_().m_82400_(160.0), e -> e.isTenTailsBarrage() && e.m_19749_() == owner)) {
            bomb.m_146870_();
        }
    }

    private static boolean finite(Vec3 position) {
        return Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_);
    }

    /**
     * Per-projectile state: a fixed destination and clamped blast values, plus remaining, the
     * countdown that tick decrements.
     */
    static final class Flight {
        final Vec3 destination;
        final double radius;
        final float damage;
        final boolean colossal;
        int remaining;

        Flight(Vec3 destination, double radius, float damage, int remaining) {
            this(destination, radius, damage, remaining, false);
        }

        Flight(Vec3 destination, double radius, float damage, int remaining, boolean colossal) {
            this.destination = destination;
            this.colossal = colossal;
            // Radius is clamped to 0.5..12, or 0.5..15 when colossal, with 4.5 for non-finite
            // input. Damage is clamped to 0..1000, with 12 for non-finite input. remaining is
            // clamped to 0..60.
            this.radius = Double.isFinite(radius)
                    ? Mth.m_14008_(radius, 0.5, colossal ? 15.0 : 12.0) : 4.5;
            this.damage = Float.isFinite(damage) ? Mth.m_14036_(damage, 0.0F, 1000.0F) : 12.0F;
            this.remaining = Mth.m_14045_(remaining, 0, MAX_FLIGHT_TICKS);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("X", destination.f_82479_);
            tag.m_128347_("Y", destination.f_82480_);
            tag.m_128347_("Z", destination.f_82481_);
            tag.m_128347_("Radius", radius);
            tag.m_128350_("Damage", damage);
            tag.m_128405_("Remaining", remaining);
            // Written only when true; load reads a missing flag as false.
            if (colossal) tag.m_128379_("Colossal", true);
            return tag;
        }

        /**
         * Returns null for a non-finite destination. Otherwise the values go back through the
         * constructor, so loaded data is clamped again.
         */
        static Flight load(CompoundTag tag) {
            Vec3 destination = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            return finite(destination) ? new Flight(destination, tag.m_128459_("Radius"),
                    tag.m_128457_("Damage"), tag.m_128451_("Remaining"),
                    tag.m_128471_("Colossal")) : null;
        }
    }
}
