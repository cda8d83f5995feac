// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ListTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class ListTag implements net.minecraft.nbt.Tag {
}
