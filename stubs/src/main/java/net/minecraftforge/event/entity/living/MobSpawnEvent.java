// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.living.MobSpawnEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.living;

public abstract class MobSpawnEvent extends net.minecraftforge.event.entity.EntityEvent {
    public static class FinalizeSpawn extends net.minecraftforge.event.entity.living.MobSpawnEvent {
    }
    public static class PositionCheck extends net.minecraftforge.event.entity.living.MobSpawnEvent {
    }
}
