/*
 * On each server-side login, removes two retired guide books from a player's main inventory and
 * from the m_36327_ container, matching by item, author and title. Matching slots get
 * ItemStack.f_41583_, and m_38946_ is then called on f_36095_.
 */
package com.galdetra;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiExpansionGuide {
    private ShinobiExpansionGuide() {}

    /**
     * Matches only tagged stacks of this item whose author is "Galdetra" and whose title is one
     * of the two listed.
     */
    private static boolean retired(ItemStack stack) {
        // The tag check comes first, so author and title are read only from stacks that have a
        // tag.
        if (!stack.m_150930_(Items.f_42615_) || !stack.m_41782_()) return false;
        var tag = stack.m_41783_();
        return "Galdetra".equals(tag.m_128461_("author"))
                && ("Shinobi Fieldcraft".equals(tag.m_128461_("title"))
                || "Shinobi Clan Tactics".equals(tag.m_128461_("title")));
    }

    private static void removeBooks(Container inventory) {
        // Every slot is checked, so all copies are removed, not just the first.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (retired(inventory.m_8020_(slot))) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        removeBooks(player.m_150109_());
        removeBooks(player.m_36327_());
        player.f_36095_.m_38946_();
    }
}
