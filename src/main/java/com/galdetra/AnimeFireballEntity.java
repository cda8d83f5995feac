/*
 * One projectile class serves both the regular and phoenix-flower fireballs (told apart by a
 * synced flag) and the dragon fireball (told apart by its entity type). Each tick, non-dragon
 * shots keep a steady speed and fizzle on water. The first tick records the origin, the parent
 * tick moves the shot, and the shot is then discarded past 96 blocks of travel or its lifetime.
 * After that, the client draws a trail and the server moves a light block along with the
 * projectile, which is cleaned up on removal. Block and entity hits share the same owner and
 * friend filter; regular shots burst and burn, while dragon shots place dragon fire or deal flat
 * damage and ignite.
 */
package com.galdetra;

import com.galdetra.client.AnimeFireballRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class AnimeFireballEntity extends SmallFireball {
	/**
	 * Registered with a default of false in the data-definition override. It is read on both
	 * sides, for the hitbox size and for the strength key used on impact.
	 */
	private static final EntityDataAccessor<Boolean> PHOENIX_FLOWER = SynchedEntityData.m_135353_(AnimeFireballEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Kept squared so it can be compared with a squared distance without a square root.
	 */
	private static final double MAX_RANGE_SQUARED = 96 * 96;
	private static final int MAX_LIFETIME_TICKS = 100;
	private static final int DRAGON_LIFETIME_TICKS = 30;

	private double originX;
	private double originY;
	private double originZ;
	/**
	 * Ensures the origin is captured only once, on the first tick, from the position the shot had
	 * when it started ticking.
	 */
	private boolean originSet;
	/**
	 * Block position of the light block this projectile placed, or null when none is tracked.
	 */
	private BlockPos lightPosition;

	public AnimeFireballEntity(EntityType<? extends SmallFireball> type, Level level) {
		super(type, level);
		this.m_37010_(new ItemStack((ItemLike) GaldeTra.ANIME_FIREBALL_ITEM.get()));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PHOENIX_FLOWER, false);
	}

	public void setPhoenixFlower(boolean phoenixFlower) {
		this.f_19804_.m_135381_(PHOENIX_FLOWER, phoenixFlower);
		// Refreshes the dimensions so the 0.45 scale below takes effect as soon as the flag
		// changes.
		this.m_6210_();
	}

	public boolean isPhoenixFlower() {
		return this.f_19804_.m_135370_(PHOENIX_FLOWER);
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		EntityDimensions dimensions = super.m_6972_(pose);
		return this.isPhoenixFlower() ? dimensions.m_20388_(0.45F) : dimensions;
	}

	@Override
	public ItemStack m_7846_() {
		return new ItemStack((ItemLike) GaldeTra.ANIME_FIREBALL_ITEM.get());
	}

	@Override
	public boolean m_6051_() {
		return false;
	}

	@Override
	public void m_8119_() {
		NpcJutsuCasting.trackProjectile(this);
		// Non-dragon shots with near-zero power get power = motion × (1/f − 1), where f is the
		// factor returned by the overridden call. Since the parent tick adds power and then scales
		// by f, the speed stays unchanged. For example, f = 0.95 gives about 0.0526 × motion.
		if (!this.m_9236_().f_46443_ && !this.isDragonFireball() && this.f_36813_ * this.f_36813_ + this.f_36814_ * this.f_36814_ + this.f_36815_ * this.f_36815_ < 1.0e-12) {
			Vec3 motion = this.m_20184_();
			double acceleration = 1.0 / this.m_6884_() - 1.0;
			this.f_36813_ = motion.f_82479_ * acceleration;
			this.f_36814_ = motion.f_82480_ * acceleration;
			this.f_36815_ = motion.f_82481_ * acceleration;
		}
		// Fizzle out when the next step of travel runs into water.
		if (!this.m_9236_().f_46443_ && !this.isDragonFireball()) {
			// Traces from the current position to where the next step would end. Fluid.ANY makes
			// water count as a hit.
			BlockHitResult obstruction = this.m_9236_().m_45547_(
					new ClipContext(this.m_20182_(), this.m_20182_().m_82549_(this.m_20184_()),
							ClipContext.Block.COLLIDER,
							ClipContext.Fluid.ANY, this));
			// Returning here skips the origin setup and the parent tick, so a shot that meets
			// water never moves into it.
			if (obstruction.m_6662_() != HitResult.Type.MISS
					&& this.m_9236_().m_6425_(obstruction.m_82425_()).m_205070_(FluidTags.f_13131_)) {
				((ServerLevel)this.m_9236_()).m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 12,
						0.4D, 0.4D, 0.4D, 0.02D);
				this.m_146870_();
				return;
			}
		}
		if (!this.originSet) {
			this.originX = this.m_20185_();
			this.originY = this.m_20186_();
			this.originZ = this.m_20189_();
			this.originSet = true;
		}
		super.m_8119_();
		// The parent tick may already have removed the shot on impact, so the checks below are
		// skipped in that case.
		if (this.m_213877_())
			return;
		if (!this.m_9236_().f_46443_ && this.m_20069_()) {
			this.m_146870_();
			return;
		}
		double travelledSquared = this.m_20275_(this.originX, this.originY, this.originZ);
		// Removes the shot after 96 blocks of straight-line distance from the origin, or after 100
		// ticks (30 for dragon fireballs).
		if (!this.m_9236_().f_46443_ && (travelledSquared >= MAX_RANGE_SQUARED || this.f_19797_ >= (this.isDragonFireball() ? DRAGON_LIFETIME_TICKS : MAX_LIFETIME_TICKS))) {
			this.m_146870_();
			return;
		}
		if (this.m_9236_().f_46443_) {
			this.spawnAnimeTrail();
		} else {
			this.updateMovingLight();
		}
	}

	@Override
	protected void m_8060_(BlockHitResult hit) {
		// Fireballs owned by an active village invader have no block effect here.
		if (this.m_19749_() instanceof VillageInvader invader && invader.isVillageInvader()) {
			return;
		}
		if (this.isDragonFireball()) {
			if (!this.m_9236_().f_46443_) {
				// Dragon fire goes into the neighbouring block on the struck face, but only when
				// that spot is air and the fire state can survive there.
				BlockPos firePosition = hit.m_82425_().m_121945_(hit.m_82434_());
				if (this.m_9236_().m_8055_(firePosition).m_60795_()) {
					BlockState fireState =
							((DragonBlazeFireBlock)GaldeTra.DRAGON_BLAZE_FIRE.get()).m_53470_(this.m_9236_(), firePosition);
					if (fireState.m_60710_(this.m_9236_(), firePosition)) {
						this.m_9236_().m_46597_(firePosition, fireState);
					}
				}
			}
			// Called on both sides, but particles appear only when the level is a ServerLevel.
			this.spawnDragonBlazeImpact(hit.m_82450_());
			return;
		}
		BlockState state = this.m_9236_().m_8055_(hit.m_82425_());
		// Any block other than these four makes the shot burst without being discarded here. The
		// burst point is nudged 0.2 out of the face, with radius 1.0 for phoenix flower and 2.2
		// for regular shots, and strength based on 6 or 12. The four listed blocks just discard
		// the shot on the server.
		if (!(state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_)
				|| state.m_60713_(Blocks.f_50568_)
				|| state.m_60713_(Blocks.f_50449_))) {
			if (!this.m_9236_().f_46443_ && this.m_19749_() instanceof LivingEntity owner) {
				Vec3 impact = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.2D));
				FireReleaseJutsus.burst(owner, impact, this.isPhoenixFlower() ? 1.0D : 2.2D,
						JutsuMastery.strength(owner, "chakra", this.isPhoenixFlower() ? "phoenix_flower_jutsu" : "fireball_jutsu", this.isPhoenixFlower() ? 6.0F : 12.0F));
			}
			return;
		}
		if (!this.m_9236_().f_46443_)
			this.m_146870_();
	}

	@Override
	protected boolean m_5603_(Entity target) {
		// Non-dragon shots ignore living targets that FireReleaseJutsus does not count as the
		// owner's enemies. Shots from friendly NPCs also ignore friendly NPCs, players and tamed
		// pets.
		if (!this.isDragonFireball() && target instanceof LivingEntity living
				&& this.m_19749_() instanceof LivingEntity owner && !FireReleaseJutsus.enemy(owner, living)) {
			return false;
		}
		if (ShindoNpcRelations.isFriendlyNpc(this.m_19749_()) && (ShindoNpcRelations.isFriendlyNpc(target)
				|| target instanceof Player
				|| target instanceof TamableAnimal pet && pet.m_21824_())) {
			return false;
		}
		return super.m_5603_(target);
	}

	@Override
	protected void m_5790_(EntityHitResult hit) {
		// Applies the same target filter again, so entities filtered out above take no effect
		// here.
		if (!this.m_5603_(hit.m_82443_()))
			return;
		if (!this.isDragonFireball()) {
			if (!this.m_9236_().f_46443_ && this.m_19749_() instanceof LivingEntity owner
					&& hit.m_82443_() instanceof LivingEntity victim) {
				// Burns first and then bursts at the hit point, with the same phoenix-or-regular
				// strength as the block impact.
				FireReleaseJutsus.burn(owner, victim, JutsuMastery.strength(owner, "chakra", this.isPhoenixFlower() ? "phoenix_flower_jutsu" : "fireball_jutsu", this.isPhoenixFlower() ? 6.0F : 12.0F), 4);
				FireReleaseJutsus.burst(owner, hit.m_82450_(), this.isPhoenixFlower() ? 1.0D : 2.2D,
						JutsuMastery.strength(owner, "chakra", this.isPhoenixFlower() ? "phoenix_flower_jutsu" : "fireball_jutsu", this.isPhoenixFlower() ? 6.0F : 12.0F));
			}
			return;
		}
		if (!this.m_9236_().f_46443_) {
			// Dragon shots deal a flat 5 damage through a fireball damage source credited to the
			// owner, then ignite living targets with the value 100.
			hit.m_82443_().m_6469_(this.m_269291_().m_269453_(this, this.m_19749_()), 5.0F);
			if (hit.m_82443_() instanceof LivingEntity livingEntity) {
				DragonBlazeEvents.ignite(livingEntity, 100);
			}
			this.spawnDragonBlazeImpact(hit.m_82450_());
		}
	}

	private boolean isDragonFireball() {
		return this.m_6095_() == GaldeTra.DRAGON_FIREBALL.get();
	}

	private void spawnDragonBlazeImpact(Vec3 location) {
		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(ParticleTypes.f_123799_, location.f_82479_, location.f_82480_, location.f_82481_, 35,
					0.55D, 0.55D, 0.55D, 0.045D);
			serverLevel.m_8767_(ParticleTypes.f_123771_, location.f_82479_, location.f_82480_, location.f_82481_, 18,
					0.40D, 0.40D, 0.40D, 0.025D);
			serverLevel.m_8767_(ParticleTypes.f_123760_, location.f_82479_, location.f_82480_, location.f_82481_, 14,
					0.30D, 0.30D, 0.30D, 0.08D);
		}
	}

	private void updateMovingLight() {
		BlockPos currentPosition = this.m_20183_();
		// The light only moves when the block position changes, which avoids rewriting the same
		// block every tick.
		if (currentPosition.equals(this.lightPosition)) {
			return;
		}
		this.removeMovingLight();
		if (this.m_9236_().m_8055_(currentPosition).m_60795_()) {
			// A level-15 light block is placed only in air, so solid blocks and fluids are never
			// replaced. The position is stored as an immutable copy.
			this.m_9236_().m_7731_(currentPosition, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 3);
			this.lightPosition = currentPosition.m_7949_();
		}
	}

	private void removeMovingLight() {
		// Clears the block only if it is still a light block, so anything placed there since is
		// left alone.
		if (this.lightPosition != null && this.m_9236_().m_8055_(this.lightPosition).m_60713_(Blocks.f_152480_)) {
			this.m_9236_().m_7731_(this.lightPosition, Blocks.f_50016_.m_49966_(), 3);
		}
		this.lightPosition = null;
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// Runs on every removal path on the server, so no light block is left behind after a hit,
		// timeout or water fizzle.
		if (!this.m_9236_().f_46443_) {
			this.removeMovingLight();
		}
		super.m_142687_(reason);
	}

	private void spawnAnimeTrail() {
		// Running through DistExecutor keeps the client renderer class from being referenced on a
		// dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AnimeFireballRenderer.spawnTrail(this));
	}
}
