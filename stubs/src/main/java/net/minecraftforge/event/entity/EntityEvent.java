// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.EntityEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
}
