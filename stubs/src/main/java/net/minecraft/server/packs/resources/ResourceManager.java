// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.ResourceManager, as the mod uses it. Not the real class.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends net.minecraft.server.packs.resources.ResourceProvider {
}
