/*
 * Gates natural spawning of kid ninjas: every condition below must hold, and they are checked in
 * order with short-circuiting.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

/** Shared spawn gate keeping naturally spawned kid ninjas rare, unique nearby and inside a tagged structure. */
final class KidNinjaSpawning {
    private KidNinjaSpawning() {}

    static boolean checkSpawnRules(
            EntityType<? extends TamableAnimal> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random
    ) {
        // The block below must accept this type, a random draw over three values must be zero (one
        // chance in three), no matching mob within a box grown by 96 blocks may have this type as
        // its NpcGrowth childhood form, and the position must lie inside a tagged structure.
        return level.m_8055_(pos.m_7495_()).m_60643_(level, pos.m_7495_(), type)
                && random.m_188503_(3) == 0
                && level.m_6443_(Mob.class, new AABB(pos).m_82400_(96.0),
                mob -> mob.m_6084_() && NpcGrowth.childhoodForm(mob.m_6095_()) == type).isEmpty()
                && level.m_6018_().m_215010_().m_220491_(pos, StructureTags.f_215889_).m_73603_();
    }
}
