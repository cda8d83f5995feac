// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ServerLevelAccessor, as the mod uses it. Not the real class.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    // the server level behind this accessor; a ServerLevel is its own (a world-gen region overrides this)
    default ServerLevel m_6018_() { // getLevel
        if (this instanceof ServerLevel level) return level;
        throw new UnsupportedOperationException(getClass().getName() + " does not name its server level");
    }
    default void m_47205_(Entity entity) { // addFreshEntityWithPassengers
        m_7967_(entity);
        for (Entity passenger : entity.m_20197_()) m_47205_(passenger);
    }
}
