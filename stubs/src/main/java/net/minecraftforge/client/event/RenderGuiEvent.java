// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RenderGuiEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class RenderGuiEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Post extends net.minecraftforge.client.event.RenderGuiEvent {
    }
    public static class Pre extends net.minecraftforge.client.event.RenderGuiEvent {
    }
}
