// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.AbstractHurtingProjectile, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

public abstract class AbstractHurtingProjectile extends net.minecraft.world.entity.projectile.Projectile {
}
