/*
 * Defines one SimpleChannel whose protocol version must be exactly "1" on both sides. Request (id
 * 0) carries the client's held flag to the server, which on the main thread passes it to
 * CombatGuard.request. State (id 1) carries an entity id and flag to clients for
 * CombatGuardClient.receive. register must run before any send so that both message types exist.
 */
package com.galdetra;

import com.galdetra.client.CombatGuardClient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CombatGuardNetwork {
   private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "combat_guard"))
      .networkProtocolVersion(() -> "1")
      .clientAcceptedVersions(version -> "1".equals(version))
      .serverAcceptedVersions(version -> "1".equals(version))
      .simpleChannel();

   public static void register() {
      CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
         .encoder((p, b) -> b.writeBoolean(p.held))
         .decoder(b -> new Request(b.readBoolean()))
         .consumerMainThread((p, c) -> {
            ServerPlayer sender = c.get().getSender();
            // getSender gives null for a message without a server-side sender, so those requests
            // are dropped but still marked handled.
            if (sender != null) {
               CombatGuard.request(sender, p.held);
            }

            c.get().setPacketHandled(true);
         })
         .add();
      CHANNEL.messageBuilder(State.class, 1, NetworkDirection.PLAY_TO_CLIENT)
         .encoder((p, b) -> {
            // The decoder reads the int and then the boolean, so this write order must match it.
            b.writeInt(p.entity);
            b.writeBoolean(p.held);
         })
         .decoder(b -> new State(b.readInt(), b.readBoolean()))
         .consumerMainThread((p, c) -> {
            CombatGuardClient.receive(p.entity, p.held);
            c.get().setPacketHandled(true);
         })
         .add();
   }

   public static void request(boolean held) {
      CHANNEL.sendToServer(new Request(held));
   }

   static void broadcast(Player player, boolean held) {
      // Goes to every client tracking the player and to the player's own client.
      CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_19879_(), held));
   }

   static void send(ServerPlayer observer, Player player, boolean held) {
      // Goes only to the observer, naming the target by its entity id.
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), new State(player.m_19879_(), held));
   }

   private record Request(boolean held) {
   }

   private record State(int entity, boolean held) {
   }
}
