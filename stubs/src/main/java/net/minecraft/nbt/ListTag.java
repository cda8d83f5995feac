// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ListTag, as the mod uses it. Not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;
    public ListTag() {}
    public byte m_7060_() { return TAG_LIST; }
    public int m_7264_() { return type; }
    public ListTag m_6426_() { ListTag c = new ListTag(); for (Tag t : list) c.add(t.m_6426_()); return c; }
    public ListTag copy() { return m_6426_(); }
    public String m_7916_() { return list.toString(); }
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type); out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    /**
     * Removing the last element leaves the old element type in place, where the game resets it to
     * 0. Clearing the list does the same here.
     */
    @Override public Tag remove(int i) { return list.remove(i); }
    private void check(Tag t) {
        if (list.isEmpty()) type = t.m_7060_();
        else if (t.m_7060_() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
    }
    public CompoundTag m_128728_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public CompoundTag getCompound(int i) { return m_128728_(i); }
    public String m_128778_(int i) { return i >= 0 && i < list.size() ? list.get(i) instanceof StringTag s ? s.m_7916_() : list.get(i).toString() : ""; }
    /**
     * Any numeric element is read here. The game's getFloat and getDouble return 0 unless the
     * element is exactly a float or a double tag.
     */
    public float m_128775_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.m_7057_() : 0f; }
    public double m_128772_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.m_7061_() : 0d; }
}
