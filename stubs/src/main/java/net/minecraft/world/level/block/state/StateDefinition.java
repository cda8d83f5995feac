// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.StateDefinition, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
    public static class Builder<O, S> {
    }
}
