// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ItemLike, as the mod uses it. Not the real class.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item m_5456_(); // asItem
}
