/*
 * Builds a combined ability bar when more than one active power counts as a mangekyo source.
 * available and contains check the entity's state, a removal flag and the source count. triggers
 * collects key-bound abilities from both sockets, alternates left and right, and resolves shared
 * ids before SusanooPower adds its own. profile builds a string key from both socket powers,
 * RandomMangekyo's profile and any inherited donors.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** Combined Mangekyo power built from the eye sources active in both dojutsu sockets. */
public final class MixedMangekyoPower {
	public static final ResourceLocation ID = new ResourceLocation("galdetra", "mixed_mangekyo");

	private MixedMangekyoPower() {}

	public static boolean available(LivingEntity entity) {
		// The count must be strictly above one, so a single source, such as only
		// KokuyoJutsus.POWER, gives false.
		if (!entity.m_6084_() || entity.m_5833_() || CommandPowerRemoval.isRemoved(entity, ID)) return false;
		// Needs more than one active eye source.
		return SharinganPowerProvider.activePowers(entity).stream().filter(MixedMangekyoPower::isSource).count() > 1;
	}

	private static boolean isSource(ResourceLocation power) {
		// A power is a source if it matches one of three fixed ids or SusanooPalette.style returns
		// a non-negative value.
		return KokuyoJutsus.POWER.equals(power) || SusanooPalette.style(power) >= 0 || FugakuMangekyoEvents.POWER.equals(power) || RaiMangekyoEvents.POWER.equals(power);
	}

	public static boolean contains(LivingEntity entity, ResourceLocation power) {
		return isSource(power) && available(entity) && SharinganPowerProvider.activePowers(entity).contains(power);
	}
	/**
	 * yasaka_magatama and izanami stay bare so both eyes share one entry; any other ability a of
	 * power p becomes "p#a".
	 */
	public static String triggerId(ResourceLocation power, String ability) { return ability.equals("yasaka_magatama") || ability.equals("izanami") ? ability : power + "#" + ability; }

	public static String profile(LivingEntity entity) {
		String inherited = "";
		for (int slot = 0; slot < 2; slot++) {
			InheritedMangekyo.Donor donor = InheritedMangekyo.donor(DojutsuSockets.stack(entity, slot));
			// A donor in slot 1 appends /donor:1:<power>:<side>; slots without a donor add
			// nothing.
			if (donor != null) inherited += "/donor:" + slot + ":" + donor.power() + ":" + donor.side();
		}
		return ID + "/" + DojutsuSockets.activePower(entity, 0) + "/" + DojutsuSockets.activePower(entity, 1) + RandomMangekyo.profile(entity) + inherited;
	}

	/** Interleaves left and right eye triggers under source-qualified ids, preferring unlocked instances on shared ids. */
	public static Map<String, AbilityInstance> triggers(LivingEntity entity, Map<ResourceLocation, IPowerHolder> holders) {
		Map<String, AbilityInstance> result = new LinkedHashMap<>();
		// Returns an empty map when unavailable, and SusanooPower adds nothing in that case.
		if (!available(entity)) return result;
		List<AbilityInstance> left = eyeTriggers(entity, holders, 0), right = eyeTriggers(entity, holders, 1);
		// Alternates by index, so left [A, B, C] and right [D] give the order A, D, B, C.
		for (int index = 0; index < Math.max(left.size(), right.size()); index++)
			for (List<AbilityInstance> eye : List.of(left, right)) if (index < eye.size()) {
				AbilityInstance ability = eye.get(index);
				AbilityReference ref = ability.getReference();
				String id = triggerId(ref.powerId(), ref.abilityId());
				AbilityInstance existing = result.get(id);
				// The first instance for an id stays unless it is locked and a later one is
				// unlocked; a replacing put keeps its original LinkedHashMap position.
				if (existing == null || (!existing.isUnlocked() && ability.isUnlocked())) result.put(id, ability);
			}
		SusanooPower.addTriggers(entity, holders, result);
		return result;
	}

	private static List<AbilityInstance> eyeTriggers(LivingEntity entity, Map<ResourceLocation, IPowerHolder> holders, int slot) {
		// Keeps non-stage, key-bound, visible abilities that MangekyoEyes allows for this slot and
		// overall, sorted by LIST_INDEX with ties broken by configuration id.
		return DojutsuSockets.activePowers(entity, slot).stream().filter(MixedMangekyoPower::isSource).filter(holders::containsKey)
			.flatMap(power -> holders.get(power).getAbilities().values().stream())
			// Susanoo stages are added separately.
			.filter(a -> !SusanooPower.isStage(a.getConfiguration().getId()))
			.filter(a -> a.getConfiguration().needsKey()
				&& a.getConfiguration().getKeyType() == AbilityConfiguration.KeyType.KEY_BIND
				&& !a.<Boolean>getProperty(Ability.HIDDEN_IN_BAR)
				&& MangekyoEyes.allowedInSlot(entity, a.getReference().powerId(), a.getConfiguration().getId(), slot)
				&& MangekyoEyes.allowed(entity, a.getReference().powerId(), a.getConfiguration().getId()))
			.sorted(Comparator.comparingInt((AbilityInstance a) -> a.<Integer>getProperty(Ability.LIST_INDEX)).thenComparing(a -> a.getConfiguration().getId())).toList();
	}
}
