// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.BlockHitResult, as the mod uses it. Not the real class.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
}
