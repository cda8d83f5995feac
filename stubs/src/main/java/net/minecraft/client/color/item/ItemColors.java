// Stand-in for Minecraft 1.20.1: net.minecraft.client.color.item.ItemColors, as the mod uses it. Not the real class.
// The tint function per item; an item without one is untinted (-1).
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    public final Map<Item, ItemColor> colors = new HashMap<>();
    public void m_92689_(ItemColor color, ItemLike... items) { for (ItemLike item : items) colors.put(item.m_5456_(), color); }
    public int m_92676_(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.m_41720_());
        return color == null ? -1 : color.m_92671_(stack, tintIndex);
    }
}
