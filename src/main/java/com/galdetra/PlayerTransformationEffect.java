package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Base for transformation effects whose legacy attribute modifiers are stripped
 * from players again as soon as they are applied.
 */
class PlayerTransformationEffect extends MobEffect {
    PlayerTransformationEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6385_(entity, attributes, amplifier);
        // Removal must come after super, which applies the modifiers; removing them first would
        // let super add them back.
        if (entity instanceof Player player) removeLegacyAttributes(player, this);
    }

    /** Removes the movement speed, max health and attack damage modifiers the effect
     *  defines from the player; Baryon Mode keeps its attack damage modifier. */
    static void removeLegacyAttributes(Player player, MobEffect effect) {
        // Modifiers on any other attribute stay applied. A player lacking one of the listed
        // attribute instances is skipped rather than failing.
        effect.m_19485_().forEach((attribute, modifier) -> {
            if (attribute == Attributes.f_22279_ || attribute == Attributes.f_22276_
                    || (attribute == Attributes.f_22281_
                        && effect != GaldeTra.BARYON_MODE_EFFECT.get())) {
                AttributeInstance instance = player.m_21051_(attribute);
                if (instance != null) instance.m_22120_(modifier.m_22209_());
            }
        });
    }
}
