// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HumanoidModel, as the mod uses it. Not the real class.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.EntityModel<T> implements net.minecraft.client.model.ArmedModel, net.minecraft.client.model.HeadedModel {
    public enum ArmPose {
        ;
    }
}
