/*
 * Village test that keeps sage residences and travel floors out of villages.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Rules shared by sage residences. */
final class SageSpawnRules {
    private SageSpawnRules() {
    }

    /** True inside village territory or any piece of a village structure. */
    static boolean isVillage(ServerLevel level, BlockPos pos) {
        // First asks the level whether the position's section counts as village at distance 0,
        // then checks every village-tagged structure for a piece containing the position; an empty
        // tag leaves only the first check.
        if (level.m_8736_(pos, 0)) {
            return true;
        }
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        for (Holder<Structure> village : structures.m_206058_(StructureTags.f_215889_)) {
            if (level.m_215010_().m_220494_(pos, village.m_203334_()).m_73603_()) {
                return true;
            }
        }
        return false;
    }
}
