// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.IronGolem, as the mod uses it. Not the real class.
package net.minecraft.world.entity.animal;

public class IronGolem extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.NeutralMob {
}
