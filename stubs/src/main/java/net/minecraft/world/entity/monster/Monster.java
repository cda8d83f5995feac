// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Monster, as the mod uses it. Not the real class.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
}
