// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerStoppedEvent. Not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
