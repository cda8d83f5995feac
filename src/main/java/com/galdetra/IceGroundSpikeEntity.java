package com.galdetra;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * A stationary ice spike that rises out of the ground and strikes each enemy
 * it touches once before it disappears.
 */
public final class IceGroundSpikeEntity extends Snowball {
	private static final int LIFETIME_TICKS = 30;
	/**
	 * UUIDs of victims already hit. The set lives as long as the spike, so each enemy is hit at
	 * most once even though erupt() runs on every call.
	 */
	private final Set<UUID> struck = new HashSet<>();

	public IceGroundSpikeEntity(EntityType<? extends Snowball> type, Level level) {
		super(type, level);
		m_20242_(true);
	}

	@Override protected float m_7139_() { return 0.0F; }

	@Override
	public void m_8119_() {
		m_20334_(0.0, 0.0, 0.0);
		super.m_8119_();
		// erupt() and removal run only where f_46443_ is false. Otherwise the method returns right
		// after super.m_8119_().
		if (m_9236_().f_46443_) return;
		erupt();
		// With LIFETIME_TICKS at 30, the spike is removed on the first call where f_19797_ reaches
		// 30.
		if (f_19797_ >= LIFETIME_TICKS) m_146870_();
	}

	/**
	 * Damages, slows, freezes and lifts every enemy overlapping one of the
	 * spike's pieces, at most once per enemy.
	 */
	private void erupt() {
		LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
		List<AABB> pieces = IceGroundSpikeGeometry.boxes(this, f_19797_);
		// get(0) needs a non-empty list; boxes() always returns six. The union is only a coarse
		// query box.
		AABB volume = pieces.get(0);
		for (AABB piece : pieces) volume = volume.m_82367_(piece);
		for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, volume,
				entity -> entity != owner && entity.m_6084_()
						&& (owner == null || WaterReleaseJutsus.enemy(owner, entity)))) {
			// The union also covers gaps between crown pieces, so a victim must overlap at least
			// one real piece.
			if (struck.contains(victim.m_20148_()) || pieces.stream().noneMatch(piece -> piece.m_82381_(victim.m_20191_())))
				continue;
			// An ice column cannot damage anybody through blocks between
			// the spike origin and the opponent's body.
			if (m_9236_().m_45547_(new ClipContext(
					m_20182_().m_82520_(0, 0.15, 0), victim.m_20191_().m_82399_(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS)
				continue;
			// Recorded before m_6469_ is tried, so a victim whose hit is refused is not retried on
			// later calls.
			struck.add(victim.m_20148_());
			if (victim.m_6469_(m_269291_().m_269390_(this, owner), 8.0F)) {
				victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 2, false, true));
				// Adds 180 but never exceeds m_146891_(). For example, 100 with a cap of 140 gives
				// 140.
				victim.m_146917_(Math.min(victim.m_146891_(), victim.m_146888_() + 180));
				victim.m_20256_(victim.m_20184_().m_82520_(0, 0.55, 0));
				victim.f_19864_ = true;
			}
		}
		// Particles are sent only on the call where f_19797_ is 1.
		if (f_19797_ == 1 && m_9236_() instanceof ServerLevel server)
			server.m_8767_(ParticleTypes.f_175821_, m_20185_(), m_20186_() + 1.0, m_20189_(),
					20, 0.45, 0.9, 0.45, 0.06);
	}

	@Override
	protected boolean m_5603_(Entity target) { return false; }

	@Override
	protected void m_6532_(HitResult hit) {
		// Collisions never end the spike; only its lifetime does.
	}
}
