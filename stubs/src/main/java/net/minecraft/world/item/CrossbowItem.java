// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.CrossbowItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import java.util.function.Predicate;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) { super(properties); }

    @Override public Predicate<ItemStack> m_6437_() { return f_43005_; }
    @Override public int m_6615_() { return 8; }
}
