// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Mob, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
}
