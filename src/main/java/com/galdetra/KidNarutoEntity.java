package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** Naruto as a child. */
public class KidNarutoEntity extends NarutoEntity {
    public KidNarutoEntity(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
}
