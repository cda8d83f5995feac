/*
 * Keeps an EndCrystal subclass circling a living owner for a limited lifetime, with one slot
 * healing that owner. initialize must run first: until ownerId is set, or on a non-server level, a
 * tick only advances the inherited counter f_31032_. Each server tick resolves the owner by UUID
 * and discards the crystal when the owner cannot be resolved or fails m_6084_, when the owner is a
 * player with ChakraModeEvents.demonActive, or when the age runs out. Otherwise it moves the
 * crystal to its orbit slot. The owner, slot index and age are saved to and read back from the
 * tag.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class MiniHealingCrystalEntity extends EndCrystal {
    /**
     * The age is compared before it is incremented. Ticks with age 0 to 159 pass, and the tick
     * that reads 160 discards the crystal.
     */
    private static final int LIFETIME = 160;
    private UUID ownerId;
    /**
     * Each index adds a quarter turn (PI/2) to the angle, so indices 0 to 3 spread evenly and
     * index 4 would overlap index 0.
     */
    private int orbitIndex;
    private int age;

    public MiniHealingCrystalEntity(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
        m_31056_(false);
        m_20331_(true);
    }

    public void initialize(LivingEntity owner, int index) {
        this.ownerId = owner.m_20148_();
        this.orbitIndex = index;
        updateOrbit(owner);
    }

    @Override
    public void m_8119_() {
        // Advanced before any early return, so it moves on every side and even for an
        // uninitialized crystal.
        this.f_31032_++;
        if (!(m_9236_() instanceof ServerLevel server) || ownerId == null) return;
        Entity entity = server.m_8791_(ownerId);
        if (!(entity instanceof LivingEntity owner) || !owner.m_6084_()
                || owner instanceof Player host && ChakraModeEvents.demonActive(host)
                || age++ >= LIFETIME) {
            m_146870_();
            return;
        }
        updateOrbit(owner);
        // Only the first crystal of the ring heals the owner.
        if (orbitIndex == 0 && age % 20 == 0 && owner.m_21223_() < owner.m_21233_()) {
            owner.m_5634_(2.0f);
        }
    }

    private void updateOrbit(LivingEntity owner) {
        // The angle grows by 0.09 per unit of owner.f_19797_, so a full circle takes about 70
        // units (2π / 0.09 ≈ 69.8). The height uses twice the angle, bobbing 0.22 above and below
        // the 1.15 offset twice per revolution.
        double angle = owner.f_19797_ * 0.09d + orbitIndex * Math.PI * 0.5d;
        double radius = 2.0d;
        m_6034_(owner.m_20185_() + Math.cos(angle) * radius, owner.m_20186_() + 1.15d + Math.sin(angle * 2.0d) * 0.22d, owner.m_20189_() + Math.sin(angle) * radius);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when set, which matches the has-key check on load. A crystal saved before
        // initialize reloads with a null owner and stays inert.
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128405_("OrbitIndex", orbitIndex);
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) ownerId = tag.m_128342_("Owner");
        orbitIndex = tag.m_128451_("OrbitIndex");
        age = tag.m_128451_("Age");
        // Reapplies the constructor's two settings, so a crystal restored from a tag matches a
        // newly built one.
        m_31056_(false);
        m_20331_(true);
    }
}
