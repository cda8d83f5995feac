// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ShortTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private ShortTag(short value) { super((byte) TAG_SHORT, value); }
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }
}
