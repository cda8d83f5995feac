// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.saveddata.SavedData, as the mod uses it. Not the real class.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag); // save
    public void m_77762_() { dirty = true; } // setDirty
    public void m_77760_(boolean d) { dirty = d; } // setDirty
    public boolean m_77764_() { return dirty; } // isDirty
    // writes {data: save(...)} compressed to the file when dirty
    public void m_77757_(File file) { // save
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try { NbtIo.m_128944_(root, file); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        dirty = false;
    }
}
