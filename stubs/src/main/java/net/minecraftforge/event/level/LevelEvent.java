// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.LevelEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
    public static class PotentialSpawns extends net.minecraftforge.event.level.LevelEvent {
    }
    public static class Unload extends net.minecraftforge.event.level.LevelEvent {
    }
}
