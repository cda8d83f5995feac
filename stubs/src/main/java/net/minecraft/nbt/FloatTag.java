// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.FloatTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float value) { super((byte) TAG_FLOAT, value); }
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }
}
