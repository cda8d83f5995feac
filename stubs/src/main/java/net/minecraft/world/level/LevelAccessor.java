// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.LevelAccessor, as the mod uses it. Not the real class.
package net.minecraft.world.level;

public interface LevelAccessor extends net.minecraft.world.level.LevelReader {
}
