/*
 * Defines a large summoned barrier entity that uses a GeckoLib animation cache but registers no
 * animation controllers. Its collision box is built from the entity's yaw, so the wide side always
 * lies across the facing direction. The static summon method creates the entity three blocks in
 * front of the caster and turns it to the caster's facing. It then re-applies the position so the
 * box is rebuilt for that facing, and spawns particles on the server.
 */
package com.galdetra;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AnimalPathPandaEntity extends SummonedBarrierEntity implements GeoEntity {

	/**
	 * Also used in summon as the distance, in blocks, between the caster and the spawn point.
	 */
	public static final float MODEL_SCALE = 3.0F;
	public static final float WIDTH = 8.0F;
	public static final float HEIGHT = 7.5F;
	public static final float DEPTH = 4.5F;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public AnimalPathPandaEntity(EntityType<? extends AnimalPathPandaEntity> type, Level level) {
		super(type, level);
	}

	/** The box is wider along the facing's sideways axis and shallower along the facing axis. */
	@Override
	protected AABB m_142242_() {
		// Yaw is snapped to a horizontal direction. For example, facing east (X axis) gives an X
		// half-extent of DEPTH/2 = 2.25 and a Z half-extent of WIDTH/2 = 4.0, and the box rises
		// HEIGHT (7.5) from the feet.
		Direction facing = Direction.m_122364_(this.m_146908_());
		boolean eastWest = facing.m_122434_() == Direction.Axis.X;
		double sideX = (eastWest ? DEPTH : WIDTH) * 0.5D;
		double sideZ = (eastWest ? WIDTH : DEPTH) * 0.5D;
		return new AABB(this.m_20185_() - sideX, this.m_20186_(), this.m_20189_() - sideZ,
				this.m_20185_() + sideX, this.m_20186_() + HEIGHT, this.m_20189_() + sideZ);
	}

	static boolean summon(LivingEntity caster) {
		// The caster's facing normal scaled by 3. For example, facing south (0,0,1) places the
		// panda at +3 on Z.
		Vec3 position = caster.m_20182_().m_82549_(Vec3.m_82528_(caster.m_6350_().m_122436_()).m_82490_(MODEL_SCALE));
		AnimalPathPandaEntity panda = AbilitySummoning.create(caster, GaldeTra.ANIMAL_PATH_PANDA.get(), position);
		if (panda == null) return false;
		// The yaw must be set before the position is re-applied on the next line, because the box
		// shape depends on the yaw.
		panda.m_146922_(caster.m_6350_().m_122435_());
		panda.m_146884_(panda.m_20182_());
		((ServerLevel)caster.m_9236_()).m_8767_(ParticleTypes.f_123759_, panda.m_20185_(), panda.m_20186_() + 1.0D, panda.m_20189_(), 60, 2.0D, 1.0D, 2.0D, 0.08D);
		return true;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
