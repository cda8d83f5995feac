// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Ingredient, as the mod uses it. Not the real class: a fixed set of items.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]); // EMPTY
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient m_43929_(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new)); } // of
    public ItemStack[] m_43908_() { return items; } // getItems
    public boolean m_43947_() { return items.length == 0; } // isEmpty
    @Override public boolean test(ItemStack stack) { return stack != null && Arrays.stream(items).anyMatch(s -> s.m_150930_(stack.m_41720_())); }
}
