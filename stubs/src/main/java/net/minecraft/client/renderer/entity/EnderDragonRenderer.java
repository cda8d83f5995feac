// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EnderDragonRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public class EnderDragonRenderer extends net.minecraft.client.renderer.entity.EntityRenderer<net.minecraft.world.entity.boss.enderdragon.EnderDragon> {
}
