// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockBehaviour, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static abstract class BlockStateBase {
    }
    public static class Properties {
    }
}
