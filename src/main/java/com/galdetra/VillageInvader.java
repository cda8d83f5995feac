package com.galdetra;

import net.minecraft.core.BlockPos;

/** Implemented by hostile NPCs that can raid a village. */
public interface VillageInvader {
    boolean isVillageInvader();

    /**
     * Invasions may start unless an implementer overrides this.
     */
    default boolean canStartVillageInvasion() {
        return true;
    }

    BlockPos getInvasionCenter();

    void startVillageInvasion(BlockPos center);
}
