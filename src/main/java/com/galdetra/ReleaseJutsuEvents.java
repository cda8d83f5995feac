/*
 * Runs the release techniques for server players. Each player tick ages the timed effects first,
 * then compares every technique's enabled flag with the previous tick and casts on the rising
 * edge. A per-player State, kept in a static map by UUID, holds the pressed flags, remaining
 * ticks, aimed centres, Inhaling Maw charge, the dodge counter and a per-tick particle budget.
 * State is rebuilt when the player object or dimension changes and is dropped on logout, dimension
 * change, server stop or when tickEffects' guard fails. cast() checks cooldown, chakra and
 * prerequisites, applies the effect, then charges chakra and stores the cooldown. hurt() reads the
 * same state to absorb magic, dodge blows and soften melee hits.
 */
package com.galdetra;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ReleaseJutsuEvents {
	private ReleaseJutsuEvents() {}

	/**
	 * Entries are removed by the logout, dimension and stopping handlers and by tickEffects, so
	 * old player objects are not kept after those events.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	private static final class State {
		final ServerPlayer player;
		final ResourceLocation dimension;
		/**
		 * Techniques whose ability was enabled on the previous tick; used to cast only once per
		 * enable.
		 */
		final EnumSet<ReleaseJutsu> pressed = EnumSet.noneOf(ReleaseJutsu.class);
		/**
		 * Remaining ticks per timed technique; tickEffects decrements each value and drops it at
		 * zero.
		 */
		final EnumMap<ReleaseJutsu, Integer> active = new EnumMap<>(ReleaseJutsu.class);
		/**
		 * Ground centres for area techniques; an entry with no centre draws around the player
		 * instead.
		 */
		final EnumMap<ReleaseJutsu, Vec3> centres = new EnumMap<>(ReleaseJutsu.class);
		/**
		 * Stored energy from absorbed magic, capped at 60 in hurt() and spent in full by Dark
		 * Judgment.
		 */
		int charge;
		int chargeTicks;
		/**
		 * Counts melee hits while Shadowless Flight is active; reset to zero on each cast.
		 */
		int dodges;
		int budget;
		/**
		 * Damage absorbed during the current Inhaling Maw cast, capped at 30.
		 */
		float absorbed;
		/**
		 * Starts below any game time, so the first point() call always resets the budget.
		 */
		long visualTick = Long.MIN_VALUE;

		State(ServerPlayer player) {
			this.player = player;
			// Recorded at creation so state() can tell when the player has moved to another
			// dimension.
			this.dimension = player.m_9236_().m_46472_().m_135782_();
		}
	}

	private static State state(ServerPlayer player) {
		State st = STATES.get(player.m_20148_());
		// A different player object with the same UUID, or a new dimension, discards the old
		// state, which resets the charge, counters and every active effect.
		if (st == null || st.player != player || !st.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
			st = new State(player);
			STATES.put(player.m_20148_(), st);
		}
		return st;
	}

	static boolean available(ServerPlayer player, ReleaseJutsu jutsu) {
		IPowerHolder holder = HundredJutsuEvents.holder(player);
		AbilityInstance ability = holder == null ? null : holder.getAbilities().get(jutsu.id());
		return ability != null && ability.isUnlocked();
	}

	private static boolean active(State st, ReleaseJutsu jutsu) {
		// Also requires the ability to still be unlocked, so locking it mid-effect stops its
		// defences at once.
		return st.active.getOrDefault(jutsu, 0) > 0 && available(st.player, jutsu);
	}

	/**
	 * Goes through state(), so calling it creates an empty state if none exists.
	 */
	static int stored(ServerPlayer player) { return state(player).charge; }

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		// Runs before the liveness checks so that tickEffects can drop the state of a player who
		// fails them.
		tickEffects(player);
		if (!player.m_6084_() || player.m_5833_()) return;
		IPowerHolder holder = HundredJutsuEvents.holder(player);
		if (holder == null) return;
		State st = state(player);
		for (ReleaseJutsu jutsu : ReleaseJutsu.values()) {
			AbilityInstance ability = holder.getAbilities().get(jutsu.id());
			boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
			// EnumSet.add returns true only when the technique was absent, so holding an ability
			// enabled casts once; a failed cast is still marked pressed and is not retried until
			// the ability is disabled again.
			if (down && st.pressed.add(jutsu)) cast(player, jutsu);
			if (!down) st.pressed.remove(jutsu);
		}
	}

	static boolean cast(ServerPlayer player, ReleaseJutsu jutsu) {
		if (!player.m_6084_() || player.m_5833_() || !available(player, jutsu)) return false;
		State st = state(player);
		EnergyBar bar = HundredJutsuEvents.energy(player);
		long now = player.m_9236_().m_46467_();
		// The stored value is the game time at which the cooldown ends; a cast is refused while
		// that time is still ahead.
		if (player.getPersistentData().m_128454_("galdetra:release_cooldown_" + jutsu.id()) > now) return fail(player, "This technique is cooling down.");
		// The required amount comes from JutsuMastery and may differ from the enum's base cost; a
		// missing energy bar also fails here.
		if (bar == null || bar.get() < JutsuMastery.cost(player, "chakra", jutsu.id(), jutsu.cost)) return fail(player, "Not enough chakra (" + JutsuMastery.cost(player, "chakra", jutsu.id(), jutsu.cost) + " required).");
		// Dark Judgment needs at least 10 stored energy whose timer has not run out, and Inhaling
		// Maw must still be unlocked.
		if (jutsu == ReleaseJutsu.DARK_JUDGMENT && (st.charge < 10 || st.chargeTicks <= 0 || !available(player, ReleaseJutsu.INHALING_MAW))) return fail(player, "Absorb magic with Inhaling Maw first (10 stored energy required).");

		switch (jutsu) {
			case PRIMITIVE_WORLD_DETACHMENT -> DustDisintegration.cast(player);
			case INHALING_MAW -> {
				// Resetting the total lets each new cast absorb up to 30 damage again.
				st.absorbed = 0;
				st.active.put(jutsu, jutsu.duration);
			}
			case DARK_JUDGMENT -> {
				// A 20-block beam whose base damage grows with charge: 20 charge gives 12 + 10 =
				// 22 before mastery scaling, and the 60 cap gives 42.
				beam(st, jutsu, 20, 12 + st.charge * 0.5F, true);
				st.charge = 0;
				st.chargeTicks = 0;
			}
			case IMPERVIOUS_ARMOUR -> st.active.put(jutsu, jutsu.duration);
			case SHADOWLESS_FLIGHT -> {
				st.dodges = 0;
				st.active.put(jutsu, jutsu.duration);
			}
			case MUDDY_WATER_WALL -> {
				// Keeps enemies within 10 blocks whose direction from the player has a dot product
				// above 0.65 with the vector end() casts along, roughly a 49 degree cone.
				List<LivingEntity> victims = CanonExpansionEvents.enemies(player, player.m_20182_(), 10, true).stream()
						.filter(candidate -> candidate.m_20182_().m_82546_(player.m_20182_()).m_82541_()
								.m_82526_(player.m_20154_()) > 0.65).toList();
				// wall() runs first in every case, so blocks are still placed when enemies are
				// present; the cast fails only if no block was placed and no enemy is ahead.
				if (!wall(player, jutsu.duration) && victims.isEmpty()) return fail(player, "There is no empty space or enemy for a mud wave.");
				for (LivingEntity target : victims) {
					target.m_6469_(player.m_269291_().m_269104_(player, player), JutsuMastery.strength(player, "chakra", jutsu.id(), 12));
					target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
				}
			}
			case BOTTOMLESS_MUD_HOLE, BURSTING_STRONG_WINDS, BURSTING_EXTREME_WINDS -> {
				// Bursting Extreme Winds aims up to 24 blocks away; the other two aim up to 18.
				st.centres.put(jutsu, groundAim(player, jutsu == ReleaseJutsu.BURSTING_EXTREME_WINDS ? 24 : 18));
				st.active.put(jutsu, jutsu.duration);
			}
		}
		// The cost is recomputed and taken only after a successful effect, so early failures cost
		// nothing.
		bar.set(bar.get() - JutsuMastery.cost(player, "chakra", jutsu.id(), jutsu.cost));
		// Stored as an absolute game time so it survives the state being rebuilt.
		player.getPersistentData().m_128356_("galdetra:release_cooldown_" + jutsu.id(), now + jutsu.cooldown);
		SharinganJutsuCopying.performed(player, "chakra", jutsu.id());
		return true;
	}

	static void tickEffects(ServerPlayer player) {
		if (!player.m_6084_() || player.m_5833_() || HundredJutsuEvents.holder(player) == null) {
			STATES.remove(player.m_20148_());
			return;
		}
		State st = state(player);
		// chargeTicks is set to 600 on each absorption, so stored energy lasts 600 ticks after the
		// last magic hit absorbed.
		if (st.chargeTicks > 0) st.chargeTicks--;
		if (st.chargeTicks == 0 || !available(player, ReleaseJutsu.INHALING_MAW)) st.charge = 0;
		Iterator<Map.Entry<ReleaseJutsu, Integer>> iterator = st.active.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ReleaseJutsu, Integer> entry = iterator.next();
			ReleaseJutsu jutsu = entry.getKey();
			int left = entry.getValue();
			// An entry expires when its count reaches zero or its ability is locked, and its
			// centre is dropped with it.
			if (left <= 0 || !available(player, jutsu)) {
				iterator.remove();
				st.centres.remove(jutsu);
				continue;
			}
			// A two-tick effect renewed every tick, so it ends just after the technique expires.
			if (jutsu == ReleaseJutsu.SHADOWLESS_FLIGHT) player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 2, 2, false, false, true));
			Vec3 centre = st.centres.get(jutsu);
			// Area effects pulse every 5 ticks; with a duration of 120 they fire at 120, 115 and
			// so on, and damage lands when the count is a multiple of 20, every fourth pulse.
			if (centre != null && left % 5 == 0) {
				// Mud hole 4 blocks, extreme winds 5, strong winds 3.
				double radius = jutsu == ReleaseJutsu.BOTTOMLESS_MUD_HOLE ? 4 : jutsu == ReleaseJutsu.BURSTING_EXTREME_WINDS ? 5 : 3;
				boolean mud = jutsu == ReleaseJutsu.BOTTOMLESS_MUD_HOLE;
				for (LivingEntity target : CanonExpansionEvents.enemies(player, centre, radius, false)) {
					// Skips targets hidden by blocks, tracing from half a block above the centre
					// to the centre of the target's box.
					if (!clear(player, centre.m_82520_(0, 0.5, 0), target.m_20191_().m_82399_())) continue;
					// Base damage: mud 3, extreme winds (radius 5) 6, strong winds 4, each scaled
					// by mastery.
					if (left % 20 == 0) target.m_6469_(player.m_269291_().m_269104_(player, player), JutsuMastery.strength(player, "chakra", jutsu.id(), mud ? 3 : radius == 5 ? 6 : 4));
					if (mud) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 3, false, false, true));
					else {
						// Pulls the target horizontally toward the centre at 0.22 and lifts it by
						// 0.28.
						Vec3 toward = centre.m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.22);
						target.m_20334_(toward.f_82479_, 0.28, toward.f_82481_);
						target.f_19864_ = true;
					}
				}
				if (mud) JutsuVisuals.refresh(player, JutsuVisuals.Shape.MUD_POOL, centre, centre, 0x625246, radius, 6, player.m_19879_());
				else {
					JutsuVisuals.send(player, JutsuVisuals.Shape.VORTEX, centre, centre, 0xB6F4D4, radius, 6);
					for (int i = 0; i < 20; i++) {
						// Twenty points on the circle, turning 0.15 radians per remaining tick, in
						// five layers 0.6 blocks apart (0 to 2.4).
						double angle = i * Math.PI / 10 + left * 0.15;
						point(st, jutsu, centre.m_82520_(Math.cos(angle) * radius, (i % 5) * 0.6, Math.sin(angle) * radius));
					}
				}
			} else if (centre == null && left % 5 == 0) {
				// Techniques without a centre (Inhaling Maw, Impervious Armour, Shadowless Flight)
				// draw a small ring around the player.
				Vec3 at = player.m_20182_().m_82520_(0, 1, 0);
				JutsuVisuals.send(player, jutsu == ReleaseJutsu.IMPERVIOUS_ARMOUR ? JutsuVisuals.Shape.SHIELD : jutsu == ReleaseJutsu.INHALING_MAW ? JutsuVisuals.Shape.VORTEX : JutsuVisuals.Shape.SLASH, at, at,
						jutsu == ReleaseJutsu.IMPERVIOUS_ARMOUR ? 0x91A2B6 : jutsu == ReleaseJutsu.INHALING_MAW ? 0x558CFF : 0xF2D76E, 0.8, 6);
				for (int i = 0; i < 12; i++) {
					double angle = i * Math.PI / 6;
					point(st, jutsu, player.m_20182_().m_82520_(Math.cos(angle) * 0.65, 0.2 + (i % 4) * 0.45, Math.sin(angle) * 0.65));
				}
			}
			// Decremented after the effects, so a technique cast with 120 runs its effects for 120
			// ticks and is removed on the tick it reads zero.
			entry.setValue(left - 1);
		}
	}

	@SubscribeEvent
	public static void hurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6084_() || player.m_5833_() || event.getAmount() <= 0) return;
		State st = STATES.get(player.m_20148_());
		// Reads the state without creating one, and ignores a state left from another player
		// object or dimension.
		if (st == null || st.player != player || !st.dimension.equals(player.m_9236_().m_46472_().m_135782_())) return;
		DamageSource source = event.getSource();
		if (!(source.m_7639_() instanceof LivingEntity attacker) || !CanonExpansionEvents.enemy(player, attacker)) return;
		boolean magic = source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_);
		if (magic && active(st, ReleaseJutsu.INHALING_MAW)) {
			// Example: 25 already absorbed and an 8-damage hit gives take = 5, charge rises by
			// floor(60) - floor(50) = 10, and 3 damage gets through.
			float take = Math.min(event.getAmount(), Math.max(0, 30 - st.absorbed));
			float before = st.absorbed;
			st.absorbed += take;
			// Differencing floors of the running total turns each absorbed point into 2 energy
			// without losing fractions across hits.
			st.charge = Math.min(60, st.charge + (int) Math.floor(st.absorbed * 2) - (int) Math.floor(before * 2));
			if (take > 0) st.chargeTicks = 600;
			event.setAmount(event.getAmount() - take);
			// A fully absorbed hit is cancelled rather than left at zero damage.
			if (event.getAmount() <= 0) event.setCanceled(true);
			return;
		}
		// Counts as melee only when the attacker dealt the hit directly, the source is not magic,
		// lacks the excluded tag and has one of the three listed damage types.
		boolean melee = source.m_7640_() == attacker && !magic && !source.m_269533_(DamageTypeTags.f_268524_)
				&& (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_));
		if (!melee) return;
		// Every second melee hit during Shadowless Flight is cancelled; the pre-increment makes
		// the 2nd, 4th and so on dodge.
		if (active(st, ReleaseJutsu.SHADOWLESS_FLIGHT) && ++st.dodges % 2 == 0) {
			event.setCanceled(true);
			return;
		}
		// Example: a 10-damage hit becomes 1.5 from a sword wielder and 5 otherwise.
		if (active(st, ReleaseJutsu.IMPERVIOUS_ARMOUR))
			event.setAmount(event.getAmount() * (attacker.m_21205_().m_41720_() instanceof SwordItem ? 0.15F : 0.5F));
	}

	private static void beam(State st, ReleaseJutsu jutsu, double range, float damage, boolean fire) {
		ServerPlayer player = st.player;
		Vec3 from = player.m_146892_();
		Vec3 to = end(player, range);
		double radius = 0.15;
		// A box around the segment grown by the radius quickly gathers candidates; the capsule
		// test and line-of-sight check below refine them.
		AABB box = new AABB(from, to).m_82400_(radius);
		for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box, t -> CanonExpansionEvents.enemy(player, t))) {
			if (!AbilityCollision.intersectsCapsule(target.m_20191_(), from, to, radius)
					|| !clear(player, from, target.m_20191_().m_82399_())) continue;
			// Fire is applied only when the damage call reports success.
			if (target.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player), JutsuDamage.school(jutsu.release, jutsu.id())), JutsuMastery.strength(player, "chakra", jutsu.id(), damage)) && fire) target.m_20254_(4);
		}
		JutsuVisuals.send(player, JutsuVisuals.Shape.LINE, from, to, fire ? 0x558CFF : 0xFFFFFF, 0.15, 10);
		JutsuVisuals.send(player, JutsuVisuals.Shape.IMPACT, to, to, fire ? 0x558CFF : 0xFFFFFF, 1.4, 12);
		// 57 evenly spaced points from eye to end, still limited by the particle budget.
		for (int i = 0; i <= 56; i++) point(st, jutsu, from.m_165921_(to, i / 56.0));
	}

	private static Vec3 end(ServerPlayer player, double range) {
		Vec3 from = player.m_146892_();
		// Casts along the player's direction against block colliders, ignoring fluids, and returns
		// the hit point or the full-range end.
		return player.m_9236_().m_45547_(new ClipContext(from, from.m_82549_(player.m_20154_().m_82490_(range)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
	}

	private static Vec3 groundAim(ServerPlayer player, double range) {
		LivingEntity target = CanonExpansionEvents.aimed(player, range);
		// An aimed enemy's position takes priority; otherwise the block hit point, lifted 0.05
		// above the surface.
		if (target != null) return target.m_20182_();
		Vec3 end = end(player, range);
		return end.m_82520_(0, 0.05, 0);
	}

	private static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
		// True only when no block collider lies between the two points.
		return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
	}

	private static boolean wall(ServerPlayer player, int duration) {
		Direction forward = player.m_6350_();
		Direction side = forward.m_122427_();
		// A 5-wide, 3-high grid centred two blocks ahead, built along a side direction; true if at
		// least one placement succeeded.
		BlockPos base = player.m_20183_().m_5484_(forward, 2);
		boolean placed = false;
		for (int x = -2; x <= 2; x++)
			for (int y = 0; y < 3; y++)
				placed |= TemporaryJutsuBlocks.place(player.m_284548_(), base.m_5484_(side, x).m_6630_(y),
						Blocks.f_220843_.m_49966_(), duration);
		return placed;
	}

	/** Spawns one coloured dust particle, limited to 140 per player per tick. */
	private static void point(State st, ReleaseJutsu jutsu, Vec3 position) {
		long now = st.player.m_9236_().m_46467_();
		// The budget resets whenever game time changes, so it is shared by all of a player's
		// techniques within one tick.
		if (st.visualTick != now) {
			st.visualTick = now;
			st.budget = 140;
		}
		// Post-decrement allows exactly 140 spawns per tick; later calls only push the budget
		// further below zero.
		if (st.budget-- <= 0) return;
		int rgb = switch (jutsu.release) {
			case "dust_release" -> 0xFFFFFF;
			case "dark_release" -> 0x558CFF;
			case "steel_release" -> 0x454D62;
			case "swift_release" -> 0xF2D76E;
			case "mud_release" -> 0x94724B;
			default -> 0xB6F4D4;
		};
		// Splits the colour into channels, for example 0x558CFF becomes 0x55/255, 0x8C/255 and
		// 0xFF/255.
		st.player.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F,
				(rgb & 0xFF) / 255F), 1.2F), position.f_82479_, position.f_82480_, position.f_82481_, 1, 0, 0, 0, 0);
	}

	private static boolean fail(ServerPlayer player, String message) {
		player.m_5661_(Component.m_237113_(message), true);
		// Always returns false, so cast() can return the result of fail() directly.
		return false;
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { STATES.remove(event.getEntity().m_20148_()); }
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { STATES.remove(event.getEntity().m_20148_()); }
	/**
	 * Clears every state, since the static map would otherwise outlive the server's players.
	 */
	@SubscribeEvent public static void stop(ServerStoppingEvent event) { STATES.clear(); }
}
