// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Biome, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

public class Biome {
    private static final Biome PLAINS = new Biome();
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings(java.util.Map.of());

    public BiomeGenerationSettings m_47536_() { return generationSettings; } // getGenerationSettings

    // the biome a level has everywhere here: plains, as registered under its key if the biome registry holds it
    public static Holder<Biome> plains() {
        return BuiltInRegistries.<Biome>registry(Registries.f_256952_).m_203636_(Biomes.f_48202_).<Holder<Biome>>map(h -> h).orElseGet(() -> Holder.m_205709_(PLAINS));
    }
}
