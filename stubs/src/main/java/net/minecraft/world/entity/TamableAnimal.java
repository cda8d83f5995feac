// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.TamableAnimal, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.OwnableEntity {
}
