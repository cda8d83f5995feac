/*
 * Declares two ForgeTier tiers and, on class initialisation, orders them in TierSortingRegistry:
 * COPPER between Tiers.STONE and Tiers.IRON, TITANIUM between Tiers.DIAMOND and Tiers.NETHERITE.
 */
package com.galdetra;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.ForgeTier;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponTiers {
    /**
     * Arguments are level, uses, speed, attack damage bonus, enchantment value, the tag of blocks
     * needing this tier, and a lazy repair ingredient.
     */
    public static final Tier COPPER = new ForgeTier(1, 190, 5.0F, 1.0F, 14,
            BlockTags.create(new ResourceLocation("galdetra", "needs_copper_tool")),
            () -> Ingredient.m_43929_(Items.f_151052_));

    public static final Tier TITANIUM = new ForgeTier(3, 1800, 8.0F, 3.0F, 12,
            BlockTags.create(new ResourceLocation("galdetra", "needs_titanium_tool")),
            () -> Ingredient.m_43929_(Objects.requireNonNull(
                    ForgeRegistries.ITEMS.getValue(new ResourceLocation("palladium", "titanium_ingot")))));

    static {
        TierSortingRegistry.registerTier(COPPER, new ResourceLocation("galdetra", "copper"),
                List.of(Tiers.STONE), List.of(Tiers.IRON));
        TierSortingRegistry.registerTier(TITANIUM, new ResourceLocation("galdetra", "titanium"),
                List.of(Tiers.DIAMOND), List.of(Tiers.NETHERITE));
    }

    private WeaponTiers() {}
}
