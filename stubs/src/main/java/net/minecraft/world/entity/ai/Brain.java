// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.Brain, as the mod uses it. Not the real class.
// Keeps memories by type; the mod's mobs run goals, not brain behaviours.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();
    public boolean m_21874_(MemoryModuleType<?> type) { return memories.get(type) != null && memories.get(type).isPresent(); }
    /**
     * Unregistered types match VALUE_ABSENT here; the game matches none.
     */
    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> m = memories.get(type);
        return switch (status) { case REGISTERED -> m != null; case VALUE_PRESENT -> m != null && m.isPresent(); case VALUE_ABSENT -> m == null || m.isEmpty(); };
    }
    /**
     * An unregistered type gives an empty Optional here; the game throws IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) { Optional<?> m = memories.get(type); return m == null ? Optional.empty() : (Optional<U>) m; }
    public <U> void m_21879_(MemoryModuleType<U> type, U value) { memories.put(type, Optional.ofNullable(value)); }
    public <U> void m_21936_(MemoryModuleType<U> type) { if (memories.containsKey(type)) memories.put(type, Optional.empty()); }
}
