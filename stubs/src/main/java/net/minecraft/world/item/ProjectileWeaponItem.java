// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ProjectileWeaponItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> f_43005_ = s -> s.m_150930_(Items.f_42412_); // ARROW_ONLY

    public ProjectileWeaponItem(Item.Properties properties) { super(properties); }

    public Predicate<ItemStack> m_6442_() { return m_6437_(); } // getSupportedHeldProjectiles
    public abstract Predicate<ItemStack> m_6437_(); // getAllSupportedProjectiles
    public abstract int m_6615_(); // getDefaultProjectileRange
}
