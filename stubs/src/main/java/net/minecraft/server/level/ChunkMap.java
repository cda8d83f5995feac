// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ChunkMap, as the mod uses it. There are no clients here to resend chunks to. Not the real class.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    public void m_274524_(List<ChunkAccess> chunks) {}
}
