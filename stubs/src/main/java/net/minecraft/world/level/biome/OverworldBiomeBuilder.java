// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.OverworldBiomeBuilder, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

public class OverworldBiomeBuilder {
    /** addBiomes: the overworld's climate points for its biome source (the surface ones of vanilla are not listed here), then the underground ones. */
    public void m_187215_(java.util.function.Consumer<com.mojang.datafixers.util.Pair<Climate.ParameterPoint, net.minecraft.resources.ResourceKey<Biome>>> output) { m_187226_(output); }
    /** addUndergroundBiomes (the vanilla caves are not listed here). */
    private void m_187226_(java.util.function.Consumer<com.mojang.datafixers.util.Pair<Climate.ParameterPoint, net.minecraft.resources.ResourceKey<Biome>>> output) {}
}
