package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Child form of Hinata; inherits the adult class's behaviour with its own max health. */
public class KidHinataEntity extends HinataEntity {
    public KidHinataEntity(EntityType<? extends KidHinataEntity> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder createAttributes() {
        // Takes HinataEntity's attributes unchanged except for the f_22276_ base value, set here
        // to 60.
        return HinataEntity.createAttributes().m_22268_(Attributes.f_22276_, 60.0D);
    }
}
