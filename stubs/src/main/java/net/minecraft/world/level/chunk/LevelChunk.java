// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.LevelChunk, as the mod uses it. Not the real class.
package net.minecraft.world.level.chunk;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
}
