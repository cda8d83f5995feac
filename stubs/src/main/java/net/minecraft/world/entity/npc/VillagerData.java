// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.VillagerData, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerProfession profession;
    private final int level;
    public VillagerData(VillagerProfession profession, int level) { this.profession = profession; this.level = Math.max(1, level); }
    public VillagerProfession m_35571_() { return profession; }
    public int m_35576_() { return level; }
    public VillagerData m_35565_(VillagerProfession p) { return new VillagerData(p, level); }
    public VillagerData m_35558_(int l) { return new VillagerData(profession, l); }
}
