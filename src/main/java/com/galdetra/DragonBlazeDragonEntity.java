/*
 * A gravity-free projectile that deals its own hits: on the server, each tick sweeps the coming
 * flight path through DragonProjectileGeometry, damages, ignites and knocks back living targets
 * there, and stops at the first wall the sweep reports unless the impact event is cancelled.
 * Vanilla entity collision is switched off, so block hits and the lifetime limit are the only ways
 * it ends, both through finish(). The client only draws a trail of particles.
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

/**
 * Dragon Blaze's dragon projectile. It burns and knocks back each entity
 * along its path once, and bursts on hitting a block or when its lifetime ends.
 */
public final class DragonBlazeDragonEntity extends Snowball implements DragonBulletAnimatable {
	/**
	 * At the usual 20 ticks per second, 36 ticks is 1.8 seconds of flight.
	 */
	private static final int MAX_LIFETIME_TICKS = 36;
	private static final float DAMAGE = 12.0F;
	private static final double KNOCKBACK = 1.8;

	/**
	 * Holds the UUID of each target already hit, so one target takes damage at most once over the
	 * projectile's life.
	 */
	private final Set<UUID> damagedEntities = new HashSet<>();
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

	public DragonBlazeDragonEntity(EntityType<? extends Snowball> type, Level level) {
		super(type, level);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animationCache;
	}

	@Override
	protected float m_7139_() { return 0.0F; }

	@Override
	protected boolean m_5603_(Entity entity) { return false; }

	@Override
	public void m_8119_() {
		if (!m_9236_().f_46443_) {
			DragonProjectileGeometry.Flight flight = DragonProjectileGeometry.sweep(this);
			damageEntitiesAlongPath(flight);
			// The wall is only used when the impact event is not cancelled; the projectile then
			// moves to the hit point and bursts there, skipping the normal move.
			if (flight.wall() != null && !ForgeEventFactory
				.onProjectileImpact(this, flight.wall())) {
				m_146884_(flight.wall().m_82450_());
				m_6532_(flight.wall());
				return;
			}
		}
		super.m_8119_();
		Vec3 movement = m_20184_();
		// Rotation is skipped when speed is near zero, so atan2 never gets a zero vector.
		if (movement.m_82556_() > 0.0001D) {
			double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
			m_146922_((float) (Mth.m_14136_(movement.f_82479_, movement.f_82481_) * (180.0F / (float) Math.PI)));
			m_146926_((float) (-Mth.m_14136_(movement.f_82480_, horizontal) * (180.0F / (float) Math.PI)));
		}
		if (!m_9236_().f_46443_) {
			if (f_19797_ >= MAX_LIFETIME_TICKS) finish();
		} else if (!m_213877_()) {
			for (int i = 0; i < 6; i++) {
				double x = m_20185_() + (f_19796_.m_188500_() - 0.5D) * 1.8D;
				double y = m_20186_() + (f_19796_.m_188500_() - 0.5D) * 1.5D;
				double z = m_20189_() + (f_19796_.m_188500_() - 0.5D) * 1.8D;
				m_9236_().m_7106_(i == 0 ? ParticleTypes.f_123771_ : ParticleTypes.f_123799_,
					x, y, z, 0.0D, 0.015D, 0.0D);
			}
		}
	}

	private void damageEntitiesAlongPath(DragonProjectileGeometry.Flight flight) {
		Entity owner = m_19749_();
		for (LivingEntity target : DragonProjectileGeometry.targets(this, flight)) {
			// The UUID is stored before damage is tried, so a target that refuses the damage is
			// not tried again.
			if (!damagedEntities.add(target.m_20148_())) continue;
			if (!target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) continue;
			// 5 * 20 is 100 ticks of burning.
			DragonBlazeEvents.ignite(target, 5 * 20);
			Vec3 movement = m_20184_();
			if (movement.m_82556_() > 0.0001D) {
				// Normalised velocity scaled by KNOCKBACK, plus 0.3 lift: a velocity of (2, 0, 0)
				// gives a push of (1.8, 0.3, 0).
				Vec3 impulse = movement.m_82541_().m_82490_(KNOCKBACK);
				target.m_20256_(target.m_20184_().m_82520_(impulse.f_82479_,
					impulse.f_82480_ + 0.3D, impulse.f_82481_));
				target.f_19864_ = true;
			}
		}
	}

	@Override
	protected void m_6532_(HitResult hit) {
		if (m_9236_().f_46443_ || hit.m_6662_() != HitResult.Type.BLOCK) return;
		finish();
	}

	private void finish() {
		// The removed check means a wall hit and the end of the lifetime in the same tick still
		// burst only once.
		if (m_213877_()) return;
		ServerLevel server = (ServerLevel) m_9236_();
		server.m_8767_(ParticleTypes.f_123799_, m_20185_(), m_20186_(), m_20189_(),
			85, 1.6D, 1.3D, 1.6D, 0.2D);
		server.m_8767_(ParticleTypes.f_123771_, m_20185_(), m_20186_(), m_20189_(),
			24, 1.2D, 1.0D, 1.2D, 0.08D);
		server.m_8767_(ParticleTypes.f_123760_, m_20185_(), m_20186_(), m_20189_(),
			18, 1.0D, 0.8D, 1.0D, 0.12D);
		m_146870_();
	}
}
