/*
 * Each tick, on the branch where f_46443_ is false, the projectile sweeps its path through
 * DragonProjectileGeometry. It damages the living targets reported there and stops at a reported
 * wall unless the Forge impact event cancels it. Otherwise the parent tick moves it and its facing
 * is realigned to its velocity. It ends through finish, after 36 ticks or on a block hit, while
 * the other branch only draws trailing particles.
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

public class WaterDragonEntity extends Snowball implements DragonBulletAnimatable
{
    private static final int MAX_LIFETIME_TICKS = 36;
    private static final float DAMAGE = 10.0F;
    private static final double KNOCKBACK = 1.6D;

    /**
     * Kept across ticks: a target reported on several ticks is damaged at most once per
     * projectile, because add returns false for a UUID already present.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public WaterDragonEntity(final EntityType<? extends Snowball> type, final Level level)
    {
        super(type, level);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
    {
        return this.animationCache;
    }

    @Override
    protected float m_7139_()
    {
        return 0.0F;
    }

    /**
     * Rejects every entity, so entity damage comes only from damageEntitiesAlongPath.
     */
    @Override
    protected boolean m_5603_(final Entity hitEntity)
    {
        return false;
    }

    @Override
    public void m_8119_()
    {
        NpcJutsuCasting.trackProjectile(this);
        if (!m_9236_().f_46443_) {
            final DragonProjectileGeometry.Flight flight = DragonProjectileGeometry.sweep(this);
            damageEntitiesAlongPath(flight);
            // onProjectileImpact returns true when the event is cancelled, and then the wall is
            // ignored; otherwise the entity moves to the hit point, m_6532_ runs, and returning
            // skips the parent tick so it cannot pass the wall.
            if (flight.wall() != null && !ForgeEventFactory.onProjectileImpact(this, flight.wall())) {
                m_146884_(flight.wall().m_82450_());
                m_6532_(flight.wall());
                return;
            }
        }
        super.m_8119_();

        final Vec3 delta = m_20184_();
        // Skipped for near-zero velocity so a stalled projectile keeps its last facing instead of
        // one computed from a zero vector.
        if (delta.m_82556_() > 1.0E-4D) {
            final double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
            m_146922_((float) (Mth.m_14136_(delta.f_82479_, delta.f_82481_) * 57.2957763671875D));
            m_146926_((float) (-Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875D));
        }

        if (!m_9236_().f_46443_) {
            // The return keeps the particle loop below off this branch.
            if (this.f_19797_ >= MAX_LIFETIME_TICKS) {
                finish();
            }
            return;
        }

        if (m_213877_()) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            final double x = m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D;
            final double y = m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * 1.4D;
            final double z = m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D;
            m_9236_().m_7106_(ParticleTypes.f_123769_, x, y, z, 0.0D, 0.0D, 0.0D);
        }
    }

    private void damageEntitiesAlongPath(final DragonProjectileGeometry.Flight flight)
    {
        final Entity owner = m_19749_();
        for (final LivingEntity target : DragonProjectileGeometry.targets(this, flight)) {
            if (!this.damagedEntities.add(target.m_20148_())) {
                continue;
            }
            // Knockback follows only when m_6469_ returns true; e.g. velocity (2, 0, 0) normalises
            // to (1, 0, 0), scales to (1.6, 0, 0), and the target gains (1.6, 0.25, 0).
            if (target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) {
                final Vec3 movement = m_20184_();
                if (movement.m_82556_() > 1.0E-4D) {
                    final Vec3 push = movement.m_82541_().m_82490_(KNOCKBACK);
                    target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, push.f_82480_ + 0.25D, push.f_82481_));
                    target.f_19864_ = true;
                }
            }
        }
    }

    @Override
    protected void m_6532_(final HitResult result)
    {
        if (!m_9236_().f_46443_ && result.m_6662_() == HitResult.Type.BLOCK) {
            finish();
        }
    }

    private void finish()
    {
        // The cast below relies on finish being called only where f_46443_ is false.
        if (m_213877_()) {
            return;
        }
        ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123769_,
                m_20185_(), m_20186_(), m_20189_(), 70, 1.5D, 1.2D, 1.5D, 0.3D);
        m_146870_();
    }
}
