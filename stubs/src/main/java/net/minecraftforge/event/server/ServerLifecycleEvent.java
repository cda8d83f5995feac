// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerLifecycleEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.server;

public class ServerLifecycleEvent extends net.minecraftforge.eventbus.api.Event {
}
