// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.wither.WitherBoss, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.monster.RangedAttackMob {
}
