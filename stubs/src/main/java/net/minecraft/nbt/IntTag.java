// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.IntTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int value) { super((byte) TAG_INT, value); }
    public static IntTag m_128679_(int value) { return new IntTag(value); }
}
