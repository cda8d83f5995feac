/*
 * Sends a player's heaven seal stage from the server to clients over a single play channel.
 * broadcast sends it to the player and to everyone tracking them. The StartTracking handler sends
 * the target's current stage to a player who starts tracking them, so a client that comes into
 * range later still learns it. Each client passes the id and stage to
 * HeavenSealAppearance.receive. register adds the Appearance message to the channel, and both send
 * paths rely on that message.
 */
package com.galdetra;

import com.galdetra.client.HeavenSealAppearance;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HeavenSealNetwork {
    /**
     * Both sides must report protocol version "1", and a peer with any other version is refused
     * the channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("galdetra", "heaven_seal"))
            .networkProtocolVersion(() -> "1")
            .clientAcceptedVersions("1"::equals)
            .serverAcceptedVersions("1"::equals)
            .simpleChannel();

    private HeavenSealNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(Appearance.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130077_(message.player());
                    // The stage goes out as one byte and is read back unsigned, so only 0 to 255
                    // survive the trip: 300 would arrive as 44.
                    buffer.writeByte(message.stage());
                })
                .decoder(buffer -> new Appearance(buffer.m_130259_(), buffer.readUnsignedByte()))
                .consumerMainThread((message, context) -> {
                    // The client-only call sits behind DistExecutor, so a dedicated server never
                    // runs it.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            HeavenSealAppearance.receive(message.player(), message.stage()));
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    static void broadcast(ServerPlayer player, int stage) {
        CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Appearance(player.m_20148_(), stage));
    }

    @SubscribeEvent
    public static void beginTrackingHeavenSeal(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> observer),
                    new Appearance(target.m_20148_(), CursedSealHeaven.stage(target)));
        }
    }

    public record Appearance(UUID player, int stage) {
    }
}
