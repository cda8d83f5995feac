// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.ContainerScreen, the screen of a chest menu
// (the game's menu screens give it to the generic 9x3 and 9x6 menus). Not the real class: it draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
}
