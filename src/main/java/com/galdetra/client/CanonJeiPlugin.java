/*
 * Removes retired KaguyaKarmaItem variants (every one except MARK and MOMOSHIKI_MARK) from JEI's
 * ingredient list when its runtime becomes available. The runtime is stored in a static field
 * between the available and unavailable callbacks, so visibleRetiredItems can count any retired
 * stacks JEI still lists.
 */
package com.galdetra.client;

import com.galdetra.KaguyaKarma;
import com.galdetra.KaguyaKarmaItem;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hides the retired Kaguya karma item variants from JEI once its runtime is available.
 */
@JeiPlugin
public final class CanonJeiPlugin implements IModPlugin {
    /**
     * Shared static state: null before JEI's runtime arrives and again after it goes away.
     */
    private static IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("galdetra", "canon_content");
    }

    private static boolean retired(Item item) {
        return item instanceof KaguyaKarmaItem
                && item != KaguyaKarma.MARK.get()
                && item != KaguyaKarma.MOMOSHIKI_MARK.get();
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime available) {
        runtime = available;
        // Every registered item passing retired is turned into its default stack for removal.
        List<ItemStack> aliases = ForgeRegistries.ITEMS.getValues().stream()
                .filter(CanonJeiPlugin::retired)
                .map(Item::m_7968_)
                .toList();
        available.getIngredientManager()
                .removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, aliases);
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }

    /** -1 before JEI creates its runtime, otherwise the number of retired items JEI still lists. */
    static int visibleRetiredItems() {
        if (runtime == null) {
            return -1;
        }
        // Matches each stack by its item, so any stack of a retired item counts, not only the
        // default stacks removed above.
        return (int) runtime.getIngredientManager().getAllItemStacks().stream()
                .filter(stack -> retired(stack.m_41720_()))
                .count();
    }
}
