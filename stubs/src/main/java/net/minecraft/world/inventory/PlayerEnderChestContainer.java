// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.PlayerEnderChestContainer, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

public class PlayerEnderChestContainer extends net.minecraft.world.SimpleContainer {
}
