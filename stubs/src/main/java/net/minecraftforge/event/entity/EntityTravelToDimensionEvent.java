// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.EntityTravelToDimensionEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

@net.minecraftforge.eventbus.api.Cancelable
public class EntityTravelToDimensionEvent extends EntityEvent {
    private final ResourceKey<Level> dimension;

    public EntityTravelToDimensionEvent(Entity entity, ResourceKey<Level> dimension) { super(entity); this.dimension = dimension; }
    public ResourceKey<Level> getDimension() { return dimension; }
}
