// Stand-in for Minecraft 1.20.1: net.minecraft.server.ReloadableServerResources, as the mod uses it. Not the real class.
package net.minecraft.server;

public class ReloadableServerResources {
}
