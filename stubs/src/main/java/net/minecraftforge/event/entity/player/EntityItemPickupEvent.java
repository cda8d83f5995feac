// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.player.EntityItemPickupEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
