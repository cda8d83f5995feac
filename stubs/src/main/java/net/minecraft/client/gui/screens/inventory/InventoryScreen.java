// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.InventoryScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen<net.minecraft.world.inventory.InventoryMenu> {
}
