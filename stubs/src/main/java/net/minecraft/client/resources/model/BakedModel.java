// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.model.BakedModel, as the mod uses it. Not the real class.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
