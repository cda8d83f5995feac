// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.ArmedModel, as the mod uses it. Not the real class.
package net.minecraft.client.model;

public interface ArmedModel {
    void m_6002_(net.minecraft.world.entity.HumanoidArm arm, com.mojang.blaze3d.vertex.PoseStack pose);
}
