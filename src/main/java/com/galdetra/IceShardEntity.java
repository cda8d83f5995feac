/*
 * A thrown ice projectile lasting at most 30 ticks: the server removes it when it expires or hits
 * anything, while the client trails particles as long as it exists. An entity hit deals 6 damage
 * and, only if that damage is accepted by a living target, adds a slowing effect and freezing. A
 * persistent-data flag narrows the possible targets when a player threw it.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Thrown ice needle that slows and freezes whatever it hits. */
public final class IceShardEntity extends Snowball {
	private static final int MAX_LIFETIME_TICKS = 30;
	private static final float DAMAGE = 6.0f;

	public IceShardEntity(EntityType<? extends Snowball> type, Level level) {
		super(type, level);
	}

	@Override protected float m_7139_() { return 0.0f; }

	@Override
	public void m_8119_() {
		NpcJutsuCasting.trackProjectile(this);
		super.m_8119_();
		// Expiry is decided only on the server; the client branch only draws particles.
		if (!m_9236_().f_46443_ && f_19797_ >= MAX_LIFETIME_TICKS) {
			m_146870_();
		} else if (m_9236_().f_46443_ && !m_213877_()) {
			m_9236_().m_7106_(ParticleTypes.f_175821_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
		}
	}

	@Override
	protected boolean m_5603_(Entity target) {
		// The flag only applies to a player thrower; otherwise the base rule alone decides.
		if (getPersistentData().m_128471_("galdetra:mirror_needle")
				&& m_19749_() instanceof Player caster) {
			// Returning false skips the caster's allies and some players, so the needle passes
			// them by.
			if (caster.m_7307_(target)) return false;
			if (target instanceof Player player && (!caster.m_7099_(player) || player.m_7500_()))
				return false;
		}
		return super.m_5603_(target);
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		Entity target = result.m_82443_();
		Entity owner = m_19749_();
		// The effects depend on the damage call returning true, so a target that rejects the
		// damage is neither slowed nor frozen, and the owner is never hit.
		if (!m_9236_().f_46443_ && target != owner
				&& target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)
				&& target instanceof LivingEntity living) {
			living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true));
			// Freezing grows by 140 per hit but is capped at the first value read from the target.
			living.m_146917_(Math.min(living.m_146891_(), living.m_146888_() + 140));
		}
	}

	@Override
	protected void m_6532_(HitResult result) {
		// The base handling runs first so an entity hit reaches the damage code before the shard
		// is removed; any hit, block or entity, ends it.
		super.m_6532_(result);
		if (!m_9236_().f_46443_) {
			((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_175821_,
					m_20185_(), m_20186_(), m_20189_(), 24, 0.35, 0.35, 0.35, 0.08);
			m_146870_();
		}
	}
}
