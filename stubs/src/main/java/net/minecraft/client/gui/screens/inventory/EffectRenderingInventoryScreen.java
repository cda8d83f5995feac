// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens.inventory;

public abstract class EffectRenderingInventoryScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) { super(menu, inventory, title); }
}
