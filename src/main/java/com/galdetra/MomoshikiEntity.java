/*
 * A two-phase boss monster: it starts with 1500 health and, once health falls to half, fuses into
 * a stronger form, spending 60 ticks transforming while it refuses most damage. Four synced
 * boolean flags carry fusion, guard, stored-shot and weapons state to clients, while server-side
 * fields hold deadlines and the stored shot that MomoshikiRedRinnegan handles each tick. Damage
 * and every server tick both call checkFusion, which clears casting and Rinnegan state, raises
 * attribute values, refills chakra and delays the next jutsu. A server boss bar mirrors the name
 * and health for each player tracking the entity.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.energybar.EnergyBar;

public final class MomoshikiEntity extends Monster {
	public static final float MAX_HEALTH = 1500.0F;
	/**
	 * Fusion triggers at or below 750 health, half of MAX_HEALTH.
	 */
	public static final float FUSION_HEALTH = MAX_HEALTH * 0.5F;
	private static final EntityDataAccessor<Boolean> FUSED = SynchedEntityData.m_135353_(MomoshikiEntity.class,
			EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> GUARD = SynchedEntityData.m_135353_(MomoshikiEntity.class,
			EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> STORED = SynchedEntityData.m_135353_(MomoshikiEntity.class,
			EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> WEAPONS = SynchedEntityData.m_135353_(MomoshikiEntity.class,
			EntityDataSerializers.f_135035_);
	private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.galdetra.momoshiki"),
			BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Ticks left in the fusion transformation, counting down from 60. The fields here are
	 * package-private so other classes in this package can read and write them.
	 */
	int transformation;
	/**
	 * Game-time deadlines, compared against the level's game time in syncRinnegan and when saving.
	 */
	long guardUntil;
	long storedUntil;
	MomoshikiRedRinnegan.ReturnShot storedShot;
	LivingEntity storedAttacker;
	CompoundTag storedProjectile;

	public MomoshikiEntity(EntityType<? extends MomoshikiEntity> type, Level level) {
		super(type, level);
		f_21364_ = 600;
		m_21530_();
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.m_33035_().m_22268_(Attributes.f_22276_, MAX_HEALTH)
				.m_22268_(Attributes.f_22281_, 18.0).m_22268_(Attributes.f_22277_, 48.0)
				.m_22268_(Attributes.f_22278_, 0.85).m_22268_(Attributes.f_22279_, 0.30)
				.m_22268_(Attributes.f_22284_, 12.0).m_22268_(Attributes.f_22285_, 6.0);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(FUSED, false);
		f_19804_.m_135372_(GUARD, false);
		f_19804_.m_135372_(STORED, false);
		f_19804_.m_135372_(WEAPONS, false);
	}

	/**
	 * Reports false for a dead entity even if the WEAPONS flag is still set.
	 */
	public boolean weaponsActive() {
		return m_6084_() && f_19804_.m_135370_(WEAPONS);
	}

	void weaponsActive(boolean active) {
		f_19804_.m_135381_(WEAPONS, active);
	}

	public boolean fused() {
		return f_19804_.m_135370_(FUSED);
	}

	public boolean guarding() {
		return f_19804_.m_135370_(GUARD);
	}

	public boolean stored() {
		return f_19804_.m_135370_(STORED);
	}

	public boolean transforming() {
		return transformation > 0;
	}

	/**
	 * GUARD and STORED cannot both be true: guard needs an expired-free deadline and no stored
	 * shot, while STORED is set exactly when a shot is stored.
	 */
	void syncRinnegan() {
		f_19804_.m_135381_(GUARD, m_9236_().m_46467_() < guardUntil && storedShot == null);
		f_19804_.m_135381_(STORED, storedShot != null);
	}

	/**
	 * The cap of 10000 is set on every call, but the bar is filled only the first time, because
	 * the persistent flag blocks later refills and keeps the current chakra.
	 */
	void prepareChakra() {
		EnergyBar chakra = NormalChakra.get(this);
		if (chakra == null)
			return;
		chakra.setMax(10000);
		chakra.setOverriddenMaxValue(10000);
		if (!getPersistentData().m_128471_("galdetra:momoshiki_chakra")) {
			chakra.set(10000);
			getPersistentData().m_128379_("galdetra:momoshiki_chakra", true);
		}
	}

	private void phaseAttributes() {
		// MAX_HEALTH stays 1500 in both phases; the other three values switch between the numbers
		// used in attributes() and their fused counterparts.
		m_21051_(Attributes.f_22276_).m_22100_(MAX_HEALTH);
		m_21051_(Attributes.f_22281_).m_22100_(fused() ? 28.0 : 18.0);
		m_21051_(Attributes.f_22284_).m_22100_(fused() ? 20.0 : 12.0);
		m_21051_(Attributes.f_22279_).m_22100_(fused() ? 0.38 : 0.30);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// While transforming, damage is refused unless its source carries the tag checked here.
		if (transforming() && !source.m_269533_(DamageTypeTags.f_268738_))
			return false;
		boolean hit = super.m_6469_(source, amount);
		// Fusion is only checked after damage that actually landed.
		if (hit)
			checkFusion();
		return hit;
	}

	private void checkFusion() {
		// Runs on the server only and only once per life, e.g. health 760 taking 20 damage drops
		// to 740, which is not above 750, so fusion starts.
		if (m_9236_().f_46443_ || fused() || !m_6084_() || m_21223_() > FUSION_HEALTH)
			return;
		NpcJutsuCasting.clear(this);
		MomoshikiRedRinnegan.clear(this);
		// FUSED must be set before phaseAttributes, which reads fused() to choose the values.
		f_19804_.m_135381_(FUSED, true);
		phaseAttributes();
		transformation = 60;
		m_20095_();
		m_21219_();
		m_21573_().m_26573_();
		prepareChakra();
		EnergyBar chakra = NormalChakra.get(this);
		if (chakra != null)
			chakra.set(chakra.getMax());
		// Pushes the next jutsu 60 ticks out, the same length as the transformation.
		getPersistentData().m_128356_("galdetra:npc_next_jutsu", m_9236_().m_46467_() + 60L);
		JutsuVisuals.send(this, JutsuVisuals.Shape.ONMYO_UNSEAL, m_20182_(), m_146892_(), 0xFF3028, 3.0, 20);
	}

	@Override
	public void m_6667_(DamageSource source) {
		// Rinnegan state is cleared before the base death handling runs.
		MomoshikiRedRinnegan.clear(this);
		super.m_6667_(source);
	}

	@Override
	protected void m_8099_() {
		f_21345_.m_25352_(0, new FloatGoal(this));
		// Holds still while transforming or casting a jutsu.
		f_21345_.m_25352_(1, new Goal() {
			{
				// Claiming MOVE and LOOK keeps the lower-priority stroll and look-at-player goals
				// from running while this goal is active.
				m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}

			@Override
			public boolean m_8036_() {
				return transforming() || NpcJutsuCasting.busy(MomoshikiEntity.this);
			}

			@Override
			public void m_8037_() {
				m_21573_().m_26573_();
				if (m_5448_() != null)
					m_21563_().m_24960_(m_5448_(), 90.0F, 90.0F);
			}
		});
		f_21345_.m_25352_(2, NpcSupplementalJutsus.combatGoal(this));
		f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
		f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
		f_21346_.m_25352_(1, new HurtByTargetGoal(this));
		f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
		// Besides players, targets any mob that passes both the ShindoNpcRelations and
		// WaterReleaseJutsus checks.
		f_21346_.m_25352_(3,
				new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
						e -> e instanceof Mob && ShindoNpcRelations.isFriendlyNpc(e)
								&& WaterReleaseJutsus.enemy(this, e)));
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_9236_().f_46443_)
			return;
		// Also checked each tick so a health drop by any route still starts fusion.
		checkFusion();
		if (transformation > 0) {
			transformation--;
			// Horizontal motion is zeroed and vertical motion kept, so it can still fall. Rings
			// appear when the counter reaches 50, 40, 30, 20, 10 and 0, six in all.
			m_20334_(0.0, m_20184_().f_82480_, 0.0);
			if (transformation % 10 == 0)
				JutsuVisuals.send(this, JutsuVisuals.Shape.RING, m_20182_(), m_146892_(), 0xFF3028, 3.0, 8);
		}
		MomoshikiRedRinnegan.tick(this);
		boss.m_6456_(Component.m_237115_(fused() ? "entity.galdetra.fused_momoshiki"
				: "entity.galdetra.momoshiki"));
		// Progress is health over max health, e.g. 750 / 1500 gives 0.5.
		boss.m_142711_(m_21223_() / m_21233_());
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("MomoshikiFused", fused());
		tag.m_128405_("MomoshikiTransformation", transformation);
		// An expired stored projectile is not written, so it is gone after a reload.
		if (storedProjectile != null && m_9236_().m_46467_() < storedUntil) {
			tag.m_128365_("MomoshikiStoredProjectile", storedProjectile.m_6426_());
			tag.m_128356_("MomoshikiStoredUntil", storedUntil);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		f_19804_.m_135381_(FUSED, tag.m_128471_("MomoshikiFused"));
		phaseAttributes();
		// Clamped to 0 to 60; a missing tag reads as 0, so no transformation.
		transformation = Math.max(0, Math.min(60, tag.m_128451_("MomoshikiTransformation")));
		if (tag.m_128441_("MomoshikiStoredProjectile")) {
			storedProjectile = tag.m_128469_("MomoshikiStoredProjectile").m_6426_();
			storedUntil = tag.m_128454_("MomoshikiStoredUntil");
			MomoshikiRedRinnegan.restore(this);
		}
		// Runs after any restore so the synced flags match the loaded deadlines and stored shot.
		syncRinnegan();
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Players are added to the boss bar when they start tracking the entity and removed when
		// they stop.
		boss.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		boss.m_6539_(player);
	}
}
