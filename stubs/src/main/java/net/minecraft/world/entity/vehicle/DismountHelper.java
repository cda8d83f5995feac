// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.vehicle.DismountHelper, as the mod uses it. Not the real class.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DismountHelper {
    /** Where an entity of this type can stand on the block at pos: on top of it when the space above is free of blocks, else null. */
    public static Vec3 m_38441_(EntityType<?> type, Level level, BlockPos pos, boolean ignoreWater) {
        int h = Math.max(1, (int) Math.ceil(type.m_20679_()));
        for (int i = 0; i < h; i++) if (!level.m_8055_(pos.m_6630_(i)).m_60795_()) return null;
        return Vec3.m_82539_(pos);
    }
}
