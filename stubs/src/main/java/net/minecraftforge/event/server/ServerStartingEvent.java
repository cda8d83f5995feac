// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerStartingEvent. Not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The levels are loaded; the server is about to start ticking. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
