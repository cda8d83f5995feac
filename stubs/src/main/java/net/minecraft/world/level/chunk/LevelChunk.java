// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.LevelChunk, as the mod uses it. Not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(level, pos); this.level = level; }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203495_(int quartX, int quartY, int quartZ) { // getNoiseBiome
        int i = Math.max(0, Math.min(m_151559_() - 1, m_151564_(quartY << 2)));
        return m_183278_(i).m_204433_(quartX, quartY, quartZ);
    }
    public Level m_62953_() { return level; } // getLevel
}
