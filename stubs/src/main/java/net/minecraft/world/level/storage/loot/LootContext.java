// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.LootContext, as the mod uses it. Not the real class.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;

    /**
     * Built directly from a map here, while Minecraft builds it through LootContext.Builder from
     * LootParams.
     */
    public LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params) { this.level = level; this.random = random; this.params = Map.copyOf(params); }

    public ServerLevel m_78952_() { return level; } // getLevel
    public RandomSource m_230907_() { return random; } // getRandom
    public boolean m_78936_(LootContextParam<?> p) { return params.containsKey(p); } // hasParam
    @SuppressWarnings("unchecked") public <T> T m_78953_(LootContextParam<T> p) { return (T) params.get(p); } // getParamOrNull
}
