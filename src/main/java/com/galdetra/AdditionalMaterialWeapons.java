/*
 * Registers one item for each tier and weapon pair, 8 tiers times 4 weapons giving 32 items with
 * ids like "iron_kama", and returns them in registration order as an unmodifiable map.
 */
package com.galdetra;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers kama, tetsubo, scythe and jumonji yari variants for the Wood, Stone,
 * Copper, Iron, Gold, Diamond, Netherite and Titanium tiers.
 */
public final class AdditionalMaterialWeapons {
	private AdditionalMaterialWeapons() {}

	static Map<String, RegistryObject<Item>> register(DeferredRegister<Item> registry) {
		LinkedHashMap<String, RegistryObject<Item>> result = new LinkedHashMap<>();
		var materials = new String[] { "wood", "stone", "copper", "iron", "gold", "diamond", "netherite", "titanium" };
		// Must stay index-aligned with materials.
		var materialTiers = new Tier[] { Tiers.WOOD, Tiers.STONE, WeaponTiers.COPPER, Tiers.IRON, Tiers.GOLD, Tiers.DIAMOND, Tiers.NETHERITE, WeaponTiers.TITANIUM };
		var weapons = new String[] { "kama", "tetsubo", "scythe", "jumonji_yari" };
		for (int m = 0; m < materials.length; m++) {
			final Tier tier = materialTiers[m];
			for (int w = 0; w < weapons.length; w++) {
				// Kind codes follow the weapons order: kama 21, tetsubo 22, scythe 23,
				// jumonji_yari 24.
				final int kind = 21 + w;
				final String id = materials[m] + "_" + weapons[w];
				result.put(id, registry.register(id, () -> new IronWeaponItem(tier, kind)));
			}
		}
		return Collections.unmodifiableMap(result);
	}
}
