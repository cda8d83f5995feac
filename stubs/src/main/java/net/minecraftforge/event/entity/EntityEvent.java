// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.EntityEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
    private final Entity entity;

    public EntityEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
