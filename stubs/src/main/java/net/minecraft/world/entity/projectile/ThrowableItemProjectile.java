// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ThrowableItemProjectile, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile implements net.minecraft.world.entity.projectile.ItemSupplier {
}
