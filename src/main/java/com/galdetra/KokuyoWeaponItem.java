/*
 * Defines a single-stack netherite-tier sword that deletes itself whenever anything but a valid
 * server player holds it, and discards itself the moment it is dropped as an item entity. Its
 * client rendering reuses a shared custom item renderer.
 */
package com.galdetra;

import com.galdetra.client.RaiChakraWeaponItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class KokuyoWeaponItem extends SwordItem {
    public KokuyoWeaponItem() {
        super(Tiers.NETHERITE, 4, -2.4F, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Counts only on the server: setting the count to 0 empties the stack for any holder that
        // is not a server player or fails the weapon check.
        if (!level.f_46443_ && (!(entity instanceof ServerPlayer player)
                || !KokuyoWeapons.valid(player, stack))) stack.m_41764_(0);
    }

    @Override public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Returning true skips the usual item-entity update, and the entity is discarded on the
        // server right away.
        if (!entity.m_9236_().f_46443_) entity.m_146870_();
        return true;
    }

    /**
     * Answers false for every stack.
     */
    @Override public boolean m_8120_(ItemStack stack) { return false; }
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return RaiChakraWeaponItemRenderer.instance();
            }
        });
    }
}
