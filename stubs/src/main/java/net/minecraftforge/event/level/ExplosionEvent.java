// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.ExplosionEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Detonate extends net.minecraftforge.event.level.ExplosionEvent {
    }
}
