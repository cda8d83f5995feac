// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Sheep, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

public class Sheep extends net.minecraft.world.entity.animal.Animal {
}
