// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.StructureCheckResult, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure;

public enum StructureCheckResult { START_PRESENT, START_NOT_PRESENT, CHUNK_LOAD_NEEDED }
