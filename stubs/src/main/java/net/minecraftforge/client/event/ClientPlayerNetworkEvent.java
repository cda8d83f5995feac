// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.ClientPlayerNetworkEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingOut extends net.minecraftforge.client.event.ClientPlayerNetworkEvent {
    }
}
