// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.carver.CarvingContext, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class CarvingContext extends WorldGenerationContext {
    public CarvingContext(int minY, int height) { super(minY, height); }
}
