// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.DimensionDataStorage, as the mod uses it. Not the real class:
// the level's saved data by name, read from and written to <folder>/<name>.dat when it has a folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage() { this(null); } // kept in memory only
    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { // get
        SavedData d = cache.get(name);
        if (d == null && dataFolder != null && file(name).exists()) {
            try { d = load.apply(NbtIo.m_128937_(file(name)).m_128469_("data")); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
            cache.put(name, d);
        }
        return (T) d;
    }
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        T d = m_164858_(load, name);
        if (d == null) { d = create.get(); m_164855_(name, d); }
        return d;
    }
    public void m_164855_(String name, SavedData data) { cache.put(name, data); } // set
    public void m_78151_() { if (dataFolder != null) cache.forEach((name, d) -> d.m_77757_(file(name))); } // save
}
