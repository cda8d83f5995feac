/*
 * Projectile built on Snowball that, on the server, sweeps its flight path through
 * DragonProjectileGeometry each tick before moving. It damages each living entity on the path at
 * most once and stops with a particle burst on an uncanceled wall hit, a block hit or after
 * MAX_LIFETIME_TICKS. On both sides it turns its yaw and pitch to follow its velocity. Only the
 * client spawns trail particles.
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

public class FireDragonEntity extends Snowball implements DragonBulletAnimatable{
    private static final int MAX_LIFETIME_TICKS = 36;
    private static final float DAMAGE = 10.0F;
    private static final double KNOCKBACK = 1.6D;
    /**
     * Entries are never removed, so any entity is damaged at most once per projectile even if
     * later sweeps return it again.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public FireDragonEntity(EntityType<? extends Snowball> type, Level level){
        super(type, level);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache(){
        return this.animationCache;
    }

    @Override
    protected float m_7139_(){
        return 0;
    }

    /**
     * Returns false for every entity passed in; all entity damage comes from
     * damageEntitiesAlongPath instead.
     */
    @Override
    protected boolean m_5603_(Entity entity){
        return false;
    }

    @Override
    public void m_8119_(){
        if(!m_9236_().f_46443_){
            DragonProjectileGeometry.Flight flight = DragonProjectileGeometry.sweep(this);
            damageEntitiesAlongPath(flight);
            // If the Forge impact event is not canceled, the projectile snaps to the wall hit
            // point and finishes. It then returns early so the inherited tick never moves it past
            // the wall.
            if (flight.wall() != null && !ForgeEventFactory.onProjectileImpact(this, flight.wall())){
                m_146884_(flight.wall().m_82450_());
                m_6532_(flight.wall());
                return;
            }
        }

        super.m_8119_();

        Vec3 movement = m_20184_();
        if(movement.m_82556_() > 0.0001D){
            // 57.2957763671875 converts radians to degrees. Pitch uses the horizontal speed, so
            // straight-down motion (0,-1,0) gives atan2(-1,0) = -90 degrees, negated to 90.
            double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
            m_146922_((float)(Mth.m_14136_(movement.f_82479_, movement.f_82481_) * 57.2957763671875D));
            m_146926_((float)(-Mth.m_14136_(movement.f_82480_, horizontal) * 57.2957763671875D));
        }

        // The server only checks lifetime: once f_19797_ reaches 36, finish runs. Particles below
        // are client-only.
        if(!m_9236_().f_46443_){
            if(this.f_19797_ >= MAX_LIFETIME_TICKS) finish();
            return;
        }
        if(m_213877_()) return;
        // Five particles per tick are scattered in a 1.7 by 1.4 by 1.7 box around the projectile;
        // the first uses a different particle type.
        for(int i = 0; i < 5; i++){
            double x = m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D;
            double y = m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * 1.4D;
            double z = m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D;
            m_9236_().m_7106_(i == 0 ? ParticleTypes.f_123756_ : ParticleTypes.f_123744_, x, y, z,
                    0, 0.015D, 0);
        }
    }

    private void damageEntitiesAlongPath(DragonProjectileGeometry.Flight flight){
        Entity owner = this.m_19749_();
        for (LivingEntity target : DragonProjectileGeometry.targets(this, flight)) {
            // The UUID is recorded before damage is tried, so a target whose m_6469_ returns false
            // is not retried on later ticks.
            if(!this.damagedEntities.add(target.m_20148_())) continue;
            if(!target.m_6469_(this.m_269291_().m_269390_(this, owner), DAMAGE)) continue;
            target.m_20254_(5);
            Vec3 movement = this.m_20184_();
            // Knockback is the unit direction of travel times 1.6 plus 0.25 upward. A velocity of
            // (3,0,0) adds (1.6, 0.25, 0) to the target's movement.
            if(movement.m_82556_() > 0.0001D){
                Vec3 impulse = movement.m_82541_().m_82490_(KNOCKBACK);
                target.m_20256_(target.m_20184_().m_82520_(
                        impulse.f_82479_, impulse.f_82480_ + 0.25D, impulse.f_82481_));
                target.f_19864_ = true;
            }
        }
    }

    @Override
    protected void m_6532_(HitResult hit){
        // Only block hits finish the projectile here; entity results are ignored.
        if(!m_9236_().f_46443_ && hit.m_6662_() == HitResult.Type.BLOCK) finish();
    }

    private void finish(){
        // The guard stops a second burst when a wall hit and the lifetime check both reach finish.
        // The ServerLevel cast holds because every caller runs only on the server.
        if(m_213877_()) return;
        ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(),
                70, 1.5D, 1.2D, 1.5D, 0.18D);
        ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_(), m_20189_(),
                18, 1.1D, 0.9D, 1.1D, 0.08D);
        m_146870_();
    }
}
