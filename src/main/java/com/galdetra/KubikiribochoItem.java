/*
 * Sword item that gets durability back on each hit and adds one grey tooltip line.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The Kubikiribocho sword, which mends itself whenever it hits. */
public final class KubikiribochoItem extends ModeledWeaponItem {

    public KubikiribochoItem() {
        // Netherite tier with the given damage and speed modifiers. The properties make the item
        // fire resistant.
        super(Tiers.NETHERITE, 7, -3.0F, new Item.Properties().m_41486_(), 10);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (!attacker.m_9236_().f_46443_) {
            stack.m_41721_(Math.max(0, stack.m_41773_() - 8));
        }
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.galdetra.kubikiribocho").m_130940_(ChatFormatting.GRAY));
    }
}
