/*
 * Carries Susanoo punches over one channel, whose protocol version must be 1 on both sides. A
 * client sends an empty Request, and the server passes it to SusanooPunches for the sender.
 * broadcast then sends an Animation to that player and every tracking client for the renderer.
 * register must run before either message is sent.
 */
package com.galdetra;

import com.galdetra.client.SusanooSkeletalRenderer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SusanooPunchNetwork {
	private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(
		new ResourceLocation("galdetra", "susanoo_punch")
	).networkProtocolVersion(() -> "1")
		.clientAcceptedVersions("1"::equals)
		.serverAcceptedVersions("1"::equals)
		.simpleChannel();

	public static void register() {
		// Discriminators 0 and 1 must match on both sides, and handlers run on the main thread.
		CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
			.encoder((packet, buffer) -> {
			})
			.decoder(buffer -> new Request())
			.consumerMainThread((packet, context) -> {
				var player = context.get().getSender();
				// A request with no sender is dropped but still marked handled.
				if (player != null) {
					SusanooPunches.request(player);
				}
				context.get().setPacketHandled(true);
			})
			.add();
		CHANNEL.messageBuilder(Animation.class, 1, NetworkDirection.PLAY_TO_CLIENT)
			.encoder((packet, buffer) -> {
				// The write order (two ints, then a long) must match the decoder.
				buffer.writeInt(packet.entity());
				buffer.writeInt(packet.combo());
				buffer.writeLong(packet.start());
			})
			.decoder(buffer -> new Animation(buffer.readInt(), buffer.readInt(), buffer.readLong()))
			.consumerMainThread((packet, context) -> {
				SusanooSkeletalRenderer.receivePunch(packet.entity(), packet.combo(), packet.start());
				context.get().setPacketHandled(true);
			})
			.add();
	}

	public static void request() {
		CHANNEL.sendToServer(new Request());
	}

	static void broadcast(Player player, int combo) {
		CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
			new Animation(player.m_19879_(), combo, player.m_9236_().m_46467_()));
	}

	private record Request() {
	}

	private record Animation(int entity, int combo, long start) {
	}
}
