// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.TransientCraftingContainer, a crafting grid's stacks. Not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final java.util.List<ItemStack> items;
    private final int width, height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.items = new java.util.ArrayList<>(java.util.Collections.nCopies(width * height, ItemStack.f_41583_));
        this.width = width;
        this.height = height;
    }

    @Override public int m_6643_() { return items.size(); }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }
    /**
     * Unlike the game, setting a stack does not tell the menu passed in, so no crafting result is
     * recomputed.
     */
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public int m_39347_() { return width; }
    @Override public int m_39346_() { return height; }
}
