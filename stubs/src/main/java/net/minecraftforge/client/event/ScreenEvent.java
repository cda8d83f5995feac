// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.ScreenEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

public class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
    public static class MouseScrolled extends net.minecraftforge.client.event.ScreenEvent {
        public static class Pre extends net.minecraftforge.client.event.ScreenEvent.MouseScrolled {
        }
    }
    public static class Render extends net.minecraftforge.client.event.ScreenEvent {
        public static class Post extends net.minecraftforge.client.event.ScreenEvent.Render {
        }
    }
}
