// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.EntityCollisionContext, as the mod uses it. Not the real class.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext f_82868_ = new EntityCollisionContext(null); // EMPTY
    private final Entity entity;

    protected EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity m_193113_() { return entity; } // getEntity
}
