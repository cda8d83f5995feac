// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerChunkCache, as the mod uses it: the level's chunk tickets,
// generator and random state. Chunks are always loaded here; packets to trackers go nowhere (the client draws the server's entities themselves). Not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap f_8325_ = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    /** Region tickets held, per chunk: type, level and the value that tells them apart. */
    private final Map<ChunkPos, List<Object[]>> tickets = new LinkedHashMap<>();
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) { this.level = level; this.generator = generator; this.randomState = randomState; }
    public ChunkGenerator m_8481_() { return generator; }
    public RandomState m_214994_() { return randomState; }
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.computeIfAbsent(pos, p -> new ArrayList<>()).add(new Object[]{type, distance, value}); }
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        List<Object[]> l = tickets.get(pos);
        if (l == null) return;
        l.removeIf(t -> t[0] == type && (int) t[1] == distance && java.util.Objects.equals(t[2], value));
        if (l.isEmpty()) tickets.remove(pos);
    }
    public void m_8445_(Entity entity, Packet<?> packet) {}
}
