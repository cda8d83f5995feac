package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Child form of Neji; reuses HinataEntity's behaviour with its own max health. */
public class KidNejiEntity extends HinataEntity {
    public KidNejiEntity(EntityType<? extends KidNejiEntity> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder createAttributes() {
        // Extends HinataEntity, not a Neji class. Only the f_22276_ base value differs, set here
        // to 40.
        return HinataEntity.createAttributes().m_22268_(Attributes.f_22276_, 40.0D);
    }
}
