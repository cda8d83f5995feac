/*
 * Sword that applies Amaterasu to every target it hits and shows black flame particles over the
 * target on the server. Dropped copies flagged as manifested vanish instead of staying on the
 * ground.
 */
package com.galdetra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class KagutsuchiKatanaItem extends SwordItem {
    private static final String MANIFESTED_TAG = "galdetra:manifested_kagutsuchi_katana";

    public KagutsuchiKatanaItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        SharinganEvents.applyAmaterasu(target);
        if (target.m_9236_() instanceof ServerLevel level) {
            // 18 particles centred at half the target's height, spread in proportion to its width
            // and height.
            level.m_8767_(GaldeTra.BLACK_FLAME.get(), target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 18,
                    target.m_20205_() * 0.45D, target.m_20206_() * 0.4D,
                    target.m_20205_() * 0.45D, 0.025D);
        }
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Only the server removes the entity. Returning true then skips the item entity's normal
        // update for that tick.
        if (!entity.m_9236_().f_46443_ && stack.m_41784_().m_128471_(MANIFESTED_TAG)) {
            entity.m_146870_();
            return true;
        }
        return false;
    }
}
