// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.BiomeGenerationSettings, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/**
 * Holds carvers only; the game's class also keeps the placed features of each generation step.
 */
public class BiomeGenerationSettings {
    private final Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers = new EnumMap<>(GenerationStep.Carving.class);

    public BiomeGenerationSettings(Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers) { this.carvers.putAll(carvers); }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> m_204187_(GenerationStep.Carving step) { return carvers.getOrDefault(step, List.of()); } // getCarvers
}
