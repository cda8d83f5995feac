// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.EntityMobGriefingEvent. Not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Asks whether an entity may grief; DEFAULT falls back to the mobGriefing game rule. */
@net.minecraftforge.eventbus.api.Event.HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) { super(entity); }
}
