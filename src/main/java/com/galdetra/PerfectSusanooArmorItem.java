/*
 * A chestplate item of the netherite material that GeckoLib can animate and that also implements
 * ICurioItem. A flag set at construction decides its attribute modifiers. With the flag off, or
 * for any slot but the chest, the superclass modifiers apply. With the flag on, the chest slot
 * gets a fixed set of three additive bonuses under constant UUIDs. The animation cache is created
 * per instance and returned to GeckoLib, and no controllers are registered.
 */
package com.galdetra;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class PerfectSusanooArmorItem extends ArmorItem implements GeoItem,
        ICurioItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The UUIDs are constants, so every call returns modifiers with the same identities.
     */
    private static final UUID FULL_ARMOR_MODIFIER_ID = UUID.fromString(
            "73eb1a3b-23a1-451e-afac-b7658d382810");
    private static final UUID FULL_TOUGHNESS_MODIFIER_ID = UUID.fromString(
            "4ae3699d-0477-4e1d-a9e3-65e60f9760de");
    private static final UUID FULL_KNOCKBACK_MODIFIER_ID = UUID.fromString(
            "213d62ab-b77e-4f59-b2b6-bcf27941c43b");

    private final boolean halfProtection;

    /**
     * The one-argument constructor passes false, so the chest keeps the superclass modifiers.
     */
    public PerfectSusanooArmorItem(Item.Properties properties) {
        this(properties, false);
    }

    public PerfectSusanooArmorItem(Item.Properties properties, boolean halfProtection) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, properties);
        this.halfProtection = halfProtection;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // The custom set applies only when halfProtection is true and the slot is the chest.
        if (!this.halfProtection || slot != EquipmentSlot.CHEST) {
            return super.m_7167_(slot);
        }
        // Builds a fresh immutable map that replaces the superclass modifiers for this slot,
        // giving exactly +4.0, +1.5 and +0.05 by addition.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> modifiers = ImmutableMultimap.builder();
        modifiers.put(Attributes.f_22284_,
                new AttributeModifier(FULL_ARMOR_MODIFIER_ID, "Full Susanoo armor", 4.0,
                        AttributeModifier.Operation.ADDITION));
        modifiers.put(Attributes.f_22285_,
                new AttributeModifier(FULL_TOUGHNESS_MODIFIER_ID, "Full Susanoo toughness", 1.5,
                        AttributeModifier.Operation.ADDITION));
        modifiers.put(Attributes.f_22278_,
                new AttributeModifier(FULL_KNOCKBACK_MODIFIER_ID,
                        "Full Susanoo knockback resistance", 0.05,
                        AttributeModifier.Operation.ADDITION));
        return modifiers.build();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
