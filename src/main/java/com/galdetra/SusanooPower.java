/*
 * Decides whether a player may use Susanoo and looks up Susanoo abilities in the powers of the two
 * active eye sockets. available requires both sides of SusanooPalette.equipped to have a style and
 * each socket to hold a qualifying active power; ability and addTriggers stop when it fails. The
 * stage and stat bonus are read from the perfect-Susanoo and rib-cage effects on the player.
 */
package com.galdetra;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class SusanooPower {
	public static final ResourceLocation ID = new ResourceLocation("galdetra", "susanoo");

	private SusanooPower() {
	}

	public static boolean available(LivingEntity entity) {
		if (!(entity instanceof Player) || !entity.m_6084_() || entity.m_5833_()) {
			return false;
		}
		var eyes = SusanooPalette.equipped(entity);
		return eyes.left() >= 0 && eyes.right() >= 0
			&& activeEye(entity, 0) && activeEye(entity, 1);
	}

	/**
	 * Grouped as: (power present, random Mangekyo assigned, and name ending in mangekyo_sharingan)
	 * or the power has a palette style or (Rinnegan and naturally awakened or Sasuke pair).
	 */
	private static boolean activeEye(LivingEntity entity, int slot) {
		var power = DojutsuSockets.activePower(entity, slot);
		return power != null
			&& RandomMangekyo.assigned(DojutsuSockets.stack(entity, slot)) != null
			&& power.m_135815_().endsWith("mangekyo_sharingan")
			|| SusanooPalette.style(power) >= 0
			|| SharinganPowerProvider.isRinnegan(power)
				&& (EyeCurioItem.isNaturallyAwakened(DojutsuSockets.stack(entity, slot))
					|| hasSasukeRinneganPair(entity));
	}

	static boolean hasSasukeRinneganPair(LivingEntity entity) {
		return DojutsuSockets.stack(entity, 0).m_150930_(GaldeTra.SASUKE_RINNEGAN.get())
			&& DojutsuSockets.stack(entity, 1).m_150930_(GaldeTra.SASUKE_RINNEGAN.get());
	}

	/**
	 * Index 0 is skipped, so only the later entries count as stages, and addTriggers uses the same
	 * range.
	 */
	public static boolean isStage(String name) {
		for (int i = 1; i < SusanooUnlocks.ABILITIES.length; i++) {
			if (SusanooUnlocks.ABILITIES[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A full perfect style gives 3 and any other perfect style gives 4. Otherwise the rib-cage
	 * effect gives 2 above level 0 and 1 at level 0; with neither effect the stage is 0.
	 */
	public static int activeStage(Player player) {
		var giant = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
		int stage = giant == null ? 0 : giantStage(giant.m_19564_());
		return stage != 0 ? stage : earlyStage(player);
	}

	private static int giantStage(int style) {
		if (!PerfectSusanooEffect.isSusanooStyle(style)) {
			return 0;
		}
		return PerfectSusanooEvents.isFullSusanooStyle(style) ? 3 : 4;
	}

	private static int earlyStage(Player player) {
		var early = player.m_21124_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
		if (early == null) {
			return 0;
		}
		return early.m_19564_() > 0 ? 2 : 1;
	}

	/**
	 * Style 31 gives 1.0. Otherwise the bonus is stage × 0.25, so a full perfect style gives 0.75,
	 * and the rib-cage levels give 0.25 or 0.5, but only while the early Susanoo is active.
	 */
	static double statBonus(Player player) {
		int style = PerfectSusanooEvents.manifestedStyle(player);
		if (style == 31) {
			return 1.0;
		}
		int stage = giantStage(style);
		if (stage == 0 && SharinganEvents.earlySusanooActive(player)) {
			stage = earlyStage(player);
		}
		return stage * 0.25;
	}

	public static boolean hasTriggerBar(ResourceLocation power) {
		return power != null && power.m_135827_().equals("galdetra")
			&& (power.m_135815_().endsWith("mangekyo_sharingan") || SharinganPowerProvider.isRinnegan(power));
	}

	public static AbilityInstance ability(LivingEntity entity, String name, boolean enabled) {
		if (!available(entity)) {
			return null;
		}
		// Slot 0 is searched first, so its match wins. With enabled false, unlocked but disabled
		// abilities also match.
		return PowerManager.getPowerHandler(entity).map(handler -> {
			for (int i = 0; i < 2; i++) {
				var holder = handler.getPowerHolders().get(
					DojutsuSockets.activePower(entity, i));
				var ability = holder == null ? null : holder.getAbilities().get(name);
				if (ability != null && MangekyoEyes.allowed(
					entity, ability.getReference().powerId(), name)
						&& ability.isUnlocked() && (!enabled || ability.isEnabled())) {
					return ability;
				}
			}
			return null;
		}).orElse(null);
	}

	public static void addTriggers(LivingEntity entity,
			Map<ResourceLocation, IPowerHolder> holders,
			Map<String, AbilityInstance> triggers) {
		if (!available(entity)) {
			return;
		}
		for (int slot = 0; slot < 2; slot++) {
			var holder = holders.get(DojutsuSockets.activePower(entity, slot));
			if (holder != null) {
				for (int i = 1; i < SusanooUnlocks.ABILITIES.length; i++) {
					var name = SusanooUnlocks.ABILITIES[i];
					var ability = holder.getAbilities().get(name);
					if (ability != null && MangekyoEyes.allowed(
						entity, ability.getReference().powerId(), name)) {
						// putIfAbsent keeps entries the caller already had and gives slot 0
						// precedence over slot 1.
						triggers.putIfAbsent(name, ability);
					}
				}
			}
		}
	}

	/**
	 * Returns the holder's full ability map, or an empty map when the power has no holder.
	 */
	public static Map<String, AbilityInstance> triggers(LivingEntity entity, ResourceLocation power,
			Map<ResourceLocation, IPowerHolder> holders) {
		var holder = holders.get(power);
		if (holder == null) {
			return Map.of();
		}
		return holder.getAbilities();
	}

	// Non-perfect forms map each perfect style to its early-stage style id
	public static int style(LivingEntity entity, boolean perfect) {
		int style = SusanooPalette.equipped(entity).left();
		if (perfect) {
			return style;
		}
		// Only the left socket is used. For example, 0 gives 10, 5 gives 15, 9 gives 16 and 21
		// gives 22.
		return style == 9 ? 16 : style >= 17 ? style + 1 : style + 10;
	}

	public static String styleName(LivingEntity entity) {
		// Style 0 and any style without a case, including -1, give sasuke.
		return switch (SusanooPalette.equipped(entity).left()) {
			case 1 -> "itachi";
			case 2 -> "madara";
			case 3 -> "obito";
			case 4 -> "shisui";
			case 5 -> "artificial";
			case 9 -> "eternal";
			case 17 -> "izuna";
			case 19 -> "rin";
			case 21 -> "madara_eternal";
			case 23 -> "geo";
			case 25 -> "ale";
			case 27 -> "hikari";
			case 29 -> "sarada";
			default -> "sasuke";
		};
	}
}
