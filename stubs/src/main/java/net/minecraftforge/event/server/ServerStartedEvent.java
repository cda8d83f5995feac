// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerStartedEvent. Not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has started. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
