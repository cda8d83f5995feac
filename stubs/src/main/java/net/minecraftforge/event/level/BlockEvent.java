// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.BlockEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
    public static class BreakEvent extends net.minecraftforge.event.level.BlockEvent {
    }
    public static class EntityPlaceEvent extends net.minecraftforge.event.level.BlockEvent {
    }
}
