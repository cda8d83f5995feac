// Stand-in for Minecraft 1.20.1: net.minecraft.core.registries.BuiltInRegistries, as the mod uses it. Not the real class.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
