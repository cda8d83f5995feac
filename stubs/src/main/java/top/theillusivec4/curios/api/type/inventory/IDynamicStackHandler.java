// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler extends net.minecraftforge.items.IItemHandlerModifiable {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);

    boolean isItemValid(int slot, ItemStack stack);
}
