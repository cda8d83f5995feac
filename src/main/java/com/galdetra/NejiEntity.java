/*
 * An entity that keeps all of HinataEntity's behaviour and attributes and changes only one
 * attribute value.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class NejiEntity extends HinataEntity {
    public NejiEntity(EntityType<? extends NejiEntity> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        // The builder starts from Hinata's attributes, and adding the same attribute again sets it
        // to 80 for this entity.
        return HinataEntity.createAttributes()
                .m_22268_(Attributes.f_22276_, 80.0D);
    }
}
