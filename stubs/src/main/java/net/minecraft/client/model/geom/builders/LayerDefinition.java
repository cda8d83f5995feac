// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.builders.LayerDefinition, as the mod uses it. Not the real class.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
