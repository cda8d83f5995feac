// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorMaterials, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public enum ArmorMaterials implements net.minecraft.world.item.ArmorMaterial {
    ;
}
