// Stand-in for Minecraft 1.20.1: net.minecraft.server.MinecraftServer, as the mod uses it. Not the real class.
package net.minecraft.server;

public abstract class MinecraftServer {
}
