// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.piston.PistonStructureResolver, as the mod uses it. Not the real class:
// the line of blocks in front of a piston (no sticky blocks), at most twelve pushed.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? facing : facing.m_122424_();
        this.start = extending ? pistonPos.m_121945_(facing) : pistonPos.m_5484_(facing, 2);
    }

    public boolean m_60422_() { // resolve
        toPush.clear(); toDestroy.clear();
        BlockPos p = start;
        for (int n = 0; ; n++) {
            BlockState s = level.m_8055_(p);
            if (s.m_60795_()) return true;
            // Unlike Minecraft, this destroy-and-succeed also applies when retracting, where
            // Minecraft fails the move.
            if (s.m_60811_() == PushReaction.DESTROY) { toDestroy.add(p); return true; }
            // Unlike Minecraft, PUSH_ONLY blocks are still pulled and the build height is never
            // checked.
            if (s.m_60811_() == PushReaction.BLOCK || s.m_60800_(level, p) < 0 || n >= 12) return false;
            toPush.add(p);
            p = p.m_121945_(pushDirection);
        }
    }
    public List<BlockPos> m_60436_() { return toPush; } // getToPush
    public List<BlockPos> m_60437_() { return toDestroy; } // getToDestroy
    public Direction m_60438_() { return pushDirection; } // getPushDirection
}
