package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** Child form of Sakura; inherits the adult class's behaviour and grows into SAKURA (NpcGrowth). */
public class KidSakuraEntity extends SakuraEntity {
    public KidSakuraEntity(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
}
