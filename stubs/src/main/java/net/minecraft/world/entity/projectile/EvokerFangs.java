// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.EvokerFangs, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

public class EvokerFangs extends net.minecraft.world.entity.Entity {
}
