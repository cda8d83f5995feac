/*
 * Gives the Naruto NPC its own entity class, inheriting all behaviour from RasenganNpcEntity
 * unchanged.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class NarutoEntity extends RasenganNpcEntity {
    public NarutoEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }
}
