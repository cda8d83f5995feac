// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.EntityLeaveLevelEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent extends net.minecraftforge.event.entity.EntityEvent {
}
