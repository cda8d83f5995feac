// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.builders.CubeListBuilder, as the mod uses it. Not the real class.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
