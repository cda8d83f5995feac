// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.TamableAnimal, as the mod uses it. Not the real class.
// Keeps tame flag, owner UUID, ordered-to-sit and sitting pose.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
    private boolean tame, orderedToSit, inSittingPose;
    private UUID owner;
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean tame) { this.tame = tame; m_5849_(); }
    protected void m_5849_() {}
    /**
     * Here taming only sets the flag and the owner, whereas the game's version also fires the
     * tame-animal advancement trigger for a server player.
     */
    public void m_21828_(Player player) { m_7105_(true); m_21816_(player.m_20148_()); }
    @Override public UUID m_21805_() { return owner; }
    public void m_21816_(UUID id) { owner = id; }
    @Override public LivingEntity m_269323_() { return OwnableEntity.super.m_269323_(); }
    public LivingEntity getOwner() { return m_269323_(); }
    public boolean m_21830_(LivingEntity e) { return e == m_269323_(); }
    public boolean m_21827_() { return orderedToSit; }
    public void m_21839_(boolean v) { orderedToSit = v; }
    public boolean m_21825_() { return inSittingPose; }
    public void m_21837_(boolean v) { inSittingPose = v; }
    public boolean m_7757_(LivingEntity target, LivingEntity owner) { return true; }
    @Override public boolean m_7307_(Entity other) {
        if (m_21824_()) { LivingEntity o = m_269323_(); if (other == o) return true; if (o != null) return o.m_7307_(other); }
        return super.m_7307_(other);
    }
    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The tame flag is set directly here, so m_5849_ never runs, while the game calls setTame.
        // An owner name string is not converted, and a missing owner clears tame here, where the
        // game leaves it as it was.
        if (tag.m_128403_("Owner")) { owner = tag.m_128342_("Owner"); tame = true; } else { owner = null; tame = false; }
        orderedToSit = tag.m_128471_("Sitting"); inSittingPose = orderedToSit;
    }
}
