/*
 * Client side of a hold-to-guard mechanic. Each end-of-tick, the key mapping and eligibility
 * decide whether the local player wants to guard. Changes are sent through CombatGuardNetwork, and
 * a held guard is resent every five ticks. The server's answer arrives via receive as a
 * persistent-data flag on each player. While the guard is active, movement input shrinks, attack
 * triggers are cancelled and a looped pose plays on a dedicated animation layer. All static state
 * is reset whenever the local player object changes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.galdetra.CombatGuard;
import com.galdetra.CombatGuardNetwork;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class CombatGuardClient {
	public static final KeyMapping BLOCK = new KeyMapping("key.galdetra.combat_guard", InputConstants.Type.MOUSE, 1, "key.categories.galdetra");
	private static final ResourceLocation LAYER = new ResourceLocation("galdetra", "combat_guard");
	/**
	 * Last guard value sent to the server; compared each tick to detect changes.
	 */
	private static boolean sent;
	/**
	 * Ticks since the last send while guarding; drives the periodic resend.
	 */
	private static int refresh;
	/**
	 * Compared by identity only, to spot a new local player instance.
	 */
	private static Object lastPlayer;
	/**
	 * Set when a successful interaction used the current key press; keeps the guard off until the
	 * key is released.
	 */
	private static boolean interactionHeld;

	/**
	 * Ignores the update when there is no level or the id does not resolve to a client player.
	 */
	public static void receive(int entity, boolean held) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level != null && level.m_6815_(entity) instanceof AbstractClientPlayer player)
			player.getPersistentData().m_128379_("galdetra:combat_guard", held);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft mc = Minecraft.m_91087_();
		// A new or cleared local player starts from a clean state, so a stale sent flag cannot
		// suppress the first request.
		if (mc.f_91074_ != lastPlayer) {
			sent = false;
			refresh = 0;
			interactionHeld = false;
			lastPlayer = mc.f_91074_;
		}
		if (mc.f_91074_ == null)
			return;
		// Releasing the key ends the interaction hold, so the next press can guard again.
		if (!BLOCK.m_90857_())
			interactionHeld = false;
		boolean held = wantsGuard();
		// Resend the held state every few ticks while guarding.
		if (held != sent || held && ++refresh >= 5) {
			CombatGuardNetwork.request(held);
			sent = held;
			refresh = 0;
		}
		// Clears the local flag right away instead of waiting for the server's echo.
		if (!held)
			mc.f_91074_.getPersistentData().m_128379_("galdetra:combat_guard", false);
	}

	@SubscribeEvent
	public static void movement(MovementInputUpdateEvent event) {
		if (!CombatGuard.active(event.getEntity()))
			return;
		// Both input axes drop to 35%, e.g. a full forward input of 1.0 becomes 0.35.
		event.getInput().f_108567_ *= .35F;
		event.getInput().f_108566_ *= .35F;
		event.getEntity().m_6858_(false);
	}

	public static boolean preventsAttacks() {
		Minecraft mc = Minecraft.m_91087_();
		// The local wish counts too, so attacks are blocked before the server confirms the guard.
		return mc.f_91074_ != null && (CombatGuard.preventsAttacks(mc.f_91074_) || wantsGuard());
	}

	public static boolean wantsGuard() {
		Minecraft mc = Minecraft.m_91087_();
		// All conditions must hold, so an interaction-held press never guards, even though the key
		// is still down.
		return mc.f_91074_ != null && mc.f_91080_ == null && mc.m_91302_() && BLOCK.m_90857_() && !interactionHeld && CombatGuard.eligible(mc.f_91074_);
	}

	/**
	 * A successful interaction with the guard key down takes that press from the guard. The server
	 * is told to stop only if a guard was sent or is active, and the reset sent state keeps the
	 * next tick from resending.
	 */
	public static void interactionResult(InteractionResult result) {
		if (result.m_19077_() && BLOCK.m_90857_()) {
			interactionHeld = true;
			LocalPlayer player = Minecraft.m_91087_().f_91074_;
			if (player != null) {
				if (sent || CombatGuard.active(player))
					CombatGuardNetwork.request(false);
				player.getPersistentData().m_128379_("galdetra:combat_guard", false);
			}
			sent = false;
			refresh = 0;
		}
	}

	/**
	 * Runs at highest priority so the cancel happens before other listeners. Use-item triggers
	 * always pass. Other triggers are cancelled, with no hand swing, while the guard is active or
	 * while an attack is blocked.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void input(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		if (event.isUseItem())
			return;
		if (player != null && (CombatGuard.active(player) || (event.isAttack() || event.isUseItem()) && preventsAttacks())) {
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	/**
	 * Runs for every client player, so remote players' guard flags from receive also drive their
	 * pose.
	 */
	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof AbstractClientPlayer player))
			return;
		if (PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER) instanceof ModifierLayer<?> raw) {
			@SuppressWarnings("unchecked")
			ModifierLayer<KeyframeAnimationPlayer> layer = (ModifierLayer<KeyframeAnimationPlayer>) raw;
			// The pose is only started when the layer is idle, so its loop is not restarted each
			// tick.
			if (!CombatGuard.active(player))
				layer.setAnimation(null);
			else if (!layer.isActive())
				layer.setAnimation(CombatGuardPose.player());
		}
	}

	@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void keys(RegisterKeyMappingsEvent event) {
			event.register(BLOCK);
		}

		@SubscribeEvent
		public static void setup(FMLClientSetupEvent event) {
			// Priority 2100 sits above the 2000 that CombatAnimationPriority looks for. The
			// registration is queued through enqueueWork.
			event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 2100, player -> new ModifierLayer<>()));
		}
	}
}
