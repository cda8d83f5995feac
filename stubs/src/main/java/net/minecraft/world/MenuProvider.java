// Stand-in for Minecraft 1.20.1: net.minecraft.world.MenuProvider, as the mod uses it. Not the real class.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component m_5446_(); // getDisplayName
    AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player); // createMenu
}
