/*
 * Crafting recipe that delegates both matching and the result to
 * NaturalEternalCrafting.craftAwakened: any grid for which that method returns a non-empty stack
 * matches, and that stack is the output. Its serializer sits in a deferred register that register
 * must attach to the mod event bus before SERIALIZER.get() can resolve. The two overrides that
 * take a Container cast it to CraftingContainer and forward to matches and assemble.
 */
package com.galdetra;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AwakenedEternalRecipe extends CustomRecipe {

    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
        DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "galdetra");

    private static final RegistryObject<SimpleCraftingRecipeSerializer<AwakenedEternalRecipe>> SERIALIZER =
        SERIALIZERS.register("awakened_eternal_mangekyo",
            () -> new SimpleCraftingRecipeSerializer<>(AwakenedEternalRecipe::new));

    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    public AwakenedEternalRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer container, Level level) {
        // Computes the full result just to test it, so craftAwakened runs again in assemble.
        return !NaturalEternalCrafting.craftAwakened(container).m_41619_();
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess access) {
        return NaturalEternalCrafting.craftAwakened(container);
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // A 1 by 1 grid has one slot and is refused, while 2 by 1 or larger is accepted.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER.get();
    }

    /**
     * The cast throws ClassCastException if the container is not a CraftingContainer; the same
     * holds below.
     */
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
