/*
 * Defines melee weapons that share one sword class and differ by an integer kind, which picks
 * attack damage and speed from fixed tables, plus a battle axe with fixed values. Both route
 * client rendering through the same custom item renderer, and only netherite-tier items get the
 * extra property call.
 */
package com.galdetra;

import com.galdetra.client.RaiChakraWeaponItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Sword-based weapons whose damage and speed depend on their kind; drawn by a custom item renderer. */
public final class IronWeaponItem extends SwordItem {
	public final int kind;

	public IronWeaponItem(int kind) {
		this(Tiers.IRON, kind);
	}

	public IronWeaponItem(Tier tier, int kind) {
		super(tier, damage(kind), speed(kind), properties(tier));
		this.kind = kind;
	}

	/**
	 * Unlisted kinds get 3; e.g. kind 8 gives 7 and kind 4 gives 1.
	 */
	private static int damage(int kind) {
		switch (kind) {
			case 4:
				return 1; // kunai
			case 6:
			case 14:
			case 21:
				return 2;
			case 1:
			case 24:
				return 4;
			case 7:
			case 23:
				return 6;
			case 8:
			case 22:
				return 7;
			default:
				return 3;
		}
	}

	/**
	 * Kind 9 shares the kunai's -1.5 speed but keeps the default damage; unlisted kinds get -2.2.
	 */
	private static float speed(int kind) {
		switch (kind) {
			case 4:
			case 6:
			case 9:
			case 14:
				return -1.5F;
			case 1:
			case 7:
			case 23:
			case 24:
				return -2.8F;
			case 8:
			case 22:
				return -3.2F;
			case 21:
				return -1.8F;
			default:
				return -2.2F;
		}
	}

	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		renderer(consumer);
	}

	/**
	 * Kunai means kind 4; any other item or kind gives false.
	 */
	public static boolean isKunai(ItemStack stack) {
		return stack.m_41720_() instanceof IronWeaponItem weapon && weapon.kind == 4;
	}

	private static Item.Properties properties(Tier tier) {
		return tier == Tiers.NETHERITE ? new Item.Properties().m_41486_() : new Item.Properties();
	}

	public static void renderer(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return RaiChakraWeaponItemRenderer.instance();
			}
		});
	}

	public static final class BattleAxe extends AxeItem {
		public BattleAxe() {
			this(Tiers.IRON);
		}

		public BattleAxe(Tier tier) {
			// Damage 7 and speed -3.2 hold for every axe, with no kind involved.
			super(tier, 7.0F, -3.2F, IronWeaponItem.properties(tier));
		}

		@Override
		public void initializeClient(Consumer<IClientItemExtensions> consumer) {
			IronWeaponItem.renderer(consumer);
		}
	}
}
