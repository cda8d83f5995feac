// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkStatus, as the mod uses it. Not the real class (every chunk here is complete).
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty"); // EMPTY
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts"); // STRUCTURE_STARTS
    public static final ChunkStatus f_62326_ = new ChunkStatus("full"); // FULL
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
