// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.NbtIo, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class NbtIo {
}
