/*
 * Subclass of HanabiEntity that adds nothing and only passes its type and level up.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TeenHanabiEntity extends HanabiEntity {
    public TeenHanabiEntity(EntityType<? extends TeenHanabiEntity> type, Level level) {
        super(type, level);
    }
}
