// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.TieredItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) { super(properties.m_41499_(tier.m_6609_())); this.tier = tier; }

    public Tier m_43314_() { return tier; } // getTier
    @Override public boolean m_8120_(ItemStack stack) { return true; }
}
