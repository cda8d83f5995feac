// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ClipBlockStateContext, as the mod uses it. Not the real class.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipBlockStateContext {
    private final Vec3 from, to;
    private final Predicate<BlockState> block;

    public ClipBlockStateContext(Vec3 from, Vec3 to, Predicate<BlockState> block) { this.from = from; this.to = to; this.block = block; }

    public Vec3 m_151405_() { return from; } // getFrom
    public Vec3 m_151406_() { return to; } // getTo
    public Predicate<BlockState> m_151407_() { return block; } // isTargetBlock
}
