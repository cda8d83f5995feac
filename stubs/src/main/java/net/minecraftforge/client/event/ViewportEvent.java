// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.ViewportEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
    public static class ComputeFogColor extends net.minecraftforge.client.event.ViewportEvent {
    }
    public static class RenderFog extends net.minecraftforge.client.event.ViewportEvent {
    }
}
