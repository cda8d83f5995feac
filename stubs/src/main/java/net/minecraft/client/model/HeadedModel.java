// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HeadedModel, as the mod uses it. Not the real class.
package net.minecraft.client.model;

public interface HeadedModel {
    net.minecraft.client.model.geom.ModelPart m_5585_();
}
