// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.CollisionContext, as the mod uses it. Not the real class.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() { return EntityCollisionContext.f_82868_; } // empty
    static CollisionContext m_82750_(Entity entity) { return new EntityCollisionContext(entity); } // of
    default boolean m_6226_() { return false; } // isDescending
}
