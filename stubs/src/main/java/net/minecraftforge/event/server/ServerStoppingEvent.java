// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerStoppingEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
