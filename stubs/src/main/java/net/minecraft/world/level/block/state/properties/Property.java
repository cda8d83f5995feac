// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.Property, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends java.lang.Comparable<T>> {
}
