// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.NetworkEvent, as the mod uses it. Not the real class.
package net.minecraftforge.network;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Context {
    }
}
