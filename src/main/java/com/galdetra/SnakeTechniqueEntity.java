/*
 * Draws a serpent linking a caster to a target. The entity holds only synced entity ids, a lane
 * number and a binding flag, so each client can rebuild its pose from the two live entities every
 * frame. A strike lunges from beside the caster to the target's mid-height and back over 14 ticks.
 * A binding coil sits at a lane angle around the target and lasts only 4 ticks unless refresh is
 * called again. configure sets the data and the expiry, and matches lets callers find an existing
 * coil to refresh. The server tick discards the entity on expiry, when either end is gone or fails
 * m_6084_, or when the two ends are more than 32 blocks apart. Nothing is written to save data,
 * and the animations depend on the binding flag.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A visual-only serpent and bite attachment between a caster and a target.
 * It never damages or grabs; it only follows the two entities until it expires.
 */
public final class SnakeTechniqueEntity extends Entity implements GeoEntity {
	/**
	 * Entity ids rather than references are synced so the client can look up both ends; each is -1
	 * until configure runs.
	 */
	private static final EntityDataAccessor<Integer> CASTER =
			SynchedEntityData.m_135353_(SnakeTechniqueEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> TARGET =
			SynchedEntityData.m_135353_(SnakeTechniqueEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> LANE =
			SynchedEntityData.m_135353_(SnakeTechniqueEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> BINDING =
			SynchedEntityData.m_135353_(SnakeTechniqueEntity.class, EntityDataSerializers.f_135035_);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Game time at which the server discards this entity. It is neither synced nor saved, and is
	 * set only by configure and refresh.
	 */
	private long expiresAt;

	public SnakeTechniqueEntity(EntityType<? extends SnakeTechniqueEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
		m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(CASTER, -1);
		f_19804_.m_135372_(TARGET, -1);
		f_19804_.m_135372_(LANE, 0);
		f_19804_.m_135372_(BINDING, false);
	}

	void configure(LivingEntity caster, LivingEntity target, int lane, boolean binding) {
		f_19804_.m_135381_(CASTER, caster.m_19879_());
		f_19804_.m_135381_(TARGET, target.m_19879_());
		f_19804_.m_135381_(LANE, lane);
		f_19804_.m_135381_(BINDING, binding);
		// A binding coil lasts 4 ticks and a strike 14, which matches the end of the lunge timing
		// in visualPosition.
		expiresAt = m_9236_().m_46467_() + (binding ? 4 : 14);
		// The entity starts at its tick-0 pose, so its spawn position already matches where it is
		// drawn.
		m_146884_(visualPosition(0.0F));
	}

	/**
	 * Only binding coils can match, so refresh is never aimed at a strike.
	 */
	boolean matches(LivingEntity caster, LivingEntity target, int lane) {
		return isBinding() && f_19804_.m_135370_(CASTER) == caster.m_19879_()
				&& f_19804_.m_135370_(TARGET) == target.m_19879_() && f_19804_.m_135370_(LANE) == lane;
	}

	void refresh() {
		// Extends the coil to 4 ticks from now, so a caller must keep calling this to hold the
		// coil.
		expiresAt = m_9236_().m_46467_() + 4L;
	}

	public boolean isBinding() { return f_19804_.m_135370_(BINDING); }
	private Entity caster() { return m_9236_().m_6815_(f_19804_.m_135370_(CASTER)); }
	private Entity target() { return m_9236_().m_6815_(f_19804_.m_135370_(TARGET)); }

	public float modelScale() { return isBinding() ? 0.32f : 0.18f; }
	/** Distance of a coil from the target's centre, kept just outside its hitbox. */
	public double coilRadius() {
		// The radius is half the target's width plus 0.16, with a floor of 0.45; a target 0.6 wide
		// gives 0.46 and one 2 wide gives 1.16.
		return target() == null ? 0.55 : Math.max(0.45, target().m_20205_() / 2.0 + 0.16);
	}

	private Vec3 start(float partialTick) {
		Entity caster = caster();
		Entity target = target();
		if (caster == null || target == null) return m_20182_();
		// The lunge starts 0.35 below the caster's eye height.
		Vec3 base = caster.m_20318_(partialTick).m_82520_(0.0, caster.m_20192_() - 0.35, 0.0);
		// The cross product with up gives a horizontal sideways axis, along which lane 0 shifts
		// −0.25, lane 1 stays centred and lane 2 shifts +0.25.
		Vec3 side = target.m_20182_().m_82546_(base).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
		return base.m_82549_(side.m_82490_((f_19804_.m_135370_(LANE) - 1) * 0.25));
	}

	public Vec3 visualPosition(float partialTick) {
		Entity target = target();
		if (target == null) return m_20182_();
		if (isBinding()) {
			// Lanes sit 120° apart and each climbs by 28% of the target's height, so lane 2 is at
			// 240° and 0.12 + 0.56 × height.
			double angle = f_19804_.m_135370_(LANE) * Math.PI * 2.0 / 3.0;
			Vec3 center = target.m_20318_(partialTick).m_82520_(
					Math.cos(angle) * coilRadius(),
					0.12 + f_19804_.m_135370_(LANE) * target.m_20206_() * 0.28,
					Math.sin(angle) * coilRadius());
			return center;
		}
		float age = f_19797_ + partialTick;
		// The reach fraction rises as age/5 to 1 by tick 5, holds until tick 10, then falls as (14
		// − age)/4 to a floor of 0.04 at tick 14; age 12 gives 0.5.
		double lifetime = Math.max(0.04, Math.min(1.0F, age <= 10.0F ? age / 5.0F : (14.0F - age) / 4.0F));
		// The body moves from the lane start toward the target's mid-height by that fraction.
		return start(partialTick).m_165921_(target.m_20318_(partialTick).m_82520_(0.0, target.m_20206_() * 0.5, 0.0), lifetime);
	}

	public Vec3 direction(float partialTick) {
		if (isBinding()) {
			double angle = f_19804_.m_135370_(LANE) * Math.PI * 2.0 / 3.0;
			// A coil faces along its circle's tangent, which is perpendicular to the radius at its
			// lane angle.
			return new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
		}
		Vec3 diff = visualPosition(partialTick).m_82546_(start(partialTick));
		// A near-zero offset falls back to a fixed −Z heading rather than normalising a
		// zero-length vector.
		return diff.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, -1.0) : diff.m_82541_();
	}

	public double extension(float partialTick) {
		// The 0.1 minimum keeps the drawn body from shrinking to nothing.
		return Math.max(0.1, visualPosition(partialTick).m_82554_(start(partialTick)));
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Only the server discards the entity, and every side repositions it to the end-of-tick
		// pose with partial tick 1.0.
		if (!m_9236_().f_46443_ && (m_9236_().m_46467_() >= expiresAt || caster() == null
				|| target() == null || !caster().m_6084_() || !target().m_6084_()
				|| caster().m_20280_(target()) > 32 * 32)) {
			m_146870_();
			return;
		}
		m_146884_(visualPosition(1.0F));
	}

	@Override
	public AABB m_6921_() { return m_20191_().m_82400_(16.0); }

	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The tongue loops always; the bite controller loops idle for coils, and for strikes plays
		// the bite once and then holds it.
		controllers.add(new AnimationController<>(this, "tongue", 0,
				state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation.manda.tongue"))));
		controllers.add(new AnimationController<>(this, "bite", 0,
				state -> state.setAndContinue(isBinding()
						? RawAnimation.begin().thenLoop("animation.manda.idle")
						: RawAnimation.begin().thenPlayAndHold("animation.manda.bite"))));
	}
}
