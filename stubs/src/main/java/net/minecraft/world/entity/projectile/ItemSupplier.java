// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ItemSupplier, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier { net.minecraft.world.item.ItemStack m_7846_(); }
