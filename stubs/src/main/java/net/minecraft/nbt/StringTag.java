// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.StringTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class StringTag implements net.minecraft.nbt.Tag {
}
