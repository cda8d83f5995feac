/*
 * Sends taijutsu and hand-sign animation events from the server to clients, and emote requests
 * from a client to the server, over one versioned Forge channel. register must run before any
 * send, since it binds each packet record to its discriminator, wire format and handler. The
 * server calls broadcast or send with an entity and a technique id; the client handler then routes
 * the id to one of two animation players. The technique ids below form one shared int space
 * carried in the packet's technique field.
 */
package com.galdetra;

import com.galdetra.client.HandSignAnimations;
import com.galdetra.client.TaijutsuAnimations;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Packet-backed animation events for taijutsu.
 */
public final class TaijutsuNetwork {
	/**
	 * Ids 100 to 115 cover hand signs and jutsu moves; the receive handler picks the animation
	 * player by matching these values.
	 */
	public static final int HAND_SIGNS = 100;
	public static final int STOP_HAND_SIGNS = 101;
	public static final int FAST_HAND_SIGNS = 102;
	public static final int SINGLE_HAND_SIGN = 103;
	public static final int NINJA_DASH = 104;
	public static final int CHIDORI_CHARGE = 105;
	public static final int HAND_JUTSU_DASH = 106;
	public static final int STOP_HAND_JUTSU_DASH = 107;
	public static final int SERIAL_SPHERES_DASH = 108;
	public static final int SERIAL_SPHERES_HIT = 109;
	public static final int BIG_RASENGAN_FORMATION = 110;
	public static final int ONYX_CHIDORI_CHARGE = 111;
	public static final int FIRE_BREATHING = 112;
	public static final int PRIMARY_LOTUS_GRAB = 113;
	public static final int SUMMONING = 114;
	public static final int SIXTY_FOUR_PALMS = 115;

	/**
	 * Lower ids share the same technique field; any id outside the hand-sign set falls through to
	 * TaijutsuAnimations.
	 */
	public static final int HEAVENLY_FOOT_RAISE = 3;
	public static final int HEAVENLY_FOOT_SLAM = 4;
	public static final int HEAVENLY_FOOT_LAND = 5;
	public static final int RASENGAN_THRUST = 6;
	public static final int CHIDORI_THRUST = 7;
	/**
	 * Both sides accept only protocol "13", so a client and server with different values cannot
	 * connect on this channel.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "taijutsu"))
			.networkProtocolVersion(() -> "13").clientAcceptedVersions("13"::equals).serverAcceptedVersions("13"::equals).simpleChannel();

	private TaijutsuNetwork() {
	}

	public static void register() {
		// The encoder writes player, technique and age in that order, and the decoder must read
		// them back in the same order.
		CHANNEL.messageBuilder(AnimationPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
				.encoder((packet, buffer) -> {
					buffer.writeInt(packet.player);
					buffer.writeInt(packet.technique);
					buffer.writeInt(packet.age);
				}).decoder(buffer -> new AnimationPacket(buffer.readInt(), buffer.readInt(), buffer.readInt()))
				.consumerMainThread((packet, context) -> {
					// Exactly seven ids (summoning, the four hand-sign ids and both chidori
					// charges) go to HandSignAnimations; every other id, including 3 to 7, goes to
					// TaijutsuAnimations.
					if (packet.technique == SUMMONING || packet.technique == HAND_SIGNS || packet.technique == STOP_HAND_SIGNS
							|| packet.technique == FAST_HAND_SIGNS || packet.technique == SINGLE_HAND_SIGN
							|| packet.technique == CHIDORI_CHARGE || packet.technique == ONYX_CHIDORI_CHARGE)
						HandSignAnimations.play(packet.player, packet.technique, packet.age);
					else TaijutsuAnimations.play(packet.player, packet.technique, packet.age);
					context.get().setPacketHandled(true);
				}).add();
		CHANNEL.messageBuilder(EmoteRequest.class, 1, NetworkDirection.PLAY_TO_SERVER)
				.encoder((packet, buffer) -> buffer.writeInt(packet.emote))
				.decoder(buffer -> new EmoteRequest(buffer.readInt()))
				.consumerMainThread((packet, context) -> {
					// The sender is null when no player sent the packet, so the request is dropped
					// rather than passed on.
					ServerPlayer player = context.get().getSender();
					if (player != null) EmoteEvents.request(player, packet.emote);
					context.get().setPacketHandled(true);
				}).add();
	}

	public static void requestEmote(int emote) {
		CHANNEL.sendToServer(new EmoteRequest(emote));
	}

	private record EmoteRequest(int emote) {
	}

	public static void broadcast(LivingEntity player, int technique) {
		broadcast(player, technique, 0);
	}

	/**
	 * Returns early on one side of the level flag, so only the other side broadcasts; ids below
	 * 200 stop a server player's running emote first, while ids of 200 and up leave it playing.
	 */
	public static void broadcast(LivingEntity player, int technique, int age) {
		if (player.m_9236_().f_46443_) return;
		if (player instanceof ServerPlayer real && technique < 200) EmoteEvents.stop(real);
		NpcJutsuCasting.remember(player, technique, age);
		// Reaches every client tracking the entity plus the entity itself, identified in the
		// packet by its int id.
		CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new AnimationPacket(player.m_19879_(), technique, age));
	}

	/**
	 * Reaches only the given observer and skips the emote stop and the NpcJutsuCasting record that
	 * broadcast performs.
	 */
	public static void send(ServerPlayer observer, LivingEntity player, int technique, int age) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), new AnimationPacket(player.m_19879_(), technique, age));
	}

	private record AnimationPacket(int player, int technique, int age) {
	}
}
