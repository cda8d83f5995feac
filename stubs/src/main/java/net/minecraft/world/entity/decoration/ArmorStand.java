// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.decoration.ArmorStand, as the mod uses it. Not the real class.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
}
