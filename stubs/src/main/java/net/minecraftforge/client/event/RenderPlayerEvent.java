// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RenderPlayerEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class RenderPlayerEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    public static class Pre extends net.minecraftforge.client.event.RenderPlayerEvent {
    }
}
