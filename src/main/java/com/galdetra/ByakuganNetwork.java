/*
 * Sets up the "galdetra:byakugan" network channel and its three server-to-client messages: allview
 * on/off, a storage snapshot and a set of runner UUIDs. register adds each message type with its
 * discriminator, encoder, decoder and a handler that runs on the main thread. The send helpers
 * each target one player and hand data to the client classes ByakuganAllviewClient and
 * ByakuganStorageScreen. The send methods rely on register having added the message types to
 * CHANNEL.
 */
package com.galdetra;

import com.galdetra.client.ByakuganAllviewClient;
import com.galdetra.client.ByakuganStorageScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ByakuganNetwork {
    /**
     * Both sides accept only this exact version string, so a peer reporting any other value is not
     * accepted.
     */
    private static final String PROTOCOL = "3";
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("galdetra", "byakugan"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();

    private ByakuganNetwork() {
    }

    /**
     * Discriminators 0, 1 and 2 tell the receiving side which decoder to use, so the class-to-id
     * pairing must match on both ends.
     */
    public static void register() {
        CHANNEL.messageBuilder(AllviewStatePacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AllviewStatePacket::encode)
                .decoder(AllviewStatePacket::decode)
                .consumerMainThread(AllviewStatePacket::handle)
                .add();
        CHANNEL.messageBuilder(StoragePacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StoragePacket::encode)
                .decoder(StoragePacket::decode)
                .consumerMainThread(StoragePacket::handle)
                .add();
        CHANNEL.messageBuilder(Runners.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> buffer.m_236828_(packet.ids, FriendlyByteBuf::m_130077_))
                .decoder(buffer -> new Runners(
                        java.util.Set.copyOf(buffer.m_236845_(FriendlyByteBuf::m_130259_))))
                .consumerMainThread((packet, context) -> {
                    ByakuganAllviewClient.setRunners(packet.ids);
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    private record Runners(java.util.Set<UUID> ids) {
    }

    static void sendRunners(ServerPlayer viewer, java.util.Set<UUID> ids) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new Runners(ids));
    }

    public record StorageSlot(String label, ItemStack stack) {
    }

    static void sendStorage(ServerPlayer viewer, net.minecraft.network.chat.Component title, java.util.List<StorageSlot> slots) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new StoragePacket(title, slots));
    }

    /**
     * Wire layout is the title, then a count-prefixed list of slots, each a label capped at 128
     * characters and then the stack. The same cap of 128 is used when reading.
     */
    record StoragePacket(net.minecraft.network.chat.Component title, java.util.List<StorageSlot> slots) {
        static void encode(StoragePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130083_(packet.title);
            buffer.m_236828_(packet.slots, (out, slot) -> {
                out.m_130072_(slot.label, 128);
                out.m_130055_(slot.stack);
            });
        }

        static StoragePacket decode(FriendlyByteBuf buffer) {
            net.minecraft.network.chat.Component title = buffer.m_130238_();
            int size = buffer.m_130242_();
            // The count is checked against MAX_SLOTS (256) before the list is allocated, so a
            // negative or oversized length fails instead of sizing the list.
            // ByakuganStorageRead.snapshot never produces more than 256 entries.
            if (size < 0 || size > ByakuganStorageRead.MAX_SLOTS) {
                throw new IllegalArgumentException("Invalid storage snapshot size");
            }
            var slots = new java.util.ArrayList<StorageSlot>(size);
            for (int index = 0; index < size; index++) {
                slots.add(new StorageSlot(buffer.m_130136_(128), buffer.m_130267_()));
            }
            return new StoragePacket(title, java.util.List.copyOf(slots));
        }

        private static void handle(StoragePacket packet, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
            // ByakuganStorageRead sends an empty title and an empty list to close a view, so
            // receive gets that pair as well as real snapshots.
            ByakuganStorageScreen.receive(packet.title, packet.slots);
            contextSupplier.get().setPacketHandled(true);
        }
    }

    /**
     * Called from ByakuganEvents when the state changes and again every 20 ticks while allview is
     * active.
     */
    public static void sendAllviewState(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AllviewStatePacket(active));
    }

    private record AllviewStatePacket(boolean active) {
        private static void encode(AllviewStatePacket packet, FriendlyByteBuf buffer) {
            // The whole payload is one boolean.
            buffer.writeBoolean(packet.active);
        }

        private static AllviewStatePacket decode(FriendlyByteBuf buffer) {
            return new AllviewStatePacket(buffer.readBoolean());
        }

        private static void handle(AllviewStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            ByakuganAllviewClient.setAllviewActive(packet.active);
            contextSupplier.get().setPacketHandled(true);
        }
    }
}
