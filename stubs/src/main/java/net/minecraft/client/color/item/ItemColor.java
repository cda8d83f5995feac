// Stand-in for Minecraft 1.20.1: net.minecraft.client.color.item.ItemColor, as the mod uses it. Not the real class.
package net.minecraft.client.color.item;

@FunctionalInterface
public interface ItemColor {
    int m_92671_(net.minecraft.world.item.ItemStack stack, int tintIndex);
}
