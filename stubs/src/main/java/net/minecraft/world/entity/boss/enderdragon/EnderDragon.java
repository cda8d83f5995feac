// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.enderdragon.EnderDragon, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
}
