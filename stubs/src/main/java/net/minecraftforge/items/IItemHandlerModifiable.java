// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.items.IItemHandlerModifiable, as the mod uses it. Not the real class.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
