// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.parameters.LootContextParams, as the mod uses it. Not the real class.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
