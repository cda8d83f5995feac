/*
 * Decides for a client player whether the skin overlay is hidden and whether each accessory is
 * hidden during a chakra mode or transformation. hiddenDuringTransformation checks the mode in a
 * fixed order. An aura form shows everything even where later tests would hide an accessory, a
 * demon form hides everything, and baryon tails hide only the back slot.
 */
package com.galdetra.client;

import com.galdetra.ChakraModeEvents;
import com.galdetra.PerfectSusanooEffect;

import java.util.Collection;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.accessory.AccessorySlot;

public final class AccessoryVisibility {
	private AccessoryVisibility() {
	}

	/**
	 * True if any slot holds a galdetra accessory. False when the player has no accessory data.
	 */
	public static boolean hidesSkinOverlay(AbstractClientPlayer player) {
		// Flattens every slot's accessory list and stops at the first galdetra match. Accessories
		// without a registry key never count.
		return Accessory.getPlayerData(player)
			.map(data -> data.getSlots().values().stream().flatMap(Collection::stream)
				.anyMatch(accessory -> {
					ResourceLocation id = Accessory.REGISTRY.getKey(accessory);
					return id != null && "galdetra".equals(id.m_135827_());
				}))
			.orElse(false);
	}

	public static boolean hiddenDuringTransformation(Accessory accessory, AccessorySlot slot, AbstractClientPlayer player) {
		int mode = ChakraModeEvents.mode(player);
		if (ChakraModeEvents.isAuraForm(mode)) return false;
		if (ChakraModeEvents.isDemonForm(mode)) return true;
		if (ChakraModeEvents.baryonTails(mode) > 0) return slot == AccessorySlot.BACK;
		// For negative modes only the transformation skin layer matters: accessories are hidden
		// when that layer is active with a Susanoo style, whatever the slot or accessory.
		if (mode < 0) {
			return PlayerTransformationSkinLayer.isActive(player)
				&& PerfectSusanooEffect.isSusanooStyle(PlayerTransformationSkinLayer.style(player));
		}
		// Head slots and the galdetra headband follow the alternate-head flag. Every other
		// listed body slot and any remaining galdetra accessory is hidden.
		boolean alternateHead = PlayerTransformationSkinLayer.hasBossChakraHead(mode);
		if (slot == AccessorySlot.FACE || slot == AccessorySlot.HEAD || slot == AccessorySlot.HAT) {
			return alternateHead;
		}
		ResourceLocation id = Accessory.REGISTRY.getKey(accessory);
		if (id != null && id.m_135827_().equals("galdetra")
				&& id.m_135815_().equals("headband")) {
			return alternateHead;
		}
		// A non-galdetra accessory in a slot not listed here stays visible.
		return slot == AccessorySlot.CHEST || slot == AccessorySlot.BACK || slot == AccessorySlot.MAIN_ARM
			|| slot == AccessorySlot.OFF_ARM || slot == AccessorySlot.MAIN_HAND || slot == AccessorySlot.OFF_HAND
			|| slot == AccessorySlot.RIGHT_LEG || slot == AccessorySlot.LEFT_LEG
			|| id != null && id.m_135827_().equals("galdetra");
	}
}
