// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen extends net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen<net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(net.minecraft.world.entity.player.Player player) {
        super(new ItemPickerMenu(), player.m_150109_(), net.minecraft.network.chat.Component.m_237119_());
    }
    /**
     * Holds no slots; Minecraft's picker menu holds the creative item grid.
     */
    public static class ItemPickerMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    }
}
