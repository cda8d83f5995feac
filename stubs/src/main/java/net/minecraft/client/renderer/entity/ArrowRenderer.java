// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ArrowRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

public abstract class ArrowRenderer<T extends net.minecraft.world.entity.projectile.AbstractArrow> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) { super(context); }
}
