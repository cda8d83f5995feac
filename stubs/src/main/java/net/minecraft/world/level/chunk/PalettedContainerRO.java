// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.PalettedContainerRO, as the mod uses it. Not the real class.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T m_63087_(int x, int y, int z); // get
}
