// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.LevelResource, as the mod uses it. Not the real class.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; } // getId
}
