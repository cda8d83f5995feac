// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Ingredient, as the mod uses it. Not the real class: a fixed set of items,
// or an item tag; read from a recipe's JSON ({"item": id}, {"tag": id} or a list of them).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]); // EMPTY
    private final ItemStack[] items;
    private final TagKey<Item>[] tags;

    private Ingredient(ItemStack[] items) { this(items, java.util.List.of()); }
    @SuppressWarnings("unchecked")
    private Ingredient(ItemStack[] items, java.util.List<TagKey<Item>> tags) { this.items = items; this.tags = tags.toArray(new TagKey[0]); }

    public static Ingredient m_43929_(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new)); } // of
    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(new ItemStack[0], java.util.List.of(tag)); } // of(tag)
    /** fromJson: an item, a tag, or a list of them. */
    public static Ingredient m_43917_(JsonElement json) {
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        java.util.List<TagKey<Item>> tags = new java.util.ArrayList<>();
        // Here an empty array gives an empty ingredient, and an entry with both "tag" and "item"
        // is read as the tag; the game's 1.20.1 reader throws an exception for either.
        for (JsonElement part : json.isJsonArray() ? json.getAsJsonArray().asList() : java.util.List.of(json)) {
            JsonObject value = part.getAsJsonObject();
            if (value.has("tag")) tags.add(TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, new ResourceLocation(value.get("tag").getAsString())));
            else items.add(new ItemStack(ShapedRecipe.item(value.get("item").getAsString())));
        }
        return new Ingredient(items.toArray(ItemStack[]::new), tags);
    }
    public ItemStack[] m_43908_() { // getItems
        return Stream.concat(Arrays.stream(items), net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues().stream()
                .filter(item -> Arrays.stream(tags).anyMatch(item.tags()::contains)).map(ItemStack::new)).toArray(ItemStack[]::new);
    }
    public boolean m_43947_() { return items.length == 0 && tags.length == 0; } // isEmpty
    @Override public boolean test(ItemStack stack) {
        // In this stub an empty ingredient gives false for every stack, an empty stack too; the
        // game's returns true for an empty stack.
        return stack != null && (Arrays.stream(items).anyMatch(s -> s.m_150930_(stack.m_41720_())) || !stack.m_41619_() && Arrays.stream(tags).anyMatch(stack::m_204117_));
    }
}
