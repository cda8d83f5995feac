// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ThrownItemRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity & net.minecraft.world.entity.projectile.ItemSupplier> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
}
