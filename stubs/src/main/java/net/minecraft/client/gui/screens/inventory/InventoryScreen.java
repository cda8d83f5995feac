// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.InventoryScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen<net.minecraft.world.inventory.InventoryMenu> {
    public InventoryScreen(net.minecraft.world.entity.player.Player player) {
        super(player.f_36095_, player.m_150109_(), net.minecraft.network.chat.Component.m_237115_("container.crafting"));
    }
}
