// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.boss.enderdragon.EndCrystal, as the mod uses it. Not the real class.
package net.minecraft.world.entity.boss.enderdragon;

public class EndCrystal extends net.minecraft.world.entity.Entity {
}
