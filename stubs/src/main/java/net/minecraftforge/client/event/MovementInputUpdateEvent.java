// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.MovementInputUpdateEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
