// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.InventoryCarrier, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

public interface InventoryCarrier { net.minecraft.world.SimpleContainer m_35311_(); }
