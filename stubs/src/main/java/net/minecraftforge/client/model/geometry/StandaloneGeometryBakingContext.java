// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.geometry.StandaloneGeometryBakingContext, as the mod uses it. Not the real class.
package net.minecraftforge.client.model.geometry;

public class StandaloneGeometryBakingContext {
    public static final StandaloneGeometryBakingContext INSTANCE = new StandaloneGeometryBakingContext();
}
