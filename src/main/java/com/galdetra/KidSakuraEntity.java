package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** Sakura as a child. */
public class KidSakuraEntity extends SakuraEntity {
    public KidSakuraEntity(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
}
