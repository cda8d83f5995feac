/*
 * A Curios accessory. Its drop rule ignores the slot, damage source, looting level and recent-hit
 * flag and returns DESTROY in every case, so the stack is never dropped as loot.
 */
package com.galdetra;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio form of the rib cage Susanoo; it is destroyed instead of dropped.
 */
public final class SusanooRibCageItem extends Item implements ICurioItem {
    public ICurio.DropRule getDropRule(SlotContext context, DamageSource source, int lootingLevel, boolean recentlyHit, ItemStack stack) {
        return ICurio.DropRule.DESTROY;
    }

    public SusanooRibCageItem(Item.Properties properties) {
        super(properties);
    }
}
