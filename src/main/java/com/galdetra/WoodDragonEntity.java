/*
 * Projectile that sweeps its flight path on the server each tick and deals fixed damage to the
 * nearest eligible enemy of its owner; a successful hit binds that target through
 * WoodReleaseJutsus.dragonBind and ends the projectile. Hitting a block, losing a living owner in
 * the same level, or reaching 60 ticks also ends it, each through finish, which bursts oak
 * particles and removes it. On both sides the rotation follows the velocity, and the client trails
 * oak particles.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WoodDragonEntity extends Snowball implements DragonBulletAnimatable {
    /**
     * Compared with f_19797_ after the parent tick; at 60 the server calls finish.
     */
    private static final int MAX_LIFETIME_TICKS = 60;
    private static final float DAMAGE = 10.0F;
    /**
     * Holds UUIDs already tried, added before damage, so no target is ever hit twice, even one
     * whose damage was refused.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public WoodDragonEntity(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        return false;
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // The sweep runs before the parent tick; if a hit already removed the projectile,
            // nothing else runs.
            DragonProjectileGeometry.Flight flight = DragonProjectileGeometry.sweep(this);
            damageEntitiesAlongPath(flight);
            if (m_213877_()) {
                return;
            }
            // A wall ends the flight only when the Forge impact event is not cancelled; the
            // projectile moves to the hit point first.
            if (flight.wall() != null && !ForgeEventFactory.onProjectileImpact(this, flight.wall())) {
                m_146884_(flight.wall().m_82450_());
                m_6532_(flight.wall());
                return;
            }
        }

        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        Vec3 movement = m_20184_();
        // The threshold skips rotation for a near-zero velocity; 57.2957... converts the atan2
        // radians to degrees.
        if (movement.m_82556_() > 0.0001D) {
            double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
            m_146922_((float) (Mth.m_14136_(movement.f_82479_, movement.f_82481_) * 57.2957763671875D));
            m_146926_((float) (-Mth.m_14136_(movement.f_82480_, horizontal) * 57.2957763671875D));
        }
        // The server stops here after the lifetime check; the particle trail below is client-only.
        if (!m_9236_().f_46443_) {
            if (this.f_19797_ >= MAX_LIFETIME_TICKS) {
                finish();
            }
            return;
        }
        if (m_213877_()) {
            return;
        }
        // Four particles per tick, scattered up to ±0.85 horizontally and ±0.7 vertically.
        BlockParticleOption oak = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49999_.m_49966_());
        for (int i = 0; i < 4; i++) {
            m_9236_().m_7106_(oak,
                    m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D,
                    m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * 1.4D,
                    m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D,
                    0.0D, 0.0D, 0.0D);
        }
    }

    private void damageEntitiesAlongPath(DragonProjectileGeometry.Flight flight) {
        Entity owner = m_19749_();
        // Without a living owner alive in the same level, the projectile ends at once.
        if (!(owner instanceof LivingEntity caster) || !caster.m_6084_() || caster.m_9236_() != m_9236_()) {
            finish();
            return;
        }
        // Candidates must be the caster's enemies, pass caster::m_142582_, not count as friendly
        // damage and not be the caster's own tamed animal; they are then tried nearest first by
        // squared distance.
        for (LivingEntity target : DragonProjectileGeometry.targets(this, flight).stream()
                .filter(entity -> CanonJutsuEvents.enemy(caster, entity))
                .filter(caster::m_142582_)
                .filter(entity -> !NinjaTeams.friendlyDamage(entity, caster))
                .filter(entity -> !(entity instanceof TamableAnimal pet) || !caster.m_20148_().equals(pet.m_21805_()))
                .sorted(Comparator.comparingDouble(entity -> entity.m_20238_(m_20182_())))
                .toList()) {
            // The first accepted hit binds and ends the flight; a refused hit moves on to the next
            // candidate.
            if (damagedEntities.add(target.m_20148_())
                    && target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) {
                WoodReleaseJutsus.dragonBind(caster, target);
                finish();
                return;
            }
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // Only block hits end the projectile; other hit types do nothing here.
        if (!m_9236_().f_46443_ && hit.m_6662_() == HitResult.Type.BLOCK) {
            finish();
        }
    }

    private void finish() {
        // The removed check lets several end paths call this safely in one tick; every caller runs
        // server-side, which the ServerLevel cast relies on.
        if (m_213877_()) {
            return;
        }
        BlockParticleOption oak = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49999_.m_49966_());
        ((ServerLevel) m_9236_()).m_8767_(oak, m_20185_(), m_20186_(), m_20189_(), 70, 1.5D, 1.2D, 1.5D, 0.18D);
        m_146870_();
    }
}
