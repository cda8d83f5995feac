// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.NetworkRegistry, as the mod uses it. Not the real class.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // Forge tests these predicates only against the other side's version during the connection
        // handshake; this stub tests its own version against both at creation and throws if either
        // rejects it.
        String version = networkProtocolVersion.get();
        // Both ends run this same code here, so each side must accept the version the other offers.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("Channel " + name + " does not accept its own protocol version " + version);
        SimpleChannel channel = new SimpleChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel " + name + " already registered.");
        return channel;
    }
    public static SimpleChannel getChannel(ResourceLocation name) { return CHANNELS.get(name); }
    /** Every channel made so far (the stand-in loader counts their messages). */
    public static java.util.Collection<SimpleChannel> getChannels() { return CHANNELS.values(); }

    public static class ChannelBuilder {
        private final ResourceLocation channelName;
        private Supplier<String> networkProtocolVersion;
        private Predicate<String> clientAcceptedVersions, serverAcceptedVersions;

        private ChannelBuilder(ResourceLocation channelName) { this.channelName = channelName; }
        public static ChannelBuilder named(ResourceLocation channelName) { return new ChannelBuilder(channelName); }
        public ChannelBuilder networkProtocolVersion(Supplier<String> version) { networkProtocolVersion = version; return this; }
        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) { clientAcceptedVersions = accepted; return this; }
        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) { serverAcceptedVersions = accepted; return this; }
        public SimpleChannel simpleChannel() {
            return newSimpleChannel(channelName, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        }
    }
}
