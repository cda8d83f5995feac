// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Wolf, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

public class Wolf extends net.minecraft.world.entity.TamableAnimal implements net.minecraft.world.entity.NeutralMob {
}
