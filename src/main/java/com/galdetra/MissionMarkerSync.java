/*
 * Pushes each server player's quest markers to the client every 10 ticks, and sends only when the
 * list has changed. Markers come from NpcSmallMissions and NpcBossQuests. They are kept only for
 * the player's current dimension, deduplicated, capped at MAX_MARKERS and compared with LAST_SENT.
 * The Snapshot message carries the list to MissionLocationHud on the client. Dimension changes and
 * logouts clear the cached entry, so the next tick sends again.
 */
package com.galdetra;

import com.galdetra.client.MissionLocationHud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "galdetra")
final class MissionMarkerSync {
	/**
	 * Keys are weak, and the removals below force a fresh send.
	 */
	private static final Map<ServerPlayer, List<MissionLocation>> LAST_SENT = new WeakHashMap<>();
	/**
	 * Used both by the sender's limit and by the decoder's bound, so every list the tick sends
	 * also passes read.
	 */
	private static final int MAX_MARKERS = 12;

	private MissionMarkerSync() {}

	record Snapshot(List<MissionLocation> locations) {
		void write(FriendlyByteBuf buffer) {
			buffer.m_236828_(locations, (out, location) -> {
				out.m_130085_(location.dimension());
				out.m_130064_(location.pos());
				out.m_130083_(location.label());
			});
		}
		static Snapshot read(FriendlyByteBuf buffer) {
			int size = buffer.m_130242_();
			// Rejects counts outside 0..12 before allocating, so a list of 13 fails to decode.
			if (size < 0 || size > MAX_MARKERS) throw new IllegalArgumentException("Invalid mission marker count " + size);
			ArrayList<MissionLocation> locations = new ArrayList<>(size);
			for (int i = 0; i < size; i++) locations.add(new MissionLocation(buffer.m_130281_(), buffer.m_130135_(), buffer.m_130238_()));
			return new Snapshot(List.copyOf(locations));
		}
	}

	static void register(SimpleChannel channel) {
		channel.messageBuilder(Snapshot.class, 12, NetworkDirection.PLAY_TO_CLIENT).encoder(Snapshot::write).decoder(Snapshot::read).consumerMainThread((msg, ctx) -> {
			// DistExecutor keeps the client-only HUD call from running on a dedicated server.
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MissionLocationHud.receive(msg.locations()));
			ctx.get().setPacketHandled(true);
		}).add();
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Only END-phase calls for players with f_8906_ set and f_19797_ at 0, 10, 20 and so on go
		// further.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_8906_ == null || player.f_19797_ % 10 != 0) return;
		ArrayList<MissionLocation> locations = new ArrayList<>(NpcSmallMissions.locations(player));
		locations.addAll(NpcBossQuests.get(player.m_284548_()).locations(player));
		ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_();
		// distinct relies on record equality before limit, so 15 markers with 3 duplicates all fit
		// in 12.
		List<MissionLocation> visible = locations.stream().filter(location -> location.dimension().equals(dimension)).distinct().limit(MAX_MARKERS).toList();
		// With nothing cached, get returns null, which never equals a list, so the first pass
		// sends even an empty list.
		if (!visible.equals(LAST_SENT.get(player))) {
			JutsuVisuals.missionMarkers(player, new Snapshot(visible));
			LAST_SENT.put(player, visible);
		}
	}

	@SubscribeEvent public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) LAST_SENT.remove(player);
	}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) LAST_SENT.remove(player);
	}
}
