// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.SlotResult, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
