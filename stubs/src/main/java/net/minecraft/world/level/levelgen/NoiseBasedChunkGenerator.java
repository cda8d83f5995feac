// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

public final class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
}
