/*
 * Decides whether a client player is busy with a combat or action animation. Cheap player checks
 * run first, then the mod's own action layers, then Better Combat's attack layer. That last layer
 * is found by scanning the player's animation stack through an accessor mixin. Once found, it is
 * cached in the player's associated animation data under this mod's id, so later calls do a single
 * map lookup.
 */
package com.galdetra.client;

import com.galdetra.mixin.client.PlayerAnimationStackAccessor;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.bettercombat.client.animation.CustomAnimationPlayer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class CombatAnimationPriority {
	private static final ResourceLocation BETTER_COMBAT_ATTACK = new ResourceLocation("galdetra", "better_combat_attack");
	private static final ResourceLocation[] ACTION_LAYERS = {
			new ResourceLocation("galdetra", "taijutsu"), new ResourceLocation("galdetra", "hand_signs"),
			new ResourceLocation("galdetra", "hand_jutsu"), new ResourceLocation("galdetra", "forward_hand_cast"),
			new ResourceLocation("galdetra", "combat_guard") };

	private CombatAnimationPriority() {
	}

	public static boolean hasAction(AbstractClientPlayer player) {
		// Any of these three player checks reports an action at once, before any animation layer
		// is consulted.
		if (player.f_20911_ || player.m_21324_(1.0F) > 0.0F || player.m_21209_())
			return true;
		// Only item uses whose use animation is block, bow, crossbow or spear count, and every
		// other use animation falls through to the layer checks.
		if (player.m_6117_()) {
			switch (player.m_21211_().m_41780_()) {
			case BLOCK, BOW, CROSSBOW, SPEAR -> {
				return true;
			}
			default -> {
			}
			}
		}

		PlayerAnimationAccess.PlayerAssociatedAnimationData layers = PlayerAnimationAccess.getPlayerAssociatedData(player);
		// A layer only counts while it is active; a registered but idle layer does not end the
		// search.
		for (ResourceLocation id : ACTION_LAYERS) {
			IAnimation action = layers.get(id);
			if (action != null && action.isActive())
				return true;
		}

		// Once the Better Combat layer is cached, its active state is the final answer and the
		// stack scan is skipped.
		IAnimation attack = layers.get(BETTER_COMBAT_ATTACK);
		if (attack != null)
			return attack.isActive();

		// Look up Better Combat's attack layer (priority 2000) once and remember it under our own id.
		PlayerAnimationStackAccessor stack = (PlayerAnimationStackAccessor) PlayerAnimationAccess.getPlayerAnimLayer(player);
		for (Pair<Integer, IAnimation> entry : stack.galdetra$getLayers()) {
			if (entry.getLeft() == 2000 && entry.getRight() instanceof ModifierLayer<?> layer
					&& layer.getAnimation() instanceof CustomAnimationPlayer) {
				layers.set(BETTER_COMBAT_ATTACK, layer);
				return layer.isActive();
			}
		}
		// Nothing is cached on this path, so the scan repeats on the next call until the layer
		// appears.
		return false;
	}
}
