// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ArmorStandRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public class ArmorStandRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.decoration.ArmorStand, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.decoration.ArmorStand>> {
}
