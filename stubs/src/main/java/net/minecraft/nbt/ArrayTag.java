// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ByteArrayTag/IntArrayTag/LongArrayTag (one class here), as the mod uses them. Not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ArrayTag implements Tag {
    final Object array;
    private final byte id;
    ArrayTag(byte id, Object array) { this.id = id; this.array = array; }
    public byte m_7060_() { return id; }
    public Tag m_6426_() {
        return new ArrayTag(id, array instanceof byte[] b ? b.clone() : array instanceof int[] i ? i.clone() : ((long[]) array).clone());
    }
    /**
     * Gives plain Java array text such as "[1, 2]", where the game prints SNBT with a type prefix
     * and suffixes.
     */
    public String m_7916_() { return array instanceof byte[] b ? Arrays.toString(b) : array instanceof int[] i ? Arrays.toString(i) : Arrays.toString((long[]) array); }
    public void m_6434_(DataOutput out) throws IOException {
        if (array instanceof byte[] b) { out.writeInt(b.length); out.write(b); }
        else if (array instanceof int[] a) { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
        else { long[] a = (long[]) array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
    }
    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array}); }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return m_7916_(); }
}
