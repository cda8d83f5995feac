// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.Villager, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerProfession.f_35585_, 1);
    private int villagerXp;
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    public VillagerData m_7141_() { return data; }
    public void m_34375_(VillagerData d) { data = d; }
    public int m_7809_() { return villagerXp; }
    public void m_35546_(int xp) { villagerXp = xp; }
}
