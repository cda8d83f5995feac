/*
 * Sword item that carries a fixed modelKind number and hands its client rendering setup to
 * IronWeaponItem.renderer.
 */
package com.galdetra;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Sword rendered through a custom item renderer, with a model kind. */
public class ModeledWeaponItem extends SwordItem {
	public final int modelKind;

	public ModeledWeaponItem(Tier tier, int damage, float speed, Item.Properties properties, int modelKind) {
		super(tier, damage, speed, properties);
		this.modelKind = modelKind;
	}

	/**
	 * The consumer goes to IronWeaponItem.renderer unchanged.
	 */
	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) { IronWeaponItem.renderer(consumer); }
}
