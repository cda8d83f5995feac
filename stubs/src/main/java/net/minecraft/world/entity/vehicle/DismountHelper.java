// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.vehicle.DismountHelper, as the mod uses it. Not the real class.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DismountHelper {
    /** Where an entity of this type can get off with its feet in the block at pos: on the block below, when that has a top to stand on
     *  and the space for its height is free of blocks, else null. */
    public static Vec3 m_38441_(EntityType<?> type, Level level, BlockPos pos, boolean ignoreWater) {
        int h = Math.max(1, (int) Math.ceil(type.m_20679_()));
        for (int i = 0; i < h; i++) if (!level.m_8055_(pos.m_6630_(i)).m_60795_()) return null;
        BlockPos below = pos.m_7495_();
        VoxelShape floor = level.m_8055_(below).m_60812_(level, below);
        return floor.m_83281_() ? null : new Vec3(pos.m_123341_() + 0.5, below.m_123342_() + floor.m_83297_(Direction.Axis.Y), pos.m_123343_() + 0.5);
    }
}
