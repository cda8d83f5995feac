// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.EntityHitResult, as the mod uses it. Not the real class.
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
}
