// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.memory.MemoryModuleType, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
}
