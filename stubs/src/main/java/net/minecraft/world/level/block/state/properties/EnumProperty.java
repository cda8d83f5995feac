// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.EnumProperty, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends java.lang.Enum<T>> extends net.minecraft.world.level.block.state.properties.Property<T> {
}
