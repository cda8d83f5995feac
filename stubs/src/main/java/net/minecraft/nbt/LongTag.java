// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.LongTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long value) { super((byte) TAG_LONG, value); }
    public static LongTag m_128882_(long value) { return new LongTag(value); }
}
