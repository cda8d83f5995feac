/*
 * A short-lived, stationary clone in one of three arts, held in synced entity data. configure sets
 * the owner, art, lifetime and 4 health, and removes all equipment. Each server tick counts the
 * lifetime down and disperses the clone when it runs out or when the owner is gone or too far
 * away. Hits are handled by art: haze ignores them, mist soaks up one, and lightning bursts when
 * hit by a living attacker. Lifetime and remaining regenerations are saved, and clamped on load.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ShinobiArtCloneEntity extends ShadowCloneEntity {
	public static final int LIGHTNING = 0;
	public static final int MIST = 1;
	public static final int HAZE = 2;
	/**
	 * Synced, so client-side checks such as pickability see the same art as the server.
	 */
	private static final EntityDataAccessor<Integer> ART = SynchedEntityData.m_135353_(ShinobiArtCloneEntity.class,
			EntityDataSerializers.f_135028_);
	/**
	 * Ticks left; configure replaces it with the move's duration.
	 */
	private int life = 100;
	/**
	 * Hits that a mist clone can still absorb: 1 for mist, 0 otherwise.
	 */
	private int regenerations;
	/**
	 * Makes disperse run once, so its particles and discard are not repeated when death and damage
	 * overlap.
	 */
	private boolean dispersed;

	public ShinobiArtCloneEntity(EntityType<? extends ShinobiArtCloneEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(ART, LIGHTNING);
	}

	public int art() {
		return f_19804_.m_135370_(ART);
	}

	public void configure(LivingEntity owner, ShinobiExpansionJutsu move) {
		if (owner instanceof Player player) setCloneOwner(player);
		else if (owner instanceof Mob mob) setNpcCloneOwner(mob, false);
		// MIST_SERVANT maps to MIST and HAZE_CLONE to HAZE; every other move gives LIGHTNING.
		f_19804_.m_135381_(ART, move == ShinobiExpansionJutsu.MIST_SERVANT ? MIST
				: move == ShinobiExpansionJutsu.HAZE_CLONE ? HAZE : LIGHTNING);
		life = move.duration;
		// Must follow the art write above, because art() reads the synced value.
		regenerations = art() == MIST ? 1 : 0;
		m_21051_(Attributes.f_22276_).m_22100_(4.0);
		m_21051_(Attributes.f_22281_).m_22100_(0.0);
		m_21153_(4.0f);
		m_21557_(true);
		m_20225_(true);
		m_21553_(false);
		f_21364_ = 0;
		m_6593_(Component.m_237113_(owner.m_7755_().getString() + "'s " + move.title));
		m_20340_(false);
		// Empties every slot and zeroes drop chances, so the clone carries and drops nothing.
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			m_8061_(slot, ItemStack.f_41583_);
			m_21409_(slot, 0.0f);
		}
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_().f_46443_ || m_213877_()) return;
		LivingEntity owner = m_269323_();
		// Life is decremented before the test, so a duration of 100 disperses on the 100th server
		// tick. 64 * 64 compares squared distance, so the limit is 64 blocks.
		if (--life <= 0 || owner == null || !owner.m_6084_() || owner.m_213877_()
				|| owner.m_9236_() != m_9236_() || m_20280_(owner) > 64 * 64) {
			disperse();
			return;
		}
		// Zeroing motion every tick keeps the clone in place.
		m_20256_(Vec3.f_82478_);
		if (f_19797_ % 10 == 0)
			((ServerLevel) m_9236_()).m_8767_(art() == LIGHTNING ? ParticleTypes.f_175830_ : ParticleTypes.f_123796_,
					m_20185_(), m_20186_() + 1.0, m_20189_(), 3, .3, .5, .3, .01);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage on the client, to a removed clone or of zero or less is ignored.
		if (m_9236_().f_46443_ || m_213877_() || amount <= 0) return false;
		LivingEntity owner = m_269323_();
		if (owner == null) {
			disperse();
			return true;
		}
		// Allies of the owner cannot hurt the clone.
		if (source.m_7639_() instanceof LivingEntity attacker && !ShinobiBattleArts.enemy(owner, attacker)) return false;
		// Postfix decrement: with regenerations 1, the first hit passes (1 > 0), leaves 0 and
		// resets health to 4; the second hit fails (0 > 0), leaves -1 and falls through to
		// disperse.
		if (art() == HAZE) return false;
		else if (art() == MIST && regenerations-- > 0) {
			((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 1, m_20189_(), 25,
					.4, .6, .4, .04);
			m_21153_(4.0f);
			return true;
		} else if (art() == LIGHTNING && source.m_7639_() instanceof LivingEntity) burst(owner);
		disperse();
		return true;
	}

	/**
	 * Hits enemies of the owner within a 4-block sphere around the clone's centre, but only when a
	 * ray from the centre to the victim's centre meets no block collider. Each successful
	 * 16-damage hit adds slowness at amplifier 2 (level III) for 40 ticks.
	 */
	private void burst(LivingEntity owner) {
		Vec3 center = m_20191_().m_82399_();
		ServerLevel level = (ServerLevel) m_9236_();
		JutsuVisuals.send(owner, JutsuVisuals.Shape.LIGHTNING, center, center.m_82520_(0, 3, 0), 0xB8CFFF, .35, 10);
		JutsuVisuals.send(owner, JutsuVisuals.Shape.RING, center, center, 0xB8CFFF, 4.0, 10);
		level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 45, 1.4, 1.0, 1.4, .1);
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(4),
				e -> e != this && ShinobiBattleArts.enemy(owner, e) && AbilityCollision.intersectsSphere(e.m_20191_(), center, 4)
						&& level.m_45547_(new ClipContext(center, e.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
								ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS))
			if (ShinobiBattleArts.hurt(owner, ShinobiExpansionJutsu.LIGHTNING_SHADOW_CLONE, victim, 16))
				victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
	}

	private void disperse() {
		if (dispersed) return;
		dispersed = true;
		if (m_9236_() instanceof ServerLevel level)
			level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 1, m_20189_(), 20, .4, .5, .4, .03);
		// Discards rather than kills, so no death animation or loot follows.
		m_146870_();
	}

	@Override
	public void m_6667_(DamageSource source) {
		// Death also routes through disperse, so the same particles and removal apply.
		disperse();
	}

	@Override
	public boolean m_7327_(Entity entity) {
		return false;
	}

	@Override
	public boolean m_6779_(LivingEntity entity) {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_5829_() {
		return false;
	}

	@Override
	public boolean m_6087_() {
		// Haze clones cannot be picked or targeted by the crosshair.
		return art() != HAZE && !m_213877_();
	}

	@Override
	protected void m_7472_(DamageSource source, int looting, boolean hit) {
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	public void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		compound.m_128405_("ShinobiArt", art());
		compound.m_128405_("ArtLife", life);
		compound.m_128405_("ArtRegenerations", regenerations);
	}

	@Override
	public void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		// Values are clamped on load; a missing ArtLife reads 0 and becomes 1, so such a clone
		// disperses on its next tick.
		f_19804_.m_135381_(ART, Math.max(0, Math.min(2, compound.m_128451_("ShinobiArt"))));
		life = Math.max(1, Math.min(200, compound.m_128451_("ArtLife")));
		regenerations = Math.max(0, Math.min(1, compound.m_128451_("ArtRegenerations")));
	}
}
