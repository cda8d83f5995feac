// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.ClickType, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
