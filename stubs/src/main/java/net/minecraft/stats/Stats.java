// Stand-in for Minecraft 1.20.1: net.minecraft.stats.Stats, as the mod uses it. Not the real class.
package net.minecraft.stats;

public class Stats {
}
