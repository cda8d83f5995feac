// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.server.ServerAboutToStartEvent. Not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Before the server loads its levels. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) { super(server); }
}
