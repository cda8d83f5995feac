/*
 * Builds child Sasuke on KakashiEntity's behaviour. It empties both hands at construction, raises
 * one attribute to 100 on top of Kakashi's set, and overrides three hooks: it uses its own chakra
 * power id and turns off fireball and Icha Icha handling.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Child form of Sasuke built on KakashiEntity, without the fireball jutsu or Icha Icha handling. */
public class KidSasukeEntity extends KakashiEntity {
    public KidSasukeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // Runs after super, so any item the parent constructor places in either hand is replaced
        // by an empty stack.
        m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return KakashiEntity.createAttributes().m_22268_(Attributes.f_22276_, 100.0D);
    }

    /**
     * A new ResourceLocation is built on every call rather than held in a constant.
     */
    @Override protected ResourceLocation chakraPowerId() { return new ResourceLocation("galdetra", "kid_sasuke_chakra"); }
    @Override protected boolean usesFireballJutsu() { return false; }
    @Override protected boolean acceptsIchaIcha() { return false; }
}
