// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorMaterials, as the mod uses it. Not the real class (no repair ingredients are bound).
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    /**
     * Only leather and netherite exist here, with the game's numbers; the game defines more
     * materials.
     */
    LEATHER("leather", 5, new int[] {1, 2, 3, 1}, 15, 0.0F, 0.0F),
    NETHERITE("netherite", 37, new int[] {3, 6, 8, 3}, 15, 3.0F, 0.1F);

    private static final int[] BASE_DURABILITY = {13, 15, 16, 11}; // boots, leggings, chestplate, helmet
    private final String name;
    private final int durabilityMultiplier, enchantment;
    private final int[] defense; // boots, leggings, chestplate, helmet
    private final float toughness, knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantment, float toughness, float knockbackResistance) {
        this.name = name; this.durabilityMultiplier = durabilityMultiplier; this.defense = defense; this.enchantment = enchantment;
        this.toughness = toughness; this.knockbackResistance = knockbackResistance;
    }

    private static int index(ArmorItem.Type t) { return 3 - t.ordinal(); }
    @Override public int m_266425_(ArmorItem.Type t) { return BASE_DURABILITY[index(t)] * durabilityMultiplier; }
    @Override public int m_7366_(ArmorItem.Type t) { return defense[index(t)]; }
    @Override public int m_6646_() { return enchantment; }
    @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
    @Override public String m_6082_() { return name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
