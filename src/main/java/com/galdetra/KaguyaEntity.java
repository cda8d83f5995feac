/*
 * Defines the Kaguya boss as an Otsutsuki boss whose boss bar is shown in purple, with no other
 * behaviour added.
 */
package com.galdetra;

import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class KaguyaEntity extends OtsutsukiBossEntity {
    public KaguyaEntity(EntityType<? extends KaguyaEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
    }
}
