/*
 * Straight-flying lightning projectile that deals its own damage instead of using vanilla entity
 * collision. Each server tick it sweeps the path ahead, damages the living targets in that sweep
 * once each, and stops at the first wall found unless a Forge impact handler cancels it. Otherwise
 * the inherited snowball tick moves it and its rotation is turned to face its velocity. It ends on
 * a block hit or after 36 ticks, while clients only draw trailing particles.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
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

public class LightningDragonEntity extends Snowball implements DragonBulletAnimatable {
    private static final int MAX_LIFETIME_TICKS = 36;
    private static final float DAMAGE = 10.0f;
    private static final double KNOCKBACK = 1.6;
    /**
     * UUIDs of entities already hit, so a target crossed on several ticks is damaged once per
     * projectile.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public LightningDragonEntity(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Returns zero gravity, so the flight stays on its launch line.
     */
    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    /**
     * Vanilla entity hits are turned off; all entity damage comes from damageEntitiesAlongPath.
     */
    @Override
    protected boolean m_5603_(Entity target) {
        return false;
    }

    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_) {
            DragonProjectileGeometry.Flight flight = DragonProjectileGeometry.sweep(this);
            this.damageEntitiesAlongPath(flight);
            // onProjectileImpact returns true when the impact is cancelled, so only an uncancelled
            // wall hit moves the projectile to the contact point and ends it before the inherited
            // tick runs.
            if (flight.wall() != null && !ForgeEventFactory.onProjectileImpact(this, flight.wall())) {
                this.m_146884_(flight.wall().m_82450_());
                this.m_6532_(flight.wall());
                return;
            }
        }
        super.m_8119_();
        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() > 1.0E-4) {
            double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
            // Yaw and pitch in degrees come from atan2 of the velocity, skipped at near-zero speed
            // where the angle has no meaning.
            this.m_146922_((float)(Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * 57.2957763671875));
            this.m_146926_((float)(-Mth.m_14136_(velocity.f_82480_, horizontal) * 57.2957763671875));
        }
        if (!this.m_9236_().f_46443_) {
            if (this.f_19797_ >= MAX_LIFETIME_TICKS) {
                this.finish();
            }
            return;
        }
        // Clients spawn six particles per tick within ±0.85 horizontally and ±0.7 vertically, the
        // first of a different type.
        if (this.m_213877_()) return;
        for (int i = 0; i < 6; i++) {
            double ox = this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 1.7;
            double oy = this.m_20186_() + (this.f_19796_.m_188500_() - 0.5) * 1.4;
            double oz = this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 1.7;
            this.m_9236_().m_7106_(i == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175830_, ox, oy, oz, 0.0, 0.0, 0.0);
        }
    }

    private void damageEntitiesAlongPath(DragonProjectileGeometry.Flight flight) {
        Entity owner = this.m_19749_();
        for (LivingEntity target : DragonProjectileGeometry.targets(this, flight)) {
            // add returns false for a UUID already in the set, which skips that target.
            if (!this.damagedEntities.add(target.m_20148_())) continue;
            if (target.m_6469_(this.m_269291_().m_269390_(this, owner), DAMAGE)) {
                target.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 100, 0));
                Vec3 velocity = this.m_20184_();
                if (velocity.m_82556_() > 1.0E-4) {
                    // Adds 1.6 along the flight direction plus 0.25 upward to the target's current
                    // motion: flying along (2,0,0) adds (1.6,0.25,0).
                    Vec3 knockback = velocity.m_82541_().m_82490_(KNOCKBACK);
                    target.m_20256_(target.m_20184_().m_82520_(knockback.f_82479_, knockback.f_82480_ + 0.25, knockback.f_82481_));
                    target.f_19864_ = true;
                }
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Entity hits are ignored here; a block hit ends the projectile only on the server.
        if (!this.m_9236_().f_46443_ && result.m_6662_() == HitResult.Type.BLOCK) {
            this.finish();
        }
    }

    private void finish() {
        // Prevents a second burst if finish runs after removal; the ServerLevel cast relies on
        // both callers being on the server branch.
        if (this.m_213877_()) return;
        var level = (ServerLevel)this.m_9236_();
        level.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 90, 1.5, 1.2, 1.5, 0.25);
        level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 20, 1.0, 0.8, 1.0, 0.12);
        this.m_146870_();
    }
}
