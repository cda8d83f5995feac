// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.MobSpawnSettings, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
    public static class SpawnerData {
    }
}
