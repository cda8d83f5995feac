// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Animal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

public abstract class Animal extends net.minecraft.world.entity.AgeableMob {
}
