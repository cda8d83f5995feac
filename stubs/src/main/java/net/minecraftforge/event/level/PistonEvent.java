// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.PistonEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

public abstract class PistonEvent extends net.minecraftforge.event.level.BlockEvent {
    public static class Pre extends net.minecraftforge.event.level.PistonEvent {
    }
}
