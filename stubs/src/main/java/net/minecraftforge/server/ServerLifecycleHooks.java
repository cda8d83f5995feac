// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.server.ServerLifecycleHooks. Not the real class.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** The running server, or null; the stand-in loader sets it when it starts and clears it when it stops. */
    public static MinecraftServer getCurrentServer() { return currentServer; }
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
