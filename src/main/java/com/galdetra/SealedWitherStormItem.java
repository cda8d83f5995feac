/*
 * Revalidates its seal on the server every 20 ticks of the holder's m_19797_ count, and answers
 * m_5812_ by whether TenTailsSourceState finds a seal token on the stack.
 */
package com.galdetra;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class SealedWitherStormItem extends Item {
    SealedWitherStormItem(Properties properties) { super(properties); }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Runs only when level.f_46443_ is false and the holder's f_19797_ is a multiple of 20.
        if (!level.f_46443_ && entity.f_19797_ % 20 == 0) {
            TenTailsSourceState.validSeal(stack, level);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return TenTailsSourceState.hasSealToken(stack);
    }
}
