// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.PlayerModel, as the mod uses it. Not the real class.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
}
