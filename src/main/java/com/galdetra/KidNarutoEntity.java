package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/**
 * Child form of Naruto; inherits the adult class's behaviour and grows into NARUTO (NpcGrowth). It
 * teaches no tailed-beast or Rasenshuriken lessons yet (NpcTraining).
 */
public class KidNarutoEntity extends NarutoEntity {
    public KidNarutoEntity(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
}
