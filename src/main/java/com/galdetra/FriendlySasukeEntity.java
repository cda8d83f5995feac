/*
 * KakashiEntity variant that holds SASUKE_SWORD in its main hand and keeps its offhand empty. It
 * restores the sword after loading if the main hand is empty. It uses its own chakra power id and
 * rejects Icha Icha.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FriendlySasukeEntity extends KakashiEntity {
    public FriendlySasukeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        equipSword();
        m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }

    private void equipSword() {
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.SASUKE_SWORD.get().m_7968_());
        // Passes 0.0F for the main hand to m_21409_ right after equipping.
        m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loaded data may leave the main hand empty, so the sword is re-equipped after
        // super.m_7378_ has read the tag.
        if (m_21205_().m_41619_()) equipSword();
    }

    @Override
    protected ResourceLocation chakraPowerId() {
        return new ResourceLocation("galdetra", "friendly_sasuke_chakra");
    }

    @Override
    protected boolean acceptsIchaIcha() {
        return false;
    }
}
