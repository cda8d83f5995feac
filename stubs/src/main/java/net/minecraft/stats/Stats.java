// Stand-in for Minecraft 1.20.1: net.minecraft.stats.Stats, as the mod uses it. Not the real class.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<net.minecraft.world.item.Item> f_12982_ = new StatType<>("used");
    public static final StatType<net.minecraft.world.item.Item> f_12984_ = new StatType<>("crafted");
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("custom");
    public static final ResourceLocation f_144255_ = new ResourceLocation("play_time");
}
