package com.galdetra;

import com.galdetra.client.PlayerEyeAppearances;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;

/** Live eye sockets, abilities active now, and the per-socket evolution stage. */
public final class DojutsuSockets {
	/**
	 * Weak keys let an entity's socket state go once nothing else holds the entity. A present key
	 * also makes independent() true for that entity from then on.
	 */
	private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

	private static final class State {
		/**
		 * Both sockets start empty. state() compares stacks by reference, so any new stack
		 * instance, even of the same item, resets that socket's stage.
		 */
		final ItemStack[] eyes = {ItemStack.f_41583_, ItemStack.f_41583_};
		final int[] stages = new int[2];
	}

	// Kokugan and the colored rinnegan variants.
	private static boolean isSpecialRinnegan(ItemStack eye) {
		return eye.m_150930_(GaldeTra.KOKUGAN.get()) || SharinganPowerProvider.isColoredRinnegan(MangekyoEyes.family(eye));
	}

	/** The implant in one eye socket (slot 0 or 1). */
	public static ItemStack stack(LivingEntity player, int slot) {
		// Only slots 0 and 1 exist; any other index reads as an empty socket.
		if (slot < 0 || slot > 1) return ItemStack.f_41583_;
		return CuriosApi.getCuriosInventory(player).resolve()
			.flatMap(curios -> curios.getStacksHandler("eyes"))
			.map(handler -> {
				// An eyes handler with fewer slots than the index reads as empty instead of
				// failing.
				if (handler.getStacks().getSlots() <= slot) return ItemStack.f_41583_;
				ItemStack eye = handler.getStacks().getStackInSlot(slot);
				// Only the server rewrites a migrated eye into the inventory. The reference check
				// skips the write when forSlot returns the same stack.
				if (!player.m_9236_().f_46443_) {
					ItemStack migrated = MangekyoEyes.forSlot(eye, slot);
					if (migrated != eye) {
						handler.getStacks().setStackInSlot(slot, migrated);
						eye = migrated;
					}
				}
				return eye;
			})
			.filter(EyeCurioItem::isImplant)
			.orElse(ItemStack.f_41583_);
	}

	/**
	 * Whether each socket keeps its own stage: while a Kaguya is awakened, an
	 * Otsutsuki eye, Tenseigan, special rinnegan, combined or random mangekyo is
	 * socketed, a right eye is present, or on the client. Otherwise the legacy
	 * shared stage power applies.
	 */
	static boolean independent(LivingEntity player) {
		// Stays true once state() has created an entry for this entity, because of the containsKey
		// test.
		return KaguyaKarma.awakened(player)
			|| EyeCurioItem.isOtsutsukiByakugan(stack(player, 0)) || EyeCurioItem.isOtsutsukiByakugan(stack(player, 1))
			|| stack(player, 0).m_150930_(GaldeTra.TENSEIGAN.get()) || stack(player, 1).m_150930_(GaldeTra.TENSEIGAN.get())
			|| isSpecialRinnegan(stack(player, 0)) || isSpecialRinnegan(stack(player, 1))
			|| !CombinedEternalMangekyo.components(MangekyoEyes.family(stack(player, 0))).isEmpty()
			|| player.m_9236_().f_46443_ || STATES.containsKey(player) || !stack(player, 1).m_41619_()
			|| RandomMangekyo.assigned(stack(player, 0)) != null;
	}

	private static State state(LivingEntity player) {
		// Read before computeIfAbsent, since the key is always present afterwards.
		boolean first = !STATES.containsKey(player);
		State state = STATES.computeIfAbsent(player, key -> new State());
		for (int slot = 0; slot < 2; slot++) {
			ItemStack eye = stack(player, slot);
			// A swapped stack takes the default stage. On the first call only, socket 0 may then
			// take its stage from the active effects.
			if (state.eyes[slot] != eye) {
				state.eyes[slot] = eye;
				state.stages[slot] = defaultStage(eye);
				// On first use, restore the primary eye's stage from the
				// effects that are already active.
				if (first && slot == 0 && !eye.m_41619_()) {
					if (EyeCurioItem.isByakugan(eye) && player.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get())) {
						state.stages[slot] = 1;
					} else if (!EyeCurioItem.isByakugan(eye) && !eye.m_150930_(GaldeTra.TENSEIGAN.get())
						&& !isSpecialRinnegan(eye)) {
						if (player.m_21023_(GaldeTra.RINNEGAN_ACTIVE.get())) state.stages[slot] = 3;
						else if (player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())) state.stages[slot] = 2;
						else if (player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())) state.stages[slot] = 1;
					}
				}
			}
		}
		return state;
	}

	/**
	 * Returns 0 (off) for empty, naturally awakened, Byakugan, Tenseigan and special rinnegan
	 * eyes; returns 3 for a rinnegan family and 1 for everything else.
	 */
	private static int defaultStage(ItemStack eye) {
		if (eye.m_41619_() || EyeCurioItem.isNaturallyAwakened(eye) || EyeCurioItem.isByakugan(eye)
			|| eye.m_150930_(GaldeTra.TENSEIGAN.get()) || isSpecialRinnegan(eye)) return 0;
		// Rinnegan starts at its full stage.
		return SharinganPowerProvider.isRinnegan(MangekyoEyes.family(eye)) ? 3 : 1;
	}


	static void reset(Player player) {
		State state = STATES.get(player);
		// Entities with no state yet keep none; this never creates one.
		if (state == null) return;
		for (int slot = 0; slot < 2; slot++) state.stages[slot] = defaultStage(stack(player, slot));
	}

	/** Highest stage an eye can cycle to. */
	private static int maxStage(ItemStack eye) {
		// Checked before the Byakugan test so this eye can reach 3 even if that test would also
		// match it.
		if (eye.m_150930_(GaldeTra.URASHIKI_BYAKUGAN.get())) return 3;
		if (EyeCurioItem.isByakugan(eye) || eye.m_150930_(GaldeTra.TENSEIGAN.get())
			|| isSpecialRinnegan(eye) || eye.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get())) return 1;
		if (SharinganPowerProvider.isRinnegan(MangekyoEyes.family(eye))) return 3;
		return 2;
	}

	/** Advances one eye, or every occupied eye when {@code selected} is negative. */
	static void cycle(Player player, int selected) {
		// Dead or spectating players neither cycle nor sync.
		if (!player.m_6084_() || player.m_5833_()) return;
		State state = state(player);
		// Once every usable socket has reached its maximum, a negative selection
		// wraps all of them together; until then each advances up to its maximum.
		boolean wrapTogether = true;
		if (selected < 0) {
			for (int slot = 0; slot < 2; slot++) {
			// Socket 0 of an awakened Kaguya, empty sockets and blind eyes never block wrapping.
			// They are also skipped in the loop below.
			if ((slot != 0 || !KaguyaKarma.awakened(player)) && !state.eyes[slot].m_41619_()
				&& !MangekyoEyes.isBlind(state.eyes[slot])
				&& state.stages[slot] < maxStage(state.eyes[slot])) wrapTogether = false;
			}
		}
		for (int slot = 0; slot < 2; slot++) {
			if ((selected < 0 || selected == slot) && (slot != 0 || !KaguyaKarma.awakened(player)) && !state.eyes[slot].m_41619_()
				&& !MangekyoEyes.isBlind(state.eyes[slot])) {
			boolean natural = EyeCurioItem.isNaturallyAwakened(state.eyes[slot]);
			boolean byakugan = EyeCurioItem.isByakugan(state.eyes[slot])
				|| state.eyes[slot].m_150930_(GaldeTra.TENSEIGAN.get()) || isSpecialRinnegan(state.eyes[slot]);
			boolean rinnegan = SharinganPowerProvider.isRinnegan(MangekyoEyes.family(state.eyes[slot]));
			// A transplanted rinnegan always stays at its full stage.
			int max = maxStage(state.eyes[slot]);
			// Example for a negative selection: stages {1,2} with maxima {2,2} become {2,2}. The
			// next call wraps both back to 1, or to 0 for natural and Byakugan-like eyes.
			if (!natural && rinnegan) state.stages[slot] = 3;
			else if (selected < 0 && !wrapTogether)
				state.stages[slot] = Math.min(max, state.stages[slot] + 1);
			else state.stages[slot] = state.stages[slot] >= max ? (natural || byakugan ? 0 : 1)
				: state.stages[slot] + 1;
			}
		}
		// Applies the new stages as effects right away.
		sync(player);
	}

	/** The ability, if any, that this socket contributes at its current stage. */
	public static ResourceLocation activePower(LivingEntity player, int slot) {
		ResourceLocation power = stagePower(player, slot);
		return power != null && !CommandPowerRemoval.isRemoved(player, power) ? power : null;
	}

	static ResourceLocation stagePower(LivingEntity player, int slot) {
		if (slot < 0 || slot > 1 || !player.m_6084_() || player.m_5833_()) return null;
		// The client has no socket state and reads the power last recorded for this player's UUID.
		if (player.m_9236_().f_46443_) return PlayerEyeAppearances.power(player.m_20148_(), slot);
		// An awakened Kaguya's first socket always shows Byakugan.
		if (slot == 0 && KaguyaKarma.awakened(player)) return SharinganPowerProvider.BYAKUGAN;
		ItemStack eye = stack(player, slot);
		if (eye.m_41619_() || MangekyoEyes.inactive(player, eye)) return null;
		if (!independent(player)) return SharinganPowerProvider.legacyStagePower(player);

		int stage = state(player).stages[slot];
		// A small Kokugan above stage 0 is exempt from both chakra checks below.
		boolean restoringKokugan = stage > 0 && eye.m_150930_(GaldeTra.KOKUGAN.get()) && KokuganTechniques.small(player);
		if (EyeCurioItem.isNaturallyAwakened(eye) && player instanceof Player p) {
			EnergyBar chakra = NormalChakra.get(p);
			// A naturally awakened eye gives nothing at zero chakra. Here a missing chakra bar
			// does not block the eye.
			if (chakra != null && chakra.get() <= 0 && !restoringKokugan) return null;
		}
		if (stage == 0) return null;
		// Otsutsuki eyes, Tenseigan and special rinnegan need chakra left,
		// unless a small Kokugan is restoring.
		if ((EyeCurioItem.isOtsutsukiByakugan(eye) || eye.m_150930_(GaldeTra.TENSEIGAN.get())
			|| isSpecialRinnegan(eye)) && player instanceof Player wearer && !(NormalChakra.get(wearer) != null
			&& NormalChakra.get(wearer).get() > 0) && !restoringKokugan) return null;
		// Urashiki's Byakugan maps modes 1-3 to its three powers.
		if (eye.m_150930_(GaldeTra.URASHIKI_BYAKUGAN.get())) return switch (stage) {
			case 1 -> SharinganPowerProvider.BYAKUGAN;
			case 2 -> SharinganPowerProvider.BLUE_RINNEGAN;
			case 3 -> SharinganPowerProvider.URASHIKI_RINNEGAN;
			default -> null;
		};
		// Otsutsuki Byakugan has no intermediate modes.
		if (EyeCurioItem.isOtsutsukiByakugan(eye)) return SharinganPowerProvider.BYAKUGAN;
		ResourceLocation id = MangekyoEyes.family(eye);
		if (EyeCurioItem.isByakugan(eye) || eye.m_150930_(GaldeTra.TENSEIGAN.get())
			|| isSpecialRinnegan(eye)) {
			return id; // These eyes have no Sharingan intermediate stage.
		}
		if (stage == 1) return SharinganPowerProvider.BASE;
		// Stage 2 is the mangekyo; a rinnegan uses the mangekyo it carries.
		return stage == 2 ? RandomMangekyo.power(eye, SharinganPowerProvider.isRinnegan(id)
			? EyeCurioItem.rinneganMangekyo(eye) : id) : id;
	}

	/** All powers a socket contributes, including combined components and an inherited donor's power. */
	public static Set<ResourceLocation> activePowers(LivingEntity player, int slot) {
		LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
		ResourceLocation primary = stagePower(player, slot);
		if (primary == null) return result;
		result.add(primary);
		result.addAll(CombinedEternalMangekyo.components(primary));
		// Only powers whose path ends in "mangekyo_sharingan" pull in a donor's power.
		if (primary.m_135815_().endsWith("mangekyo_sharingan")) {
			InheritedMangekyo.Donor donor = InheritedMangekyo.donor(stack(player, slot));
			if (donor != null) result.add(donor.power());
		}
		// Removal is applied last, so it also drops combined components and donor powers.
		result.removeIf(power -> CommandPowerRemoval.isRemoved(player, power));
		return result;
	}

	/** At Kaguya karma stage 1, evolves socketed Byakugan into naturally awakened Tenseigan. */
	static boolean awakenKarmaTenseigan(Player player) {
		// Runs on the server only and only at karma stage exactly 1.
		if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_()
			|| KaguyaKarma.stage(player) != 1) return false;
		var maybeCurios = CuriosApi.getCuriosInventory(player).resolve()
			.flatMap(curios -> curios.getStacksHandler("eyes")).orElse(null);
		if (maybeCurios == null) return false;
		var eyes = maybeCurios.getStacks();
		boolean changed = false;
		for (int slot = 0; slot < Math.min(2, eyes.getSlots()); slot++) {
			ItemStack eye = eyes.getStackInSlot(slot);
			if (eye.m_150930_(GaldeTra.BYAKUGAN.get())) {
				ItemStack evolved = GaldeTra.TENSEIGAN.get().m_7968_();
				// Copies the old tag so other data on the eye carries over, then adds the natural
				// flag.
				if (eye.m_41782_()) evolved.m_41751_(eye.m_41783_().m_6426_());
				evolved.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
				eyes.setStackInSlot(slot, evolved);
				changed = true;
			}
		}
		return changed;
	}

	/** Applies the effects the socketed eyes contribute and removes the rest. */
	static void sync(Player player) {
		// Runs before state() so an evolved stack is seen as a new eye and resets to stage 0.
		awakenKarmaTenseigan(player);
		State state = state(player);
		HashSet<MobEffect> effects = new HashSet<>();
		int tomoe = 0;
		net.threetag.palladium.power.energybar.EnergyBar chakra = NormalChakra.get(player);
		for (int slot = 0; slot < 2; slot++) {
			// Chakra-fed eyes drop to Off once chakra runs out, unless a small
			// Kokugan is restoring.
			if (!player.m_6084_() || player.m_5833_()
				|| ((EyeCurioItem.isOtsutsukiByakugan(state.eyes[slot])
				|| EyeCurioItem.isNaturallyAwakened(state.eyes[slot])
				|| state.eyes[slot].m_150930_(GaldeTra.TENSEIGAN.get())
				|| isSpecialRinnegan(state.eyes[slot])) && chakra != null
				&& chakra.get() <= 0
				&& !(state.stages[slot] > 0 && state.eyes[slot].m_150930_(GaldeTra.KOKUGAN.get())
				&& KokuganTechniques.small(player)))) state.stages[slot] = 0;
			ResourceLocation power = activePower(player, slot);
			if (power == null) continue;
			// Specific powers are tested before the general rinnegan check; anything unmatched
			// maps to the mangekyo effect.
			MobEffect effect = power.equals(KokuganTechniques.POWER) ? GaldeTra.KOKUGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.TENSEIGAN) ? GaldeTra.TENSEIGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.URASHIKI_RINNEGAN) ? GaldeTra.URASHIKI_RINNEGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.BLUE_RINNEGAN) ? GaldeTra.BLUE_RINNEGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.GREEN_RINNEGAN) ? GaldeTra.GREEN_RINNEGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.RED_RINNEGAN) ? GaldeTra.RED_RINNEGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.GOLDEN_RINNEGAN) ? GaldeTra.GOLDEN_RINNEGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.BYAKUGAN) ? GaldeTra.BYAKUGAN_ACTIVE.get()
				: power.equals(SharinganPowerProvider.BASE) ? GaldeTra.SHARINGAN_ACTIVE.get()
				: SharinganPowerProvider.isRinnegan(power) ? GaldeTra.RINNEGAN_ACTIVE.get()
				: GaldeTra.MANGEKYO_ACTIVE.get();
			effects.add(effect);
			// Only Three Tomoe eyes report their awakened count; other Sharingan count as 3. The
			// highest count across sockets wins.
			if (power.equals(SharinganPowerProvider.BASE)) tomoe = Math.max(tomoe,
				state.eyes[slot].m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get())
					? EyeCurioItem.awakenedTomoe(state.eyes[slot]) : 3);
		}
		// Three tomoe adds no extra effect.
		if (tomoe == 1) effects.add(GaldeTra.ONE_TOMOE_ACTIVE.get());
		if (tomoe == 2) effects.add(GaldeTra.TWO_TOMOE_ACTIVE.get());
		// Every managed effect is either removed or kept. Wanted ones are added only if absent,
		// with infinite duration (-1), amplifier 0 and no particles or icon.
		for (MobEffect effect : List.of(GaldeTra.KOKUGAN_ACTIVE.get(),
			GaldeTra.BYAKUGAN_ACTIVE.get(), GaldeTra.SHARINGAN_ACTIVE.get(),
			GaldeTra.MANGEKYO_ACTIVE.get(), GaldeTra.RINNEGAN_ACTIVE.get(),
			GaldeTra.ONE_TOMOE_ACTIVE.get(), GaldeTra.TWO_TOMOE_ACTIVE.get(),
			GaldeTra.TENSEIGAN_ACTIVE.get(), GaldeTra.GOLDEN_RINNEGAN_ACTIVE.get(),
			GaldeTra.RED_RINNEGAN_ACTIVE.get(), GaldeTra.BLUE_RINNEGAN_ACTIVE.get(),
			GaldeTra.GREEN_RINNEGAN_ACTIVE.get(), GaldeTra.URASHIKI_RINNEGAN_ACTIVE.get())) {
			if (!effects.contains(effect)) player.m_21195_(effect);
			else if (!player.m_21023_(effect))
				player.m_7292_(new MobEffectInstance(effect, -1, 0, false, false, false));
		}
	}

	/** Chakra cost of the sockets that are currently active. */
	static int upkeep(Player player) {
		int cost = 0;
		// An awakened Kaguya's first socket costs nothing.
		for (int slot = 0; slot < 2; slot++) if (slot != 0 || !KaguyaKarma.awakened(player))
			cost += socketUpkeep(stack(player, slot), activePower(player, slot));
		return cost;
	}

	public static int socketUpkeep(ItemStack eye, ResourceLocation power) {
		// An "eternal" power or eye family is free.
		if (power == null || eye.m_41619_()
			|| power.m_135815_().contains("eternal")
			|| MangekyoEyes.family(eye).m_135815_().contains("eternal")) return 0;
		// Costs are 4 for Kokugan and any rinnegan, 1 for base Sharingan and Byakugan, and 2
		// otherwise. Example: a base Sharingan plus a mangekyo costs 3 per upkeep.
		return power.equals(KokuganTechniques.POWER)
			|| SharinganPowerProvider.isRinnegan(power)
			|| SharinganPowerProvider.isColoredRinnegan(power) ? 4 : power.equals(SharinganPowerProvider.BASE)
			|| power.equals(SharinganPowerProvider.BYAKUGAN) ? 1 : 2;
	}

	private DojutsuSockets() {}
}
