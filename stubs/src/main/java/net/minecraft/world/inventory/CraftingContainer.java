// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.CraftingContainer, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
    int m_39347_(); // getWidth
    int m_39346_(); // getHeight
}
