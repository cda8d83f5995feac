// Stand-in for JEI 15 (Forge 1.20.1): mezz.jei.api.constants.VanillaTypes, as the mod uses it. Not the real class.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    public static final IIngredientType<ItemStack> ITEM_STACK = () -> ItemStack.class;

    private VanillaTypes() {}
}
