// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.AbstractVillager, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob implements net.minecraft.world.entity.npc.InventoryCarrier {
}
