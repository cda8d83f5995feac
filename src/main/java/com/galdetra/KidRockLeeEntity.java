package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Child form of Rock Lee; inherits the adult class's behaviour with its own max health. */
public final class KidRockLeeEntity extends RockLeeEntity {
    public KidRockLeeEntity(EntityType<? extends KidRockLeeEntity> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder createAttributes() {
        // Takes RockLeeEntity's attributes unchanged except for the f_22276_ base value, set here
        // to 80.
        return RockLeeEntity.createAttributes().m_22268_(Attributes.f_22276_, 80.0D);
    }
}
