// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement extends StructurePoolElement {
}
