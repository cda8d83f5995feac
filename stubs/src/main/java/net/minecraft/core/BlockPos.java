// Stand-in for Minecraft 1.20.1: net.minecraft.core.BlockPos, as the mod uses it. Not the real class.
package net.minecraft.core;

public class BlockPos extends net.minecraft.core.Vec3i {
    public static class MutableBlockPos extends net.minecraft.core.BlockPos {
    }
}
