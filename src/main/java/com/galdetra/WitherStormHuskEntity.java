/*
 * Boss entity that stands still until revived, then becomes a larger, armored Wither Storm with a
 * boss bar and a two-stage defeat: the first lethal health drops it to half, and a lethal hit at
 * or below half incapacitates it for 400 ticks, after which it returns at a quarter of max health.
 * The revived flag, current attack, attack tick count and tractor-beam eye focus live in synced
 * entity data, so both sides read the values the server writes through startStormAttack,
 * advanceStormAttack and lockStormEyes. While unrevived, sneaking players can view or feed
 * per-boss chakra. Saving keeps the revived flag and any remaining incapacitation, and loading
 * restores them.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import software.bernie.geckolib.core.animation.AnimatableManager;

public final class WitherStormHuskEntity extends GedoMazoEntity implements OwnableEntity {
	/**
	 * Returned by m_6972_ only while revived; m_7350_ calls m_6210_ whenever REVIVED changes, so
	 * the size switch takes effect on both sides.
	 */
	static final EntityDimensions AWAKENED_SIZE = EntityDimensions.m_20395_(8.0F, 15.5F);
	public static final float TRACTOR_REACH = 44.0F;
	public static final float TRACTOR_RADIUS = 1.8F;
	/**
	 * The fixed UUID lets setRevived test for the modifier with m_22109_ before adding it, so
	 * reviving twice never stacks a second +16.
	 */
	private static final AttributeModifier AWAKENED_ARMOR = new AttributeModifier(
			UUID.fromString("7628f96e-ed92-4491-9d46-e2d5beeb8d46"), "Wither Storm carapace", 16.0D, AttributeModifier.Operation.ADDITION);
	/**
	 * Hidden at construction; updateBossBar shows it only while the Storm is revived and alive,
	 * and m_142687_ removes every player from it.
	 */
	private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.wither_storm"),
			BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

	public WitherStormHuskEntity(EntityType<? extends WitherStormHuskEntity> type, Level level) {
		super(type, level);
		bossEvent.m_8321_(false);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.m_21552_()
			.m_22268_(Attributes.f_22276_, 1000.0D).m_22268_(Attributes.f_22278_, 1.0D)
			.m_22268_(Attributes.f_22277_, 40.0D).m_22268_(Attributes.f_22279_, 0.23D);
	}

	static boolean summon(Player player) {
		return GedoMazoEntity.summon(player, true);
	}

	static String summonFailure(Player player) {
		return GedoMazoEntity.summonFailure(player, true);
	}

	/**
	 * Yields null both when nothing is loaded and when the loaded summon is some other
	 * GedoMazoEntity.
	 */
	static WitherStormHuskEntity findLoaded(ServerLevel level) {
		return GedoMazoEntity.Summons.get(level, true).findLoaded(level) instanceof WitherStormHuskEntity husk ? husk : null;
	}

	/**
	 * Zero on the client or for a husk that is not a registered statue; otherwise the ledger's
	 * stored amount for that boss.
	 */
	public int chakra(HuskBoss boss) {
		return m_9236_() instanceof ServerLevel server && isRegisteredStatue()
			? BijuuChakraLedger.get(server).bossChakra(this, boss) : 0;
	}

	/**
	 * Always false on the client; on the server the summons record decides, receiving channelValid
	 * unchanged.
	 */
	boolean revive(BooleanSupplier channelValid) {
		return m_9236_() instanceof ServerLevel server && GedoMazoEntity.Summons.get(server, true).awaken(this, channelValid);
	}

	@Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		// Only sneaking players reach the chakra handling, and only before revival; everyone else
		// falls through to the parent.
		if (!player.m_6144_() || isRevived()) return super.m_6071_(player, hand);
		ItemStack stack = player.m_21120_(hand);
		HuskBoss boss = HuskBoss.fromStack(stack);
		// Viewing needs both hands empty, so any item in the off hand turns a bare-hand click into
		// a transfer attempt instead.
		boolean view = player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
		if (!view && boss == null) return super.m_6071_(player, hand);
		if (m_9236_() instanceof ServerLevel level && player.m_6084_() && !player.m_5833_() && isRegisteredStatue()) {
			if (view) player.m_5661_(Component.m_237113_(Arrays.stream(HuskBoss.values()).map(b -> b.displayName + ": " + BijuuChakraLedger.percent(chakra(b))).collect(Collectors.joining(", "))), false);
			else {
				int moved = BijuuChakraLedger.get(level).transfer(stack, this, boss, 10000);
				// A stack whose snapshot drops to 0 after a successful transfer loses one item.
				if (moved > 0) { if (BijuuChakraLedger.snapshot(stack) == 0) stack.m_41774_(1); player.f_36095_.m_38946_(); }
				player.m_5661_(Component.m_237113_("Wither Storm Husk: " + boss.displayName + " " + BijuuChakraLedger.percent(chakra(boss))), true);
			}
		}
		// Also reached when the server-side checks fail, so a sneaking view or chakra-item click
		// never falls through to the parent.
		return InteractionResult.m_19078_(m_9236_().f_46443_);
	}

	/**
	 * Durations are in ticks; in this class only INCAPACITATED's 400 is read, as the
	 * incapacitation countdown.
	 */
	public enum Attack {
		IDLE(0, 0), SKULL_VOLLEY(24, 40), TENTACLE_LASH(24, 32), TRACTOR_BEAM(30, 52), SONIC_BOOM(40, 48), RECOVERY(0, 0), INCAPACITATED(0, 400);
		final int windup, duration; Attack(int windup, int duration) { this.windup = windup; this.duration = duration; }
	}
	/**
	 * Indexed by the synced ordinal from ATTACK, so the enum order must be the same on client and
	 * server.
	 */
	private static final Attack[] ATTACKS = Attack.values();
	private static final EntityDataAccessor<Boolean> REVIVED = SynchedEntityData.m_135353_(
			WitherStormHuskEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.m_135353_(
			WitherStormHuskEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> ATTACK_TICKS = SynchedEntityData.m_135353_(
			WitherStormHuskEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * An empty tag counts as no focus: shouldFocusStormEyes is false for it, and getStormEyeFocus
	 * would read it as the zero vector.
	 */
	private static final EntityDataAccessor<CompoundTag> EYE_FOCUS = SynchedEntityData.m_135353_(
			WitherStormHuskEntity.class, EntityDataSerializers.f_135042_);
	/**
	 * True only while super.m_7378_ runs, so health loaded from a save bypasses the revived-death
	 * handling in m_21153_.
	 */
	private boolean restoringHealth;

	@Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(REVIVED, false);
		this.f_19804_.m_135372_(ATTACK, Attack.IDLE.ordinal()); this.f_19804_.m_135372_(ATTACK_TICKS, 0); this.f_19804_.m_135372_(EYE_FOCUS, new CompoundTag()); }
	public boolean isRevived() { return this.f_19804_.m_135370_(REVIVED); }
	public Attack getStormAttack() { return ATTACKS[this.f_19804_.m_135370_(ATTACK)]; }
	public int getStormAttackTicks() { return this.f_19804_.m_135370_(ATTACK_TICKS); }
	/**
	 * Needs both the TRACTOR_BEAM attack and a focus written by lockStormEyes.
	 */
	public boolean shouldFocusStormEyes() { return getStormAttack() == Attack.TRACTOR_BEAM && !this.f_19804_.m_135370_(EYE_FOCUS).m_128456_(); }
	public Vec3 getStormEyeFocus() { CompoundTag tag = this.f_19804_.m_135370_(EYE_FOCUS); return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")); }
	void lockStormEyes(Vec3 aim) { CompoundTag tag = new CompoundTag(); tag.m_128347_("X", aim.f_82479_); tag.m_128347_("Y", aim.f_82480_); tag.m_128347_("Z", aim.f_82481_); this.f_19804_.m_135381_(EYE_FOCUS, tag); }
	void startStormAttack(Attack attack) { this.f_19804_.m_135381_(ATTACK, attack.ordinal()); this.f_19804_.m_135381_(ATTACK_TICKS, 0); }
	/**
	 * Returns the new count; in the server tick, going from 399 to 400 ends the incapacitation.
	 */
	int advanceStormAttack() { int age = getStormAttackTicks() + 1; this.f_19804_.m_135381_(ATTACK_TICKS, age); return age; }
	/**
	 * At or below half max health, e.g. 500 or less of 1000.
	 */
	public boolean isEnraged() { return isRevived() && m_21223_() <= m_21233_() * 0.5F; }
	@Override public boolean isIncapacitated() { return isRevived() && getStormAttack() == Attack.INCAPACITATED; }
	/**
	 * Remaining ticks, e.g. 150 elapsed gives 400 - 150 = 250.
	 */
	@Override public int getIncapacitationTicks() { return isIncapacitated() ? Attack.INCAPACITATED.duration - getStormAttackTicks() : 0; }
	/**
	 * Zero while incapacitated so the boss bar empties, although actual health is held at 1.
	 */
	public float getEffectiveHealth() { return isIncapacitated() ? 0.0F : m_21223_(); }
	void setRevived(boolean revived) {
		// Clearing the flag also resets the attack to IDLE on both sides; the armor and boss-bar
		// work below is server-only.
		this.f_19804_.m_135381_(REVIVED, revived); this.m_21557_(!revived);
		if (!revived) startStormAttack(Attack.IDLE); if (m_9236_().f_46443_) return;
		AttributeInstance armor = this.m_21051_(Attributes.f_22284_);
		if (revived && !armor.m_22109_(AWAKENED_ARMOR)) armor.m_22118_(AWAKENED_ARMOR);
		else if (!revived) armor.m_22130_(AWAKENED_ARMOR);
		updateBossBar();
	}
	/**
	 * The RECOVERY phase: living attackers deal extra damage and the bar turns white.
	 */
	private boolean exposedCore() { return isRevived() && getStormAttack() == Attack.RECOVERY; }

	@Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
		// Incapacitation rejects all damage; during RECOVERY, damage whose m_7639_ is a living
		// entity is scaled, e.g. 20 becomes 25.
		if (isIncapacitated()) return false;
		return super.m_6469_(source, exposedCore() && source.m_7639_() instanceof LivingEntity ? amount * 1.25F : amount);
	}

	/** Lethal health first drops the revived Storm to half health, then incapacitates it for a while. */
	@Override public void m_21153_(float health) {
		// bossEvent is still null while the parent constructor runs, so those early calls pass
		// straight through, as do loading, unrevived and client-side calls.
		if (this.bossEvent == null || this.restoringHealth || !isRevived() || this.m_9236_().f_46443_) { super.m_21153_(health); return; }
		// Health is frozen during incapacitation; the tick restores it through the parent method
		// directly.
		if (isIncapacitated()) return;
		// With max 1000: lethal health at 700 (not enraged) sets 500; lethal health at 400
		// (enraged) incapacitates instead.
		if (health > 0.0F) super.m_21153_(health);
		else if (!isEnraged()) super.m_21153_(this.m_21233_() * 0.5F);
		else incapacitate(Attack.INCAPACITATED.duration);
	}

	private void incapacitate(int remaining) {
		// Health 1 keeps it alive; the tick count is set so a restored countdown resumes, e.g.
		// remaining 250 gives 150 elapsed ticks.
		super.m_21153_(1.0F); this.f_20919_ = 0; startStormAttack(Attack.INCAPACITATED);
		this.f_19804_.m_135381_(ATTACK_TICKS, Attack.INCAPACITATED.duration - remaining);
		// It also drops its target, stops m_21573_'s navigation and loses all velocity.
		this.m_6710_(null); this.m_21573_().m_26573_(); this.m_20256_(Vec3.f_82478_); updateBossBar();
	}

	/** A revived Storm does not die here; death is redirected into the health handling. */
	@Override public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
		if (!isRevived()) super.m_6667_(source);
		else if (!m_9236_().f_46443_) this.m_21153_(0.0F);
	}
	/**
	 * A revived Storm skips the parent m_6074_ and is removed directly with m_146870_.
	 */
	@Override public void m_6074_() { if (isRevived()) this.m_146870_(); else super.m_6074_(); }

	private void updateBossBar() {
		if (!isRevived() || !this.m_6084_()) { this.bossEvent.m_8321_(false); return; }
		// Priority: incapacitated yellow, RECOVERY white, enraged red, otherwise purple.
		BossEvent.BossBarColor color = isIncapacitated() ? BossEvent.BossBarColor.YELLOW
			: exposedCore() ? BossEvent.BossBarColor.WHITE : isEnraged() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE;
		// Each color maps to exactly one title form, so the name is rebuilt only when the color
		// changes or the bar was hidden.
		if (!this.bossEvent.m_8323_() || color != this.bossEvent.m_18862_()) { this.bossEvent.m_6451_(color); updateBossName(); }
		// Progress uses effective health, e.g. 400 of 1000 gives 0.4, and 0 while incapacitated.
		this.bossEvent.m_142711_(getEffectiveHealth() / this.m_21233_()); this.bossEvent.m_8321_(true);
	}
	private void updateBossName() {
		Component name = this.m_5446_();
		if (isIncapacitated()) name = Component.m_237110_("boss.galdetra.storm_incapacitated", name);
		else if (exposedCore()) name = Component.m_237110_("boss.galdetra.storm_exposed", name);
		else if (isEnraged()) name = Component.m_237110_("boss.galdetra.storm_enraged", name);
		this.bossEvent.m_6456_(name);
	}

	@Override public void m_8119_() {
		// Zeroed before the parent tick so the incapacitated Storm cannot drift.
		if (isIncapacitated()) this.m_20256_(Vec3.f_82478_);
		super.m_8119_();
		if (m_9236_().f_46443_ || !isRevived()) return;
		// After 400 server ticks it returns to IDLE with a quarter of max health, e.g. 250 of
		// 1000, set through the parent to skip the redirect.
		if (isIncapacitated() && advanceStormAttack() >= Attack.INCAPACITATED.duration) {
			startStormAttack(Attack.IDLE);
			super.m_21153_(this.m_21233_() * 0.25F);
		}
		updateBossBar();
	}
	/**
	 * The null check covers calls made before the field is assigned.
	 */
	@Override public void m_6593_(Component name) { super.m_6593_(name); if (this.bossEvent != null && isRevived()) updateBossName(); }
	@Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); this.bossEvent.m_6543_(player); }
	@Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); this.bossEvent.m_6539_(player); }
	@Override public void m_142687_(Entity.RemovalReason reason) { this.bossEvent.m_7706_(); super.m_142687_(reason); }

	/**
	 * Stays put while still a statue or while incapacitated.
	 */
	@Override protected boolean stationary() { return !isRevived() || isIncapacitated(); }
	@Override public EntityDimensions m_6972_(Pose pose) { return isRevived() ? AWAKENED_SIZE : super.m_6972_(pose); }
	@Override public void m_7350_(EntityDataAccessor<?> key) { super.m_7350_(key); if (REVIVED.equals(key)) this.m_6210_(); }
	@Override protected Component m_5677_() { return isRevived() ? Component.m_237115_("entity.galdetra.wither_storm") : super.m_5677_(); }
	@Override public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag); tag.m_128379_("WitherStormRevived", isRevived());
		// Only the remaining incapacitation ticks are saved; the current attack is not.
		if (isIncapacitated()) tag.m_128405_("StormIncapacitation", getIncapacitationTicks());
	}
	@Override public void m_7378_(CompoundTag tag) {
		// The flag covers only the parent load, so the health it restores skips the redirect.
		this.restoringHealth = true; try { super.m_7378_(tag); } finally { this.restoringHealth = false; }
		startStormAttack(Attack.IDLE); setRevived(tag.m_128471_("WitherStormRevived"));
		if (isRevived() && !m_9236_().f_46443_) {
			// The saved count is clamped to 0..400; a stored 900 becomes 400.
			int remaining = Mth.m_14045_(tag.m_128451_("StormIncapacitation"), 0, Attack.INCAPACITATED.duration);
			// No saved countdown but health not above zero (NaN included, by the negated test)
			// starts a full incapacitation.
			if (remaining > 0) incapacitate(remaining); else if (!(m_21223_() > 0.0F)) incapacitate(Attack.INCAPACITATED.duration);
		}
	}
	@Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new WitherStormAnimationController(this)); }
	@Override protected void m_8099_() {
		// Every targeting goal passes m_6779_ as its filter, so the rules below apply to all
		// automatic targets.
		this.f_21345_.m_25352_(1, new WitherStormCombat(this));
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Player>(this, Player.class, 10, true, false, this::m_6779_));
		this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<net.minecraft.world.entity.monster.Monster>(
				this, net.minecraft.world.entity.monster.Monster.class, 20, true, false, this::m_6779_));
	}
	/**
	 * Null when there is no controller UUID or no server; otherwise the player list lookup for
	 * that UUID.
	 */
	@Override public LivingEntity m_269323_() { return getControllerUUID() != null && m_20194_() != null
		? m_20194_().m_6846_().m_11259_(getControllerUUID()) : null; }
	/**
	 * A controller's team takes precedence over the entity's own.
	 */
	@Override public Team m_5647_() { Team team = controllerTeam(); return team != null ? team : super.m_5647_(); }
	/**
	 * Allies are itself, the parent's allies, and anything the controller counts as allied.
	 */
	@Override public boolean m_7307_(Entity other) { return other != null && (other == this || super.m_7307_(other) || isControllerAlly(other)); }
	@Override public boolean m_6779_(LivingEntity target) {
		// Targets only while revived and active, and only live, non-armor-stand entities in the
		// same level that the parent also accepts.
		if (!isRevived() || isIncapacitated() || target == null || !target.m_6084_() || target.m_9236_() != m_9236_() || target instanceof ArmorStand
				|| !super.m_6779_(target)) return false;
		if (target instanceof Player player) {
			// Players are skipped when m_7500_ or m_5833_ holds, on Peaceful, or when controlled
			// and the server's m_129799_ is false.
			if (player.m_7500_() || player.m_5833_() || m_9236_().m_46791_() == Difficulty.PEACEFUL || getControllerUUID() != null
					&& m_20194_() != null && !m_20194_().m_129799_()) return false;
		}
		// The final say is FireReleaseJutsus.enemy.
		return FireReleaseJutsus.enemy(this, target);
	}
	/**
	 * Any target the rules reject becomes null, so no other path can set an invalid target.
	 */
	@Override public void m_6710_(LivingEntity target) { super.m_6710_(target == null || m_6779_(target) ? target : null); }
	@Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
		// A revived Storm ignores damage from its own allies.
		return super.m_6673_(source) || isRevived() && m_7307_(source.m_7639_());
	}
}
