// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.TridentItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) { super(properties); }

    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPEAR; }
}
