// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Cat, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
}
