/*
 * Defines a giant summoned snake with GeckoLib animations: a movement loop, a constant tongue loop
 * and a bite triggered by successful attacks. Each caster may have one living Aoda, tracked by a
 * UUID stored in the caster's persistent data under a fixed key. aodaSummonPosition computes and
 * validates the spot, and summonAoda recomputes it and only spawns when the requested spot agrees.
 * The culling box is inflated so the long tail stays visible.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AodaEntity extends SummonedSnakeEntity implements GeoEntity {

	/**
	 * Persistent-data key holding the active Aoda's UUID, also handed to the parent class through
	 * activeSummonKey.
	 */
	private static final String ACTIVE_AODA = "galdetra:active_aoda";
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.aoda.coiled_idle");
	private static final RawAnimation SLITHER = RawAnimation.begin().thenLoop("animation.aoda.slither");
	private static final RawAnimation TONGUE = RawAnimation.begin().thenLoop("animation.aoda.tongue");

	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

	public AodaEntity(EntityType<? extends AodaEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public boolean isGiant() {
		return true;
	}

	@Override
	protected String activeSummonKey() {
		return ACTIVE_AODA;
	}

	/** Enlarged culling box so the long tail keeps rendering. */
	@Override
	public AABB m_6921_() {
		// Grows the box on every side by the tail length plus 4 blocks.
		return this.m_20191_().m_82400_(GiantSummonSize.AODA_TAIL + 4.0F);
	}

	@Override
	public boolean m_7327_(Entity target) {
		boolean hit = super.m_7327_(target);
		if (hit && !this.m_9236_().f_46443_) {
			// The controller and animation names must match the "bite" controller registered
			// below, or the trigger does nothing.
			this.triggerAnim("bite", "bite");
		}
		return hit;
	}

	/** Only one living Aoda per caster; returns null when one is active or the spot is invalid. */
	public static Vec3 aodaSummonPosition(Player caster) {
		if (caster.m_9236_() instanceof ServerLevel level) {
			// A stored UUID blocks summoning only while it resolves to a living Aoda, so a stale
			// or dead entry is ignored.
			if (caster.getPersistentData().m_128403_(ACTIVE_AODA)) {
				Entity active = level.m_8791_(caster.getPersistentData().m_128342_(ACTIVE_AODA));
				if (active instanceof AodaEntity && active.m_6084_()) return null;
			}
			Vec3 pos = GiantSummonSize.position(caster, 3);
			if (!GiantSummonSize.validPosition(caster, pos)) return null;
			return pos;
		}
		// Always null on the client.
		return null;
	}

	/** Summons only when the requested position matches the currently allowed summon position. */
	public static boolean summonAoda(Player caster, Vec3 desiredPos) {
		if (!(caster.m_9236_() instanceof ServerLevel server) || desiredPos == null) return false;
		Vec3 p = aodaSummonPosition(caster);
		if (p == null) return false;
		// Rejects requests more than 0.1 blocks away (squared distance over 0.01). For example, an
		// offset of 0.05 gives 0.0025 and passes.
		if (p.m_82557_(desiredPos) > 0.01D) return false;
		AodaEntity aoda = AbilitySummoning.create(caster, GaldeTra.AODA.get(), desiredPos);
		if (aoda == null) return false;
		aoda.configure(caster);
		// 160 particles are centred 5 blocks above the spawn point and spread 4 × 5 × 4.
		server.m_8767_(ParticleTypes.f_123759_, desiredPos.f_82479_, desiredPos.f_82480_ + 5.0D,
				desiredPos.f_82481_, 160, 4.0D, 5.0D, 4.0D, 0.06D);
		return true;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Movement blends over 12 ticks between slither and idle, and the tongue loops all the
		// time. The bite controller stays stopped unless it is triggered through triggerAnim.
		controllers.add(new AnimationController<>(this, "movement", 12, state ->
				state.setAndContinue(state.isMoving() ? SLITHER : IDLE)));
		controllers.add(new AnimationController<>(this, "tongue", 0, state -> state.setAndContinue(TONGUE)));
		controllers.add(new AnimationController<>(this, "bite", 0, state -> PlayState.STOP)
				.triggerableAnim("bite", RawAnimation.begin().thenPlay("animation.aoda.bite")));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animationCache;
	}
}
