// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.DoubleTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double value) { super((byte) TAG_DOUBLE, value); }
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }
}
