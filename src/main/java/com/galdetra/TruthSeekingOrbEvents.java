/*
 * Keeps three pools of truth-seeking orbs per player (Tenseigan, Ten Tails, Six Paths) as clamped
 * counts in persistent data, and refills the Tenseigan and Ten Tails pools one orb per 100 ticks.
 * The end-of-tick player handler checks guards, runs regeneration, then calls cast on the tick any
 * of four Palladium abilities turns enabled. cast checks the orbs, the cooldown and the chakra,
 * performs a shot, beam, shield or staff, and then spends one orb. Six Paths users can lend an orb
 * as a timed ally guard kept in a static map, which the projectile and attack handlers use to
 * absorb hostile shots.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class TruthSeekingOrbEvents {
	/**
	 * Persistent-data keys. The two count keys are read through clamping getters, and the two
	 * timestamp keys hold the game tick at which the next orb is restored.
	 */
	static final String TEN_TAILS_ORBS = "galdetra:ten_tails_orb_count";
	static final String TENSEIGAN_ORBS = "galdetra:tenseigan_orb_count";
	static final String REGENERATE_AT = "galdetra:ten_tails_orb_regenerate_at";
	static final String TENSEIGAN_REGENERATE_AT = "galdetra:tenseigan_orb_regenerate_at";
	/**
	 * Ticks between restored orbs. It also sets the countdown that a spend starts when no
	 * countdown is already pending.
	 */
	public static final int REGENERATION_TICKS = 100;
	/**
	 * Ability ids in the TRUTH_SEEKING_ORBS power holder. tick also appends them to DOWN to build
	 * its per-ability edge flags.
	 */
	static final String SHOOT = "shoot_truth_seeking_orb";
	static final String SCORCHED_EARTH = "truth_seeking_orb_scorched_earth";
	static final String SHIELD = "truth_seeking_orb_shield";
	static final String STAFF = "truth_seeking_orb_staff";

	public static boolean tenTailsActive(final Player player) {
		return player.m_6084_() && !player.m_5833_() && ChakraModeEvents.mode(player) == ChakraModeEvents.TEN_TAILS_MODE;
	}

	public static boolean sixPathsActive(final Player player) {
		// Needs both the Six Paths effect and ownership of that power, so having only one of them
		// does not count.
		return player.m_6084_() && !player.m_5833_() && player.m_21023_(SageModeNetwork.Mode.SIX_PATHS.effect()) && SageModeNetwork.ownsPower(player, SageModeNetwork.Mode.SIX_PATHS);
	}

	/**
	 * Removing the orb power by command disables all three modes at once, whatever mode is on.
	 */
	public static boolean active(final Player player) {
		return !CommandPowerRemoval.isRemoved(player, SageModeNetwork.TRUTH_SEEKING_ORBS) && (tenTailsActive(player) || sixPathsActive(player) || tenseiganActive(player));
	}

	public static boolean tenseiganActive(final Player player) {
		return TenseiganEvents.mode(player);
	}

	public static int tenseiganRemaining(final Player player) {
		// A missing key reads as a full pool of 9, and a stored value is clamped to 0..9, so 12
		// reads as 9 and -3 reads as 0.
		return player.getPersistentData().m_128441_(TENSEIGAN_ORBS) ? Math.max(0, Math.min(9, player.getPersistentData().m_128451_(TENSEIGAN_ORBS))) : 9;
	}

	static void syncTenseiganGate(final Player player) {
		// Makes the first call on the string when Tenseigan is on with at least one orb left, and
		// the second call otherwise. It runs after each change to the Tenseigan count.
		if (tenseiganActive(player) && tenseiganRemaining(player) > 0) player.m_20049_("galdetra_tenseigan_orb_available");
		else player.m_20137_("galdetra_tenseigan_orb_available");
	}

	/**
	 * The regeneration timer is set only when none is pending, so spending again does not push
	 * back a running countdown. For example, a spend at tick 1000 with a deadline of 1050 keeps
	 * 1050.
	 */
	public static boolean spendTenseiganOrb(final Player player) {
		if (!tenseiganActive(player) || tenseiganRemaining(player) <= 0) return false;
		player.getPersistentData().m_128405_(TENSEIGAN_ORBS, tenseiganRemaining(player) - 1);
		syncTenseiganGate(player);
		if (!player.getPersistentData().m_128441_(TENSEIGAN_REGENERATE_AT)) player.getPersistentData().m_128356_(TENSEIGAN_REGENERATE_AT, player.m_9236_().m_46467_() + REGENERATION_TICKS);
		if (player instanceof ServerPlayer server) SageModeNetwork.syncVisual(server);
		return true;
	}

	public static int tenTailsRemaining(final Player player) {
		// Same clamping as the Tenseigan pool but with a maximum of 10, and a missing key means
		// 10.
		return player.getPersistentData().m_128441_(TEN_TAILS_ORBS) ? Math.max(0, Math.min(10, player.getPersistentData().m_128451_(TEN_TAILS_ORBS))) : 10;
	}

	/**
	 * Adds up the pools of every active mode. For example, Six Paths alone with 9 left and a guard
	 * lent out gives 8, and Ten Tails at 10 plus Six Paths at 9 gives 19.
	 */
	public static int available(final Player player) {
		if (CommandPowerRemoval.isRemoved(player, SageModeNetwork.TRUTH_SEEKING_ORBS)) return 0;
		// An orb lent out as an ally guard is not available to the caster.
		final int reserved = player instanceof ServerPlayer server && GUARDS.containsKey(server) ? 1 : 0;
		return (tenTailsActive(player) ? tenTailsRemaining(player) : 0)
				+ (sixPathsActive(player) ? Math.max(0, remaining(player) - reserved) : 0)
				+ (tenseiganActive(player) ? tenseiganRemaining(player) : 0);
	}

	/**
	 * A lent orb: the guarded entity and the game tick at which the guard lapses. valid fails once
	 * the two are in different levels, time runs out, Six Paths or the orb power is lost, or the
	 * entity is no longer an ally.
	 */
	private record OrbGuard(LivingEntity ally, long expires) {
		boolean valid(final ServerPlayer caster) { return caster.m_9236_() == ally.m_9236_() && caster.m_9236_().m_46467_() < expires && !caster.m_213877_() && sixPathsActive(caster) && !CommandPowerRemoval.isRemoved(caster, SageModeNetwork.TRUTH_SEEKING_ORBS) && YachihokoJutsus.ally(caster, ally); }
	}
	/**
	 * One guard per caster, held with strong keys, so the logout, dimension, clone and server-stop
	 * handlers must remove entries.
	 */
	private static final Map<ServerPlayer, OrbGuard> GUARDS = new HashMap<>();
	/**
	 * The ORBS count is not lowered here. The guard is reserved only through available subtracting
	 * one while the map holds the caster. Each ally can carry at most one guard from any caster.
	 */
	static boolean lendOrb(final ServerPlayer caster) {
		if (!sixPathsActive(caster) || CommandPowerRemoval.isRemoved(caster, SageModeNetwork.TRUTH_SEEKING_ORBS) || remaining(caster) == 0 || GUARDS.containsKey(caster)) { caster.m_5661_(Component.m_237113_("You need a free Six Paths orb to guard an ally."), true); return false; }
		final LivingEntity target = YinYangReleaseJutsus.patient(caster, 16.0); if (target == caster || GUARDS.values().stream().anyMatch(guard -> guard.ally == target)) { caster.m_5661_(Component.m_237113_("Aim at an unguarded ally within sixteen blocks."), true); return false; }
		// The guard lasts 600 ticks from now.
		GUARDS.put(caster, new OrbGuard(target, caster.m_9236_().m_46467_() + 600L)); showGuard(target); SageModeNetwork.syncVisual(caster); return true;
	}
	/**
	 * Draws the orb circling the ally. The angle is game time × 0.1 radians, so one turn takes
	 * about 63 ticks, and the radius is half the width plus 0.35. For example, a width of 0.6
	 * gives 0.65, at 0.8 of the entity's height.
	 */
	private static void showGuard(final LivingEntity ally) { final double angle = ally.m_9236_().m_46467_() * 0.1D; final double radius = ally.m_20205_() * 0.5D + 0.35D; final Vec3 at = ally.m_20182_().m_82520_(Math.cos(angle) * radius, ally.m_20206_() * 0.8D, Math.sin(angle) * radius); JutsuVisuals.refresh(ally, JutsuVisuals.Shape.KAGUYA_TRUTH_SPHERE, at, at, 0x121019, 0.16F, 5, ally.m_19879_()); }
	/**
	 * Returns true only when a valid guard on this target absorbs the shot. Shots from the caster,
	 * from the target itself or from allies end the scan with false, and the guard is left in
	 * place.
	 */
	private static boolean intercept(final LivingEntity target, final Projectile projectile) {
		for (final Iterator<Map.Entry<ServerPlayer, OrbGuard>> iterator = GUARDS.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<ServerPlayer, OrbGuard> entry = iterator.next(); final ServerPlayer caster = entry.getKey(); final OrbGuard guard = entry.getValue();
			// Guards that are no longer valid are skipped here, not removed; tick removes them for
			// their caster.
			if (guard.ally != target || !guard.valid(caster)) continue; final Entity shooter = projectile.m_19749_();
			if (shooter == caster || shooter == target || (shooter instanceof LivingEntity living && (YachihokoJutsus.ally(caster, living) || target.m_7307_(living)))) return false;
			// Harmless projectiles are let through so the guard is not wasted on them.
			if (projectile instanceof FishingHook || projectile instanceof ThrownEnderpearl || projectile instanceof ThrownExperienceBottle || (projectile instanceof ThrownPotion potion && PotionUtils.m_43547_(potion.m_7846_()).stream().noneMatch(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL))) return false;
			// Removing through the iterator keeps the loop legal. Dropping the entry returns the
			// orb to the caster's available count, and discarding the projectile stops it from
			// hitting anything else.
			iterator.remove(); projectile.m_146870_(); JutsuVisuals.send(target, JutsuVisuals.Shape.IMPACT, target.m_146892_(), target.m_146892_(), 0x86739D, 0.75F, 8); SageModeNetwork.syncVisual(caster); return true;
		}
		return false;
	}
	/**
	 * Highest priority lets the guard act before other listeners. It acts only if the result is
	 * still DEFAULT and the hit is a living entity; the shot then stops without dealing damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void guardImpact(final ProjectileImpactEvent event) { if (event.getProjectile().m_9236_().f_46443_ || GUARDS.isEmpty() || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT || !(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof LivingEntity target) || !intercept(target, event.getProjectile())) return; event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE); }
	@SubscribeEvent public static void leave(final PlayerEvent.PlayerLoggedOutEvent event) { GUARDS.remove(event.getEntity()); }
	@SubscribeEvent public static void travel(final PlayerEvent.PlayerChangedDimensionEvent event) { GUARDS.remove(event.getEntity()); }
	/**
	 * The clone is a new player object, so an entry keyed by the old one could never match again.
	 */
	@SubscribeEvent public static void clonePlayer(final PlayerEvent.Clone event) { GUARDS.remove(event.getOriginal()); }
	@SubscribeEvent public static void stop(final ServerStoppedEvent event) { GUARDS.clear(); }
	/**
	 * Maps each player to the tick their shield ends. Weak keys let entries for discarded players
	 * be dropped without explicit cleanup.
	 */
	private static final Map<Player, Long> SHIELDS = new WeakHashMap<>();
	static void clearShield(final Player player) { SHIELDS.remove(player); }
	public static boolean shieldActive(Player player) { return SHIELDS.getOrDefault(player, 0L) > player.m_9236_().m_46467_() && player.m_6084_() && !player.m_5833_() && active(player) && SuperpowerUtil.hasSuperpower(player, SageModeNetwork.TRUTH_SEEKING_ORBS); }
	/**
	 * First, an attack whose source is a projectile and falls outside the f_268738_ tag can be
	 * cancelled by an ally guard. Second, a shielded server player cancels any attack outside that
	 * tag whose source returns an entity from m_7640_, so attacks without such an entity still go
	 * through.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void block(final LivingAttackEvent event) { if (!event.getEntity().m_9236_().f_46443_ && !GUARDS.isEmpty() && !event.getSource().m_269533_(DamageTypeTags.f_268738_) && event.getSource().m_7640_() instanceof Projectile shot && intercept(event.getEntity(), shot)) { event.setCanceled(true); return; } if (!(event.getEntity() instanceof ServerPlayer player))return;if(shieldActive(player)&&event.getSource().m_7640_()!=null&&!event.getSource().m_269533_(DamageTypeTags.f_268738_))event.setCanceled(true);}
	/**
	 * Six Paths pool: a missing key means 9, and stored values are clamped to 0..9. Nothing in
	 * this class ever restores it.
	 */
	public static int remaining(final Player player) { return player.getPersistentData().m_128441_(TruthSeekingOrbEvents.ORBS) ? Math.max(0, Math.min(9, player.getPersistentData().m_128451_(TruthSeekingOrbEvents.ORBS))) : 9; }
	private TruthSeekingOrbEvents() { }

	/**
	 * DOWN prefixes the stored enabled flag of each ability. COOLDOWN prefixes the per-ability
	 * cooldown deadlines, and the plain shot uses the bare key.
	 */
	private static final String DOWN = "galdetra:orb_shoot_down", COOLDOWN = "galdetra:orb_shoot_cooldown";
	static final String ORBS = "galdetra:truth_seeking_orb_count";

	@SubscribeEvent
	public static void tick(final TickEvent.PlayerTickEvent event) {
		// Acts only once per tick and only on the server, at the END phase.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

		final OrbGuard guard = GUARDS.get(player);
		// An invalid guard is dropped and visuals are resynced. A valid guard is redrawn every
		// third game tick.
		if (guard != null) if (!guard.valid(player)) { GUARDS.remove(player); SageModeNetwork.syncVisual(player); } else if (player.m_9236_().m_46467_() % 3L == 0L) showGuard(guard.ally);

		regenerate(player);

		// With no handler or holder, every ability reads as not down. This resets the stored
		// flags, so enabling the ability later counts as a fresh press.
		final var handler = PowerManager.getPowerHandler(player).orElse(null);
		final IPowerHolder holder = handler == null ? null : handler.getPowerHolders().get(SageModeNetwork.TRUTH_SEEKING_ORBS);
		for (final String id : new String[]{SHOOT, SCORCHED_EARTH, SHIELD, STAFF}) {
			final AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
			final String input = DOWN + "_" + id;
			// Cast only on the tick the ability becomes enabled.
			final boolean down = ability != null && ability.isUnlocked() && ability.isEnabled(), previous = player.getPersistentData().m_128471_(input);
			// The state is stored every tick. If an ability is enabled on ticks 5 to 9, cast runs
			// only on tick 5, and a cast refused by cooldown is not retried until the ability is
			// toggled again.
			player.getPersistentData().m_128379_(input, down);
			if (down && !previous) cast(player, id);
		}
	}

	private static void regenerate(final ServerPlayer player) { regenerate(player, false); regenerate(player, true); }
	private static void regenerate(final ServerPlayer player, final boolean tenseigan) {
		final CompoundTag data = player.getPersistentData();
		final String timer = tenseigan ? TENSEIGAN_REGENERATE_AT : REGENERATE_AT;
		final int remaining = tenseigan ? tenseiganRemaining(player) : tenTailsRemaining(player);
		// Clears the timer while the mode is off or the pool is full, so the next spend starts a
		// fresh 100-tick countdown.
		if (!(tenseigan ? tenseiganActive(player) : tenTailsActive(player)) || remaining == (tenseigan ? 9 : 10)) { data.m_128473_(timer); return; }
		final long now = player.m_9236_().m_46467_();
		if (!data.m_128441_(timer)) data.m_128356_(timer, now + REGENERATION_TICKS);
		// Restores at most one orb per tick and rearms from now. A spend at 1000 gives +1 at 1100
		// and the next at 1200.
		if (now >= data.m_128454_(timer)) { data.m_128405_(tenseigan ? TENSEIGAN_ORBS : TEN_TAILS_ORBS, remaining + 1); if (tenseigan) syncTenseiganGate(player); data.m_128356_(timer, now + REGENERATION_TICKS); SageModeNetwork.syncVisual(player); }
	}

	/**
	 * Direct entry points that skip edge detection but still pass every check in cast.
	 */
	static boolean shoot(final ServerPlayer player) { return cast(player, SHOOT); }
	static boolean scorchedEarth(final ServerPlayer player) { return cast(player, SCORCHED_EARTH); }
	static boolean shield(final ServerPlayer player) { return cast(player, SHIELD); }
	static boolean staff(final ServerPlayer player) { return cast(player, STAFF); }

	private static boolean equipStaff(final ServerPlayer player) {
		final ItemStack held = player.m_21205_();
		// Already holding the staff returns false, so no orb or cooldown is spent.
		if (held.m_150930_(GaldeTra.MADARA_SIX_PATHS_STAFF.get())) return false;
		// The held stack moves to a free inventory slot first. A negative slot index means there
		// is no room, and the cast is refused.
		if (!held.m_41619_()) { final int slot = player.m_150109_().m_36062_(); if (slot < 0) return false; player.m_150109_().m_6836_(slot, held); }
		player.m_21008_(InteractionHand.MAIN_HAND, GaldeTra.MADARA_SIX_PATHS_STAFF.get().m_7968_());
		player.m_150109_().m_6596_();
		player.f_36096_.m_38946_();
		return true;
	}

	/**
	 * Costs are staff 0, shield 100, beam 150 and shot 40 chakra. Cooldowns are shield 300, beam
	 * 200 and 20 for the others. For example, a shot at tick 500 blocks the next shot until 520
	 * and takes 40 chakra.
	 */
	private static boolean cast(final ServerPlayer player, final String id) {
		final boolean beam = id.equals(SCORCHED_EARTH);
		final boolean shield = id.equals(SHIELD);
		final boolean staff = id.equals(STAFF);
		final String cooldown = staff ? COOLDOWN + "_staff" : (shield ? COOLDOWN + "_shield" : (beam ? COOLDOWN + "_scorched_earth" : COOLDOWN));
		final int cost = staff ? 0 : (shield ? 100 : (beam ? 150 : 40));
		if (!active(player)) return false;
		final PowerHandler handler = PowerManager.getPowerHandler(player).orElse(null);
		final IPowerHolder holder = handler == null ? null : handler.getPowerHolders().get(SageModeNetwork.TRUTH_SEEKING_ORBS);
		final AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
		// Only unlocked is checked here, not enabled, so the direct entry points work without
		// toggling the ability.
		if (ability == null || !ability.isUnlocked() || available(player) == 0) return false;
		final long now = player.m_9236_().m_46467_();
		// A missing cooldown key reads as 0, so the first cast is never blocked.
		if (now < player.getPersistentData().m_128454_(cooldown)) return false;
		final IPowerHolder chakra = handler.getPowerHolders().get(ChakraEvents.CHAKRA_POWER);
		final EnergyBar energy = chakra == null ? null : chakra.getEnergyBars().get("chakra");
		// At zero cost the energy bar is never needed, and it is used later only when cost is
		// above zero.
		if (cost > 0 && (energy == null || energy.get() < cost)) return false;
		if (staff) {
			if (!equipStaff(player)) return false;
		} else if (shield) {
			// The shield lasts 100 ticks against a 300-tick cooldown, which leaves 200 ticks
			// unshielded.
			SHIELDS.put(player, now + 100L);
		} else if (beam) {
			fireBeam(player);
		} else {
			final TruthSeekingOrbEntity orb = new TruthSeekingOrbEntity((EntityType) GaldeTra.TRUTH_SEEKING_ORB.get(), player.m_9236_());
			orb.m_5602_(player); orb.m_146884_(player.m_146892_()); final Vec3 look = player.m_20154_(); orb.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.6F, 0.0F);
			// If the spawn fails, the method returns before any orb, chakra or cooldown is spent.
			if (!player.m_284548_().m_7967_(orb)) return false;
		}
		// Orbs are spent from Tenseigan first, then Ten Tails, then Six Paths.
		if (tenseiganActive(player) && tenseiganRemaining(player) > 0) spendTenseiganOrb(player);
		else if (tenTailsActive(player) && tenTailsRemaining(player) > 0) { player.getPersistentData().m_128405_(TEN_TAILS_ORBS, tenTailsRemaining(player) - 1); if (!player.getPersistentData().m_128441_(REGENERATE_AT)) player.getPersistentData().m_128356_(REGENERATE_AT, now + REGENERATION_TICKS); }
		else player.getPersistentData().m_128405_(ORBS, remaining(player) - 1);
		// Resyncs visuals after whichever pool paid for the cast.
		SageModeNetwork.syncVisual(player);
		if (cost > 0) energy.set(energy.get() - cost);
		player.getPersistentData().m_128356_(cooldown, now + (shield ? 300 : beam ? 200 : 20));
		return true;
	}

	/**
	 * The beam starts at 65% of the player's height and aims at the point 48 blocks along the
	 * eye's look. This makes it converge on the crosshair, and it ends at the first block collider
	 * hit, with fluids ignored.
	 */
	private static void fireBeam(final ServerPlayer player) {
		final ServerLevel level = player.m_284548_();
		final Vec3 from = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.65, 0.0);
		final Vec3 aim = player.m_146892_().m_82549_(player.m_20154_().m_82490_(48.0));
		final Vec3 direction = aim.m_82546_(from).m_82541_();
		final Vec3 to = level.m_45547_(new ClipContext(from, from.m_82549_(direction.m_82490_(48.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
		JutsuVisuals.send(player, JutsuVisuals.Shape.LINE, from, to, 0x9828ED, 2.0F, 16);
		level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 2.0F, 0.5F);
		// Candidates come from the beam's box grown by 2 and filtered to enemies. Players are
		// included only when m_7099_ allows it.
		for (final LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(2.0), entity -> WaterReleaseJutsus.enemy(player, entity) && (!(entity instanceof Player other) || player.m_7099_(other)))) {
			// A target must lie within a capsule of radius 2 around the beam and have no block
			// between the beam start and its box centre. Only if it accepts 32 damage does it also
			// get MobEffects.f_19615_ for 100 ticks at level 0.
			if (AbilityCollision.intersectsCapsule(target.m_20191_(), from, to, 2.0) && level.m_45547_(new ClipContext(from, target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS && target.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player), AbilityVisualProfile.Family.YIN_YANG), 32.0F)) target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 100, 0), player);
		}
	}
}
