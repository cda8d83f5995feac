// Stand-in for Minecraft 1.20.1: net.minecraft.core.RegistryAccess, as the mod uses it. Not the real class.
package net.minecraft.core;

public interface RegistryAccess {
}
