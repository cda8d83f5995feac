/*
 * A HinataEntity variant that reuses Hinata's constructor and attributes, changing only f_22276_.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class HanabiEntity extends HinataEntity {
    public HanabiEntity(EntityType<? extends HanabiEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Setting f_22276_ again on Hinata's builder makes 40.0 the final value.
        return HinataEntity.createAttributes().m_22268_(Attributes.f_22276_, 40.0);
    }
}
