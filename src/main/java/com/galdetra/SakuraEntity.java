/*
 * SakuraEntity adds nothing to TsunadeEntity and only passes the type and level to its
 * constructor.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class SakuraEntity extends TsunadeEntity {
    public SakuraEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }
}
