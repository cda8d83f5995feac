// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.items.IItemHandler, as the mod uses it. Not the real class.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of item stacks (an entity's or block's inventory). */
public interface IItemHandler {
    int getSlots();
    ItemStack getStackInSlot(int slot);
    /** Returns what did not fit; simulate leaves the handler unchanged. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
    ItemStack extractItem(int slot, int amount, boolean simulate);
    int getSlotLimit(int slot);
    boolean isItemValid(int slot, ItemStack stack);
}
