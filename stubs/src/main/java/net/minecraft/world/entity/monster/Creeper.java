// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Creeper, as the mod uses it. Not the real class.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.monster.Monster {
}
