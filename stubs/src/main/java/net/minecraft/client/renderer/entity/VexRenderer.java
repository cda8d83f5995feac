// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.VexRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public class VexRenderer extends net.minecraft.client.renderer.entity.MobRenderer<net.minecraft.world.entity.monster.Vex, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.monster.Vex>> {
}
