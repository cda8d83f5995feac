// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.TickEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public static class ClientTickEvent extends net.minecraftforge.event.TickEvent {
    }
    public static class LevelTickEvent extends net.minecraftforge.event.TickEvent {
    }
    public enum Phase {
        ;
    }
    public static class PlayerTickEvent extends net.minecraftforge.event.TickEvent {
    }
    public static class ServerTickEvent extends net.minecraftforge.event.TickEvent {
    }
}
