// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ByteTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte value) { super((byte) TAG_BYTE, value); }
    public static ByteTag m_128266_(byte value) { return new ByteTag(value); }
}
