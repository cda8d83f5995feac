/*
 * A sword item that keeps SusanooSwordItem's behaviour and only changes how it is drawn on the
 * client, by handing Forge a custom item renderer.
 */
package com.galdetra;

import java.util.function.Consumer;

import com.galdetra.client.SusanooDrillSwordRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Shisui's Susanoo drill sword: a Susanoo sword whose blade spins (SusanooDrillSwordRenderer). */
public class SusanooDrillSwordItem extends SusanooSwordItem {
    /**
     * The arguments pass unchanged to SusanooSwordItem.
     */
    public SusanooDrillSwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    /**
     * getCustomRenderer is consulted only where the item's model asks for a built-in renderer, and
     * each call returns SusanooDrillSwordRenderer.getInstance().
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return SusanooDrillSwordRenderer.getInstance();
            }
        });
    }
}
