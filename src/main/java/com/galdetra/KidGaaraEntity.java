package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Child form of Gaara; inherits the adult class's behaviour. */
public class KidGaaraEntity extends GaaraEntity {
    /**
     * There are no overrides: all behaviour and attributes come from GaaraEntity.
     */
    public KidGaaraEntity(EntityType<? extends KidGaaraEntity> type, Level level) { super(type, level); }
}
