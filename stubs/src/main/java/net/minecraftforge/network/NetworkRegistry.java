// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.NetworkRegistry, as the mod uses it. Not the real class.
package net.minecraftforge.network;

public class NetworkRegistry {
    public static class ChannelBuilder {
    }
}
