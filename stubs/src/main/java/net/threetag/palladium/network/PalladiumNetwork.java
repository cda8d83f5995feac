// Stand-in for the Palladium mod: its network channel (net.threetag.palladium.network), as the mod uses it. Not the real class.
package net.threetag.palladium.network;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Palladium's channel "palladium:main"; client-to-server messages are handled for their sending player, server-to-client ones on the client. */
public class PalladiumNetwork {
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("palladium", "main"))
            .networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();

    public interface ServerMessage {
        void handle(ServerPlayer player);
    }

    static {
        toServer(0, AbilityKeyPressedMessage.class, AbilityKeyPressedMessage::toBytes, AbilityKeyPressedMessage::new);
        toServer(1, BuyAbilityUnlockMessage.class, BuyAbilityUnlockMessage::toBytes, BuyAbilityUnlockMessage::new);
        toServer(2, RequestAbilityBuyScreenMessage.class, RequestAbilityBuyScreenMessage::toBytes, RequestAbilityBuyScreenMessage::new);
        CHANNEL.messageBuilder(OpenAbilityBuyScreenMessage.class, 3, NetworkDirection.PLAY_TO_CLIENT).encoder(OpenAbilityBuyScreenMessage::toBytes)
                .decoder(OpenAbilityBuyScreenMessage::new).consumerMainThread((message, context) -> message.handle()).add();
    }

    private static <M extends ServerMessage> void toServer(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder) {
        CHANNEL.messageBuilder(type, id, NetworkDirection.PLAY_TO_SERVER).encoder(encoder).decoder(decoder).consumerMainThread((message, context) -> {
            if (context.get().getSender() != null) message.handle(context.get().getSender());
            context.get().setPacketHandled(true);
        }).add();
    }

    public static void sendToServer(ServerMessage message) { CHANNEL.sendToServer(message); }

    public static void sendToPlayer(ServerPlayer player, Object message) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message); }
}
