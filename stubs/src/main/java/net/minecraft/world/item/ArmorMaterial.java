// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorMaterial, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public interface ArmorMaterial {
    int m_266425_(ArmorItem.Type type); // getDurabilityForType
    int m_7366_(ArmorItem.Type type); // getDefenseForType
    int m_6646_(); // getEnchantmentValue
    Ingredient m_6230_(); // getRepairIngredient
    String m_6082_(); // getName
    float m_6651_(); // getToughness
    float m_6649_(); // getKnockbackResistance
}
