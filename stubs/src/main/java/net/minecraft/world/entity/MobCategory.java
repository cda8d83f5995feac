// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.MobCategory, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false, false, 128), CREATURE("creature", 10, true, true, 128), AMBIENT("ambient", 15, true, false, 128),
    AXOLOTLS("axolotls", 5, true, false, 128), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false, 128),
    WATER_CREATURE("water_creature", 5, true, false, 128), WATER_AMBIENT("water_ambient", 20, true, false, 64), MISC("misc", -1, true, true, 128);
    private final String name;
    private final int max, despawnDistance;
    private final boolean friendly, persistent;
    MobCategory(String name, int max, boolean friendly, boolean persistent, int despawnDistance) { this.name = name; this.max = max; this.friendly = friendly; this.persistent = persistent; this.despawnDistance = despawnDistance; }
    public String m_21607_() { return name; }
    public int m_21608_() { return max; }
    public boolean m_21609_() { return friendly; }
    public boolean m_21610_() { return persistent; }
    public int m_21611_() { return despawnDistance; }
}
