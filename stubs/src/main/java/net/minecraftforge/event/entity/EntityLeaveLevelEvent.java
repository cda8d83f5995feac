// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.EntityLeaveLevelEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityLeaveLevelEvent extends EntityEvent {
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) { super(entity); this.level = level; }
    public Level getLevel() { return level; }
}
