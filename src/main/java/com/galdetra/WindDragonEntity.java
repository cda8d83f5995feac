/*
 * Implements a short-lived wind projectile that damages each living target along its swept path
 * once and pushes it along the flight direction. On the server, each tick first asks
 * DragonProjectileGeometry.sweep for the segment travelled and damages the targets it reports. It
 * then either stops at a reported wall or runs the inherited snowball tick. The client side only
 * emits trail particles. finish() ends the projectile after MAX_LIFETIME_TICKS or on a block hit,
 * spawning two particle bursts and then calling m_146870_().
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WindDragonEntity extends Snowball implements DragonBulletAnimatable {
    private static final int MAX_LIFETIME_TICKS = 36;
    private static final float DAMAGE = 10.0F;
    private static final double KNOCKBACK = 2.2D;

    /**
     * UUIDs of every target already processed; because add() returns false for a repeat, one
     * projectile never damages the same entity twice, even across ticks.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public WindDragonEntity(EntityType<? extends Snowball> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return false;
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            DragonProjectileGeometry.Flight flight = DragonProjectileGeometry.sweep(this);
            // Damage is applied before the wall check, so targets reported for this tick's flight
            // are hit even when the tick ends on a block.
            damageEntitiesAlongPath(flight);
            if (flight.wall() != null
                    && !ForgeEventFactory.onProjectileImpact(this, flight.wall())) {
                // Generic projectile movement advances past the hit in the second half of this
                // tick; prevent that tunneling completely before resolving the block impact.
                m_146884_(flight.wall().m_82450_());
                // m_6532_ is called directly and the method returns, skipping super.m_8119_() and
                // the lifetime check for this tick.
                m_6532_(flight.wall());
                return;
            }
        }
        super.m_8119_();
        Vec3 movement = m_20184_();
        // Recomputed only when m_82556_ exceeds 1.0E-4, otherwise the values set last time remain;
        // horizontal is the x/z length, so x 3 and z 4 give 5.
        if (movement.m_82556_() > 1.0E-4D) {
            double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
            m_146922_((float) (Mth.m_14136_(movement.f_82479_, movement.f_82481_) * 57.2957763671875D));
            m_146926_((float) (-(Mth.m_14136_(movement.f_82480_, horizontal) * 57.2957763671875D)));
        }
        if (!m_9236_().f_46443_) {
            // f_19797_ is compared against MAX_LIFETIME_TICKS, so from 36 onward finish() runs,
            // and only on the server branch.
            if (f_19797_ >= MAX_LIFETIME_TICKS) {
                finish();
            }
        } else if (!m_213877_()) {
            // Seven particles per client tick: i of 0, 3 and 6 use f_123759_, and the other four
            // use f_123796_, each randomly offset (scaled 1.8 sideways and 1.5 vertically) and
            // drifting at -0.08 times the movement.
            for (int i = 0; i < 7; i++) {
                m_9236_().m_7106_(
                        i % 3 == 0 ? ParticleTypes.f_123759_ : ParticleTypes.f_123796_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5D) * 1.8D,
                        m_20186_() + (f_19796_.m_188500_() - 0.5D) * 1.5D,
                        m_20189_() + (f_19796_.m_188500_() - 0.5D) * 1.8D,
                        -movement.f_82479_ * 0.08D, -movement.f_82480_ * 0.08D, -movement.f_82481_ * 0.08D);
            }
        }
    }

    private void damageEntitiesAlongPath(DragonProjectileGeometry.Flight flight) {
        Entity owner = m_19749_();
        for (LivingEntity target : DragonProjectileGeometry.targets(this, flight)) {
            // Short-circuiting means m_6469_ is never called for a repeat UUID; a first-time
            // target is recorded even when m_6469_ returns false, so it is not retried.
            if (!damagedEntities.add(target.m_20148_())
                    || !target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) {
                continue;
            }
            Vec3 movement = m_20184_();
            if (movement.m_82556_() > 1.0E-4D) {
                // The push is added to the target's existing m_20184_: the movement passed through
                // m_82541_, scaled by KNOCKBACK, plus 0.45 on the y component; with negligible
                // movement, the target is damaged but not pushed.
                Vec3 impulse = movement.m_82541_().m_82490_(KNOCKBACK);
                target.m_20256_(target.m_20184_()
                        .m_82520_(impulse.f_82479_, impulse.f_82480_ + 0.45D, impulse.f_82481_));
                target.f_19864_ = true;
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Only BLOCK results end the projectile here; any other result type does nothing in this
        // method.
        if (!m_9236_().f_46443_ && result.m_6662_() == HitResult.Type.BLOCK) {
            finish();
        }
    }

    private void finish() {
        if (m_213877_()) {
            return;
        }
        // Both callers reach finish() only after finding f_46443_ false, which this ServerLevel
        // cast relies on; the m_213877_() guard above skips a second set of bursts.
        ServerLevel server = (ServerLevel) m_9236_();
        server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_(), m_20189_(),
                110, 1.7D, 1.4D, 1.7D, 0.32D);
        server.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_(), m_20189_(),
                35, 1.2D, 1.0D, 1.2D, 0.2D);
        m_146870_();
    }
}
