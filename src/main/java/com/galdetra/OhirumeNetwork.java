/*
 * Sends a server player's Ohirume flight state and its current no-gravity flag to that player's
 * own client. On receipt the client stores the flight flag in the local player's persistent data
 * and applies the gravity setting, and clientFlying() reads that flag back. register() must run
 * before sync() sends anything.
 */
package com.galdetra;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Synchronizes the Ohirume flight state and gravity of a player to its client. */
public final class OhirumeNetwork {
    private static final String KEY = "galdetra:ohirume_flying";
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "ohirume"))
            .networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();
    private record Flight(boolean active, boolean noGravity) {}

    public static void register() {
        CHANNEL.messageBuilder(Flight.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, buffer) -> buffer.writeBoolean(m.active).writeBoolean(m.noGravity))
                .decoder(buffer -> new Flight(buffer.readBoolean(), buffer.readBoolean()))
                .consumerMainThread((m, context) -> {
                    // The client-only block runs only on the client distribution, so a dedicated
                    // server never touches the Minecraft client class.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                        var player = Minecraft.m_91087_().f_91074_;
                        // The local player can be null, for example before a world is joined, and
                        // then the update is dropped.
                        if (player != null) {
                            player.getPersistentData().m_128379_(KEY, m.active);
                            player.m_20242_(m.noGravity);
                        }
                    });
                    context.get().setPacketHandled(true);
                }).add();
    }

    static void sync(ServerPlayer player, boolean active) {
        // Nothing is sent without a connection. The gravity flag is read from the server player at
        // send time, so callers change gravity before calling sync().
        if (player.f_8906_ != null) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Flight(active, player.m_20068_()));
    }
    /**
     * Returns false for a player whose flag was never set by a packet.
     */
    public static boolean clientFlying(Player player) {
        return player.getPersistentData().m_128471_(KEY);
    }
    private OhirumeNetwork() {}
}
