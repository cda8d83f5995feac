// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BowlFoodItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class BowlFoodItem extends Item {
    public BowlFoodItem(Item.Properties properties) { super(properties); }
    @Override public ItemStack m_5922_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) { // finishUsingItem: the bowl is given back
        ItemStack rest = super.m_5922_(stack, level, entity);
        return entity instanceof net.minecraft.world.entity.player.Player p && p.m_7500_() ? rest : new ItemStack(Items.f_42399_);
    }
}
