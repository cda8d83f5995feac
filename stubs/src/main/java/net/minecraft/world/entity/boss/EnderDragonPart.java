// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.EnderDragonPart, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss;

public class EnderDragonPart extends net.minecraftforge.entity.PartEntity<net.minecraft.world.entity.boss.enderdragon.EnderDragon> {
}
