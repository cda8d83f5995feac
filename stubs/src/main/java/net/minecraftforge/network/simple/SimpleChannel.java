// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.simple.SimpleChannel, as the mod uses it. Not the real class.
// Messages travel in-process: encoded into a FriendlyByteBuf, decoded from it and handled at once (a clientbound one only
// when this process has a client).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The server-side player of this process's client: the sender of sendToServer. The stand-in loader sets it. */
    public static volatile Supplier<ServerPlayer> localPlayer = () -> null;
    /** Whose client runs in this process (the stand-in loader's client sets it): a message to another player goes to his own client. */
    public static volatile java.util.function.Predicate<ServerPlayer> localClient = player -> true;
    /** Told of every message delivered to a player's client (the loader prints them). */
    public static volatile BiConsumer<ServerPlayer, Object> clientboundListener = (player, message) -> {};

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(SimpleChannel.class);
    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }
    public ResourceLocation getName() { return name; }
    /** How many message types are registered on this channel. */
    public synchronized int messageCount() { return byType.size(); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(this, type, id, null); }
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(this, type, id, direction); }
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        add(new Message<>(index, type, null, encoder, decoder, consumer));
    }
    /** Like Forge, a later message with the same index or type replaces the earlier one. */
    private synchronized void add(Message<?> m) {
        byIndex.put(m.index, m);
        byType.put(m.type, m);
    }

    /** From the client: handled on the server with the local player as sender. */
    public <M> void sendToServer(M message) { deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get()); }
    /** From the server: handled once for each player the target names (for SERVER targets, on the server). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) { sendToServer(message); return; }
        for (ServerPlayer player : target.getPlayers()) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, player);
            clientboundListener.accept(player, message);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer player) {
        Message<M> m;
        synchronized (this) { m = (Message<M>) byType.get(message.getClass()); }
        if (m == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        if (m.direction != null && m.direction != direction) { // as Forge: the receiver drops it
            LOGGER.error("Received invalid message {} on channel {}", m.type.getName(), name);
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index);
        if (m.encoder != null) m.encoder.accept(message, buf);
        Message<M> received = (Message<M>) byIndex.get((int) buf.readUnsignedByte());
        M decoded = received.decoder != null ? received.decoder.apply(buf) : null;
        buf.release();
        NetworkEvent.Context context = new NetworkEvent.Context(direction, direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
        // On a dedicated server the client's handler runs in the remote client's process, not here.
        if (direction == NetworkDirection.PLAY_TO_CLIENT && (net.minecraftforge.fml.loading.FMLEnvironment.dist.isDedicatedServer() || !localClient.test(player))) return;
        if (received.consumer != null) received.consumer.accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel; this.type = type; this.id = id; this.direction = direction;
        }
        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        /** Handler run on the game thread, marked handled afterwards. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> { ctx.get().enqueueWork(() -> handler.accept(msg, ctx)); ctx.get().setPacketHandled(true); };
            return this;
        }
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { this.consumer = handler; return this; }
        public void add() { channel.add(new Message<>(id, type, direction, encoder, decoder, consumer)); }
    }
}
