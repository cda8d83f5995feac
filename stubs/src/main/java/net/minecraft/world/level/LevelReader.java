// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.LevelReader, as the mod uses it. Not the real class.
package net.minecraft.world.level;

public interface LevelReader extends net.minecraft.world.level.BlockGetter {
}
