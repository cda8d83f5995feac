// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.Fluid, as the mod uses it. Not the real class.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);
    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    Supplier<BlockState> legacyBlock = () -> null;

    public FluidState m_76145_() { return defaultState; } // defaultFluidState
    public boolean m_6212_(Fluid other) { return other == this; } // isSame
    public boolean m_205067_(TagKey<Fluid> tag) { return tags.contains(tag); } // is(tag)
    // the tags this fluid belongs to (what a data pack's tag files would bind)
    public Set<TagKey<Fluid>> tags() { return tags; }
}
