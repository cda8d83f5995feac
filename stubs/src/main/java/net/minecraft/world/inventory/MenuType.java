// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.MenuType, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
