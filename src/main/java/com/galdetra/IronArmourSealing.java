/*
 * Watches each server player's end-of-tick and looks up iron_armour_seal in the NormalChakra
 * power. On the first tick that ability is unlocked and enabled, it casts the eight-trigrams seal
 * at the aimed target. ACTIVE remembers who has been cast for until the ability turns off, so
 * re-enabling casts again. Separate helpers mark armour stacks with a style flag and a model data
 * value of 1.
 */
package com.galdetra;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Casts the iron armour seal once each time its ability becomes enabled, and
 * marks armour stacks as sealed.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class IronArmourSealing {
	static final String ABILITY = "iron_armour_seal";
	static final String READY = "galdetra:iron_armour_ready";
	static final String STYLE_TAG = "galdetra:iron_armour_seal";

	// Players whose ability was already enabled and cast.
	private static final Set<ServerPlayer> ACTIVE =
			Collections.newSetFromMap(new WeakHashMap<>());

	private IronArmourSealing() {}

	public static boolean isIronArmour(ItemStack stack) {
		// Stacks with no tag at all read false without getting a tag.
		return stack.m_41782_() && stack.m_41783_().m_128471_(STYLE_TAG);
	}

	/**
	 * Enabling overwrites any CustomModelData with 1; disabling removes it only when it is still
	 * 1, so other model values survive.
	 */
	static void setIronArmour(ItemStack stack, boolean active) {
		if (active) {
			stack.m_41784_().m_128379_(STYLE_TAG, true);
			stack.m_41784_().m_128405_("CustomModelData", 1);
		} else if (stack.m_41782_()) {
			stack.m_41783_().m_128473_(STYLE_TAG);
			if (stack.m_41783_().m_128451_("CustomModelData") == 1)
				stack.m_41783_().m_128473_("CustomModelData");
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Only the END phase of server players is handled; client ticks are ignored.
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayer player)) return;
		IPowerHolder ninjutsu = PowerManager.getPowerHandler(player)
				.map(handler -> handler.getPowerHolders().get(NormalChakra.POWER))
				.orElse(null);
		AbilityInstance ability = ninjutsu == null ? null
				: ninjutsu.getAbilities().get(ABILITY);
		// A missing holder or ability, or a locked or disabled one, clears the player so the next
		// enable casts again.
		if (ability == null || !ability.isUnlocked() || !ability.isEnabled()) {
			ACTIVE.remove(player);
			return;
		}
		// add returns false for a player already present, so enabled from tick 10 to 50 casts only
		// at tick 10; disabled at 51 and enabled at 60, it casts again at 60.
		if (!ACTIVE.add(player)) return;
		EightTrigramsSealing.cast(player, EightTrigramsSealing.aimedTarget(player), true);
	}

	/** Casts the iron armour seal on the target. */
	static boolean cast(ServerPlayer player, LivingEntity target) {
		// Passes true, the same flag the tick path uses.
		return EightTrigramsSealing.cast(player, target, true);
	}
}
