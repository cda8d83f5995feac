/*
 * Madara variant that passes its own translation key and "chakra" to MadaraEntity and sets the
 * inherited f_21364_ field to 70.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class MangekyoMadaraEntity extends MadaraEntity {
    public MangekyoMadaraEntity(EntityType<? extends MangekyoMadaraEntity> type, Level level) {
        super(type, level, "entity.galdetra.mangekyo_madara", "chakra");
        f_21364_ = 70;
    }
}
