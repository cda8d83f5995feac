// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.Heightmap, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        // which blocks a column's height counts
        public Predicate<BlockState> m_64299_() { // isOpaque
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> s -> !s.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> BlockState::m_280296_;
                case MOTION_BLOCKING -> s -> s.m_280296_() || !s.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> s -> (s.m_280296_() || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
