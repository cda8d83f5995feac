/*
 * Defines a hostile boss with a boss bar that tracks its health fraction, a water beam fired
 * through shootWaterBeam by outside callers, and melee that stands down while a bomb charges or a
 * beam runs. Each server AI update first resets the beam counter if no shot came since the
 * previous update, then runs the goals, then refreshes the bar and copies the bomb-charging state
 * from NpcJutsuCasting. The beam traces up to 24 blocks, draws particles and hits enemies inside a
 * cone that widens with distance, each only with a clear line from the beam's mouth.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Isobu boss: a water beam that needs a clear line of sight, melee attacks while no bomb or beam is
 * in progress, and a blue boss bar.
 */
public final class IsobuEntity extends Monster implements GeoEntity {
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.isobu.idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.isobu.walk");
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
	private final ServerBossEvent bossEvent = new ServerBossEvent(
			Component.m_237115_("entity.galdetra.isobu"), BossEvent.BossBarColor.BLUE,
			BossEvent.BossBarOverlay.PROGRESS);
	private int bombCooldown = 80;
	/**
	 * 1 while NpcJutsuCasting reports a bomb charging, otherwise 0; refreshed every AI update.
	 */
	private int bombCharge;
	private int beamCooldown = 40;
	/**
	 * Consecutive AI updates with a beam shot; also paces the beam sound.
	 */
	private int beamTicks;
	/**
	 * Set by each shot and checked at the next AI update, which is how a stopped beam is detected.
	 */
	private boolean beamFired;

	public IsobuEntity(EntityType<? extends IsobuEntity> type, Level level) {
		super(type, level);
		f_21364_ = 100;
		m_274367_(1.5F);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.m_33035_()
				.m_22268_(Attributes.f_22276_, 500.0)
				.m_22268_(Attributes.f_22281_, 20.0)
				.m_22268_(Attributes.f_22282_, 2.0)
				.m_22268_(Attributes.f_22278_, 1.0)
				.m_22268_(Attributes.f_22279_, 0.23)
				.m_22268_(Attributes.f_22277_, 48.0)
				.m_22268_(Attributes.f_22284_, 16.0);
	}

	@Override
	protected void m_8099_() {
		f_21345_.m_25352_(0, new FloatGoal(this));
		// Melee is both kept from starting and stopped mid-attack while a bomb charges or a beam
		// is active.
		f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
			@Override
			public boolean m_8036_() {
				return bombCharge == 0 && beamTicks == 0 && super.m_8036_();
			}

			@Override
			public boolean m_8045_() {
				return bombCharge == 0 && beamTicks == 0 && super.m_8045_();
			}
		});
		f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8));
		f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
		f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
		f_21346_.m_25352_(1, new HurtByTargetGoal(this));
		f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void m_8024_() {
		// Beam ticks count consecutive updates with a beam call and clear once the beam stops.
		if (!beamFired) beamTicks = 0;
		// Cleared before the goals run, so only a shot after this point keeps the count going at
		// the next update.
		beamFired = false;
		super.m_8024_();
		// Bar progress is current over maximum health, e.g. 250 of 500 gives 0.5.
		bossEvent.m_142711_(m_21223_() / m_21233_());
		bombCharge = NpcJutsuCasting.chargingBomb(this) ? 1 : 0;
	}

	void shootWaterBeam(Vec3 direction) {
		if (!(m_9236_() instanceof ServerLevel level)) return;
		// Beam starts 2.8 blocks above the feet; the direction is used as given, so with a unit
		// vector the mouth is 3 blocks out and the trace 24 blocks long.
		Vec3 start = m_20182_().m_82520_(0.0, 2.8, 0.0);
		Vec3 mouth = start.m_82549_(direction.m_82490_(3.0));
		// A block between body and mouth cancels the whole shot, including its sound and tick
		// count.
		if (!clearBeamLine(start, mouth)) return;
		// Fluids are ignored, so the beam ends at the first colliding block or at the trace end.
		BlockHitResult block = level.m_45547_(new ClipContext(mouth, mouth.m_82549_(direction.m_82490_(24.0)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		Vec3 end = block.m_82450_();
		double distance = mouth.m_82554_(end);
		JutsuVisuals.send(this, JutsuVisuals.Shape.LINE, mouth, end, 0x239FEF, 0.8, 2);
		for (double along = 0.0; along < distance; along += 0.6) {
			Vec3 point = mouth.m_82549_(direction.m_82490_(along));
			// Particle spread grows with distance: 0.15 at the mouth, 1.05 at 20 blocks.
			double wideness = 0.15 + along * 0.045;
			level.m_8767_(ParticleTypes.f_123769_, point.f_82479_, point.f_82480_, point.f_82481_, 5,
					wideness, wideness, wideness, 0.025);
		}
		// Coarse search in the beam's box grown by 2.5, limited to entities CanonJutsuEvents
		// counts as enemies.
		for (LivingEntity target : level.m_6443_(LivingEntity.class,
				new AABB(mouth, end).m_82400_(2.5), entity -> CanonJutsuEvents.enemy(this, entity))) {
			Vec3 centre = target.m_20191_().m_82399_().m_82546_(mouth);
			double along = centre.m_82526_(direction);
			// Hit radius widens by 0.06 per block plus half the target's width, e.g. a 0.6-wide
			// target at 10 blocks gets 0.4 + 0.6 + 0.3 = 1.3.
			double beamRadius = 0.4 + along * 0.06 + target.m_20205_() * 0.5;
			// Targets behind the mouth, past the end, or farther from the axis than that radius
			// are skipped; comparing squares avoids a square root.
			if (along < 0.0 || along > distance
					|| centre.m_82546_(direction.m_82490_(along)).m_82556_() > beamRadius * beamRadius) continue;
			// A second trace to the target's eyes stops the widened cone from reaching round
			// blocks.
			if (!clearBeamLine(mouth, target.m_146892_())) continue;
			target.m_20095_();
			// Knockback follows the beam horizontally with a fixed upward push, applied only when
			// the damage went through.
			if (target.m_6469_(m_269291_().m_269333_(this), 10.0F)) {
				target.m_5997_(direction.f_82479_ * 1.2, 0.2, direction.f_82481_ * 1.2);
				target.f_19864_ = true;
			}
		}
		// The count is read before the increment, so sound plays on the first beam tick and every
		// sixth after it.
		if (beamTicks % 6 == 0) m_5496_(SoundEvents.f_11917_, 3.0F, 0.6F);
		beamTicks++;
		beamFired = true;
	}

	/**
	 * True only when no colliding block lies on the segment; fluids never block it.
	 */
	private boolean clearBeamLine(Vec3 start, Vec3 end) {
		return m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
	}

	@Override
	public boolean m_6040_() {
		return true;
	}

	@Override
	public boolean m_6785_(double distanceSquared) {
		return false;
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Each player the boss becomes visible to joins the bar; the matching override below
		// removes them.
		bossEvent.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		bossEvent.m_6539_(player);
	}

	@Override
	public void m_6593_(Component name) {
		super.m_6593_(name);
		// The bar title follows the display name here on rename and again after saved data loads.
		bossEvent.m_6456_(m_5446_());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		bossEvent.m_6456_(m_5446_());
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Movement blends over 4 ticks between walk and idle; the actions controller plays nothing
		// until its beam animation is triggered by name.
		controllers.add(new AnimationController<>(this, "movement", 4,
				state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
		controllers.add(new AnimationController<>(this, "actions", 0, state -> PlayState.STOP)
				.triggerableAnim("beam", RawAnimation.begin().thenPlay("animation.isobu.beam")));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animationCache;
	}
}
