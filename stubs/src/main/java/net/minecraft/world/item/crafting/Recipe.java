// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Recipe, as the mod uses it. Not the real class.
// matches/assemble take the erased Container, the form the mod's recipe declares them in.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    boolean m_5818_(Container container, Level level); // matches
    ItemStack m_5874_(Container container, RegistryAccess access); // assemble
    boolean m_8004_(int width, int height); // canCraftInDimensions
    ItemStack m_8043_(RegistryAccess access); // getResultItem
    ResourceLocation m_6423_(); // getId
    RecipeSerializer<?> m_7707_(); // getSerializer
    default boolean m_5598_() { return false; } // isSpecial
}
