/*
 * Turns server-side enabled-state changes of galdetra abilities into cues for the caster's
 * clients. tick keeps one Watching record per ability instance: an off-to-on change schedules a
 * CAST, a persistent ability then gets periodic ACTIVE cues while it stays on, and an END when it
 * turns off. performed sends a one-off CAST. Every cue passes through send, which spends the
 * caster's per-tick Budget and sends a Cue packet on the channel set up by register, so register
 * must run before any cue goes out.
 */
package com.galdetra;

import com.galdetra.client.AbilityPresentationRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ParticleAbility;
import net.threetag.palladium.power.ability.RenderLayerAbility;

/** Sends ability cast, active and end cues to clients tracking the caster. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class AbilityPresentation {
	public enum Phase { CAST, ACTIVE, END }
	public record Cue(int entityId, String power, String ability, Phase phase) {}

	/**
	 * learned and persistent are fixed when first seen; enabled is the last observed state;
	 * castTick of Long.MIN_VALUE means no cast is pending; presented means an END is still owed;
	 * refresh is the tick when the next ACTIVE cue is due.
	 */
	private static final class Watching {
		final boolean learned, persistent;
		boolean enabled, presented;
		long castTick = Long.MIN_VALUE, refresh;
		Watching(boolean learned, boolean persistent) { this.learned = learned; this.persistent = persistent; }
	}
	/**
	 * tick and sent count cues for the current tick only; lastCast keeps the last CAST tick for
	 * each ability id.
	 */
	private static final class Budget { long tick = Long.MIN_VALUE; int sent; final Map<String, Long> lastCast = new HashMap<>(); }
	/**
	 * Weak keys let entries go once an ability instance or entity is otherwise unreachable.
	 */
	private static final Map<AbilityInstance, Watching> WATCHING = new WeakHashMap<>();
	private static final Map<LivingEntity, Budget> BUDGETS = new WeakHashMap<>();
	/**
	 * Both sides accept only protocol version "1".
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "ability_presentation"))
		.networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();
	private AbilityPresentation() {}

	public static void register() {
		// Encoder and decoder must keep the same field order, and both cap the two strings at 128
		// characters.
		CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT)
			.encoder((cue, buffer) -> { buffer.m_130130_(cue.entityId()); buffer.m_130072_(cue.power(), 128); buffer.m_130072_(cue.ability(), 128); buffer.m_130068_(cue.phase()); })
			.decoder(buffer -> new Cue(buffer.m_130242_(), buffer.m_130136_(128), buffer.m_130136_(128), buffer.m_130066_(Phase.class)))
			.consumerMainThread((cue, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AbilityPresentationRenderer.accept(cue)); context.get().setPacketHandled(true); })
			.add();
	}

	/** Called from ability ticks; tracks enabled-state edges and sends the matching cues. */
	public static void tick(AbilityInstance ability) {
		// Render-layer and particle abilities never produce cues.
		if (ability.getConfiguration().getAbility() instanceof RenderLayerAbility || ability.getConfiguration().getAbility() instanceof ParticleAbility) return;
		IPowerHolder holder = ability.getHolder(); LivingEntity caster = holder.getEntity();
		if (caster.m_9236_().f_46443_ || !caster.m_6084_() || caster.m_5833_()) return;
		ResourceLocation power = holder.getPower().getId(); String id = ability.getConfiguration().getId();
		// Only powers in the galdetra namespace are tracked, and chakra's mode_flight is excluded.
		if (!power.m_135827_().equals("galdetra") || (id.equals("mode_flight") && power.m_135815_().equals("chakra"))) return;
		Watching state = WATCHING.get(ability);
		// A blocked charge_chakra counts as disabled, so its presentation ends.
		boolean enabled = ability.isEnabled() && ability.isUnlocked() && !(id.equals("charge_chakra") && ChakraChargingDisruption.isBlocked(caster));
		if (state == null) {
			boolean learned = ability.getConfiguration().getEnablingConditions().isEmpty();
			// Nothing is stored when skipped here, so the ability is checked again on the next
			// tick.
			if ((!enabled && !learned) || !AbilityVisualProfile.covered(power.m_135815_(), id)) return;
			String owner = power.m_135815_();
			AbilityVisualProfile profile = AbilityVisualProfile.forAbility(owner, id);
			state = new Watching(learned, profile.persistent()); WATCHING.put(ability, state);
			// Abilities without enabling conditions only record their current state here, without presenting a cast.
			if (learned) { state.enabled = enabled; return; }
		}
		long now = caster.m_9236_().m_46467_();
		// An off-to-on edge schedules the cast for this tick.
		if (enabled && !state.enabled) state.castTick = now;
		if (state.castTick != Long.MIN_VALUE) {
			// A pending cast is sent while still enabled or up to 4 ticks after switching off:
			// cast at 100, off at once, still sent at 104, dropped at 105. If send refuses,
			// castTick stays and it retries next tick. floorMod keeps the id offset in 0..4, so
			// ACTIVE refreshes of different abilities land 12 to 16 ticks later.
			if (now >= state.castTick && (enabled || now - state.castTick <= 4L)) { if (send(caster, power.m_135815_(), id, Phase.CAST)) { state.castTick = Long.MIN_VALUE; state.presented = !state.learned && state.persistent; state.refresh = now + 12L + Math.floorMod(id.hashCode(), 5); } }
			else state.castTick = Long.MIN_VALUE;
		}
		// A refused ACTIVE cue is retried on the next tick.
		if (state.presented && enabled && now >= state.refresh) { boolean sent = send(caster, power.m_135815_(), id, Phase.ACTIVE); state.refresh = sent ? now + 12L + Math.floorMod(id.hashCode(), 5) : now + 1L; }
		else if (state.presented && !enabled) { send(caster, power.m_135815_(), id, Phase.END); state.presented = false; }
		state.enabled = enabled;
	}

	/** Sends a cast cue for an action performed outside the ability tick. */
	public static void performed(LivingEntity caster, ResourceLocation power, String id) { if (power.m_135827_().equals("galdetra")) send(caster, power.m_135815_(), id, Phase.CAST); }

	/** Rate-limits cues per caster: at most 8 non-end cues per tick, and repeated casts of one ability within 4 ticks are dropped. */
	private static boolean send(LivingEntity caster, String power, String id, Phase phase) {
		if (caster.m_9236_().f_46443_ || !caster.m_6084_() || caster.m_5833_()) return false;
		long now = caster.m_9236_().m_46467_(); Budget budget = BUDGETS.computeIfAbsent(caster, ignored -> new Budget());
		if (budget.tick != now) { budget.tick = now; budget.sent = 0; }
		// A repeat CAST within 4 ticks reports success without sending or spending budget; the
		// Long.MIN_VALUE / 2 default keeps the subtraction from overflowing, so a first cast
		// passes.
		if (phase == Phase.CAST && now - budget.lastCast.getOrDefault(id, Long.MIN_VALUE / 2) < 4L) return true;
		// END cues ignore the cap of 8, so a started presentation can still be closed.
		if (budget.sent >= 8 && phase != Phase.END) return false;
		budget.sent++; if (phase == Phase.CAST) budget.lastCast.put(id, now);
		// Goes to players tracking the caster and to the caster.
		CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), new Cue(caster.m_19879_(), power, id, phase));
		return true;
	}
	/**
	 * Clearing both maps makes the next server start with no leftover state.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { WATCHING.clear(); BUDGETS.clear(); }
}
