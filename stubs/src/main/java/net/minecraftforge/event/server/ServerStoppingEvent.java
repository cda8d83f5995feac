// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerStoppingEvent. Not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server begins to stop; its levels and players are still there. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
