// Stand-in for Minecraft 1.20.1: net.minecraft.resources.ResourceKey, as the mod uses it. Not the real class.
package net.minecraft.resources;

public class ResourceKey<T> {
}
