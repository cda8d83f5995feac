/*
 * A shadow clone that lasts for a fixed time and fights with a Kokujin weapon. Its expiry game
 * time is set when it is constructed, saved and restored with its data, and checked on each server
 * tick. configure must run after creation. It sets the owner, stats and name, and tags the weapon
 * with this clone's UUID so ownsWeapon can tell this clone's own stacks apart. No equipment drops,
 * because drop chances are zeroed and death loot is left empty.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** One timed shadow clone armed with a Kokujin weapon. */
public final class KageSoseiEntity extends ShadowCloneEntity {
    private long expiresAt;

    public KageSoseiEntity(EntityType<? extends KageSoseiEntity> type, Level level) {
        // Lifetime counts from construction; a reload replaces it with the saved expiry time.
        super(type, level); expiresAt = level.m_46467_() + KageSosei.LIFETIME;
    }

    public void configure(Player owner, Kokujin.Form form) {
        setCloneOwner(owner);
        m_21051_(Attributes.f_22276_).m_22100_(20);
        m_21051_(Attributes.f_22281_).m_22100_(4);
        m_21153_(20);
        m_6593_(Component.m_237115_("entity.galdetra.kage_sosei"));
        ItemStack staff = new ItemStack(Kokujin.item(form));
        // Ties the stack to this clone's UUID for ownsWeapon.
        staff.m_41784_().m_128362_("KageSoseiBearer", m_20148_());
        staff.m_41784_().m_128356_("KokujinFormed", m_9236_().m_46467_());
        staff.m_41784_().m_128379_("Unbreakable", true);
        m_8061_(EquipmentSlot.MAINHAND, staff);
        // Dual forms get a copy in the off hand; the copy carries the same bearer tag.
        if (form.dual()) m_8061_(EquipmentSlot.OFFHAND, staff.m_41777_());
        // Zero drop chance for every slot keeps the weapons from dropping.
        for (EquipmentSlot slot : EquipmentSlot.values()) m_21409_(slot, 0);
    }

    /** Whether the stack is one of the weapons this exact clone holds and was given. */
    public boolean ownsWeapon(ItemStack stack) {
        // The stack must be the very object held in the main or off hand, not just an equal one,
        // and its bearer tag must match this clone's UUID.
        return (stack == m_21205_() || stack == m_21206_()) && stack.m_41782_()
                && stack.m_41783_().m_128403_("KageSoseiBearer")
                && m_20148_().equals(stack.m_41783_().m_128342_("KageSoseiBearer"));
    }
    /**
     * Left empty, so the owner's form is never synced onto this clone.
     */
    @Override void syncOwnerForm(LivingEntity owner) {}

    @Override public void m_8119_() {
        // Stops once removed so an expired clone is not handled twice.
        super.m_8119_(); if (m_213877_()) return;
        if (m_9236_().f_46443_) {
            // Adding the entity id staggers the one-in-eight-ticks smoke between clones.
            if ((f_19797_ + m_19879_()) % 8 == 0)
                m_9236_().m_7106_(ParticleTypes.f_123762_, m_20208_(0.5), m_20187_(), m_20262_(0.5), 0, 0.02, 0);
        } else if (m_9236_().m_46467_() >= expiresAt) dismiss();
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128356_("ShadowArmyExpiresAt", expiresAt);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); expiresAt = tag.m_128454_("ShadowArmyExpiresAt");
        // Drop chances are set to zero again after loading, whatever values the saved data held.
        for (EquipmentSlot slot : EquipmentSlot.values()) m_21409_(slot, 0);
    }

    /**
     * No extra loot is dropped when the clone dies.
     */
    @Override protected void m_7472_(DamageSource source, int looting, boolean byPlayer) {}
}
