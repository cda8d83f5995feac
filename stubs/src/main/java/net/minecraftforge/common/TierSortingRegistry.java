// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.TierSortingRegistry, as the mod uses it. Not the real class.
package net.minecraftforge.common;

public class TierSortingRegistry {
}
