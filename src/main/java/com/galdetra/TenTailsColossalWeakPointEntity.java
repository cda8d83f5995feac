/*
 * A weak point living entity that a boss sets up once through configure. Configure stores the
 * boss's UUID, sets health to 5% of the boss's maximum and places the entity at the boss's
 * phase-four head position. On each server tick it looks up the owner again by UUID and removes
 * itself if any of these hold: it was restored from a save, it was never configured, the owner is
 * missing, dead or incapacitated, the owner is no longer in the Colossal Bomb action, or that
 * action has reached 80 ticks. Damage is never applied to this entity itself. It goes to the
 * owner's phase-four damageWeakPoint, and that call's result is returned.
 */
package com.galdetra;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Attackable weak point shown during the boss's Colossal Bomb. Its health is a
 * fraction of the boss's maximum health, and damage dealt to it is forwarded
 * to the owning boss.
 */
public final class TenTailsColossalWeakPointEntity
        extends LivingEntity implements OwnableEntity {

    /**
     * The owner UUID lives in synced entity data and starts empty in the data-definition override
     * below. getOwner, the alliance check and the owner accessor all resolve the boss from it.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(
                    TenTailsColossalWeakPointEntity.class,
                    EntityDataSerializers.f_135041_);

    /**
     * Set only by configure. A weak point that is never configured is removed on its first server
     * tick.
     */
    private boolean configured;
    /**
     * Set when state is read back from a tag, so a reloaded weak point never outlives its first
     * server tick.
     */
    private boolean restored;

    public TenTailsColossalWeakPointEntity(
            EntityType<? extends
                    TenTailsColossalWeakPointEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * The first attribute is the one configure rewrites from the boss, so its 100.0 here applies
     * only until configure runs.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    /**
     * Must be called with the owning boss, or the next server tick removes the entity. Example: a
     * boss with 2000 maximum health gives 2000 × 0.05 = 100 health for the weak point.
     */
    void configure(TenTailsFirstFormEntity boss) {
        f_19804_.m_135381_(OWNER, Optional.of(boss.m_20148_()));
        configured = true;
        double maximumHealth =
                boss.m_21233_()
                        * 0.05D;
        m_21051_(Attributes.f_22276_)
                .m_22100_(maximumHealth);
        m_21153_((float) maximumHealth);
        // Starts at the same head position that the server tick keeps it pinned to.
        m_146884_(boss.combat().phaseFour().headPosition());
    }

    @Override
    public UUID m_21805_() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    /**
     * Returns null on the client, when no owner UUID is set, or when the UUID resolves to nothing
     * or to something other than a first-form boss. Every caller must handle null.
     */
    public TenTailsFirstFormEntity getOwner() {
        return m_9236_() instanceof ServerLevel level
                && m_21805_() != null
                && level.m_8791_(m_21805_())
                instanceof TenTailsFirstFormEntity boss ? boss : null;
    }

    @Override
    public void m_8119_() {
        // Only the server runs the removal checks and the repositioning. The client just runs the
        // normal tick and the velocity reset.
        if (!m_9236_().f_46443_) {
            TenTailsFirstFormEntity boss = getOwner();
            // Any single condition here removes the weak point and skips the rest of the tick. For
            // example, once the boss's action tick count reaches 80 the bomb window has ended. A
            // weak point restored from a save is always dropped here.
            if (restored
                    || !configured
                    || boss == null
                    || !boss.m_6084_()
                    || boss.isIncapacitated()
                    || boss.getCombatAction()
                    != TenTailsCombat.Action.COLOSSAL_BOMB
                    || boss.getCombatActionTicks()
                    >= 80) {
                m_146870_();
                return;
            }
            /* Keep the weak point pinned to the boss's head position. */
            m_146884_(boss.combat().phaseFour().headPosition());
        }
        super.m_8119_();
        // Velocity is zeroed after the parent tick on both sides, so the entity does not drift
        // away from the pinned position.
        m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false on the client or when there is no owner, so nothing happens then.
        // Otherwise the owner's phase-four logic decides, and its boolean is passed back.
        TenTailsFirstFormEntity boss = getOwner();
        return !m_9236_().f_46443_
                && boss != null
                && boss.combat().phaseFour()
                        .damageWeakPoint(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        /* No normal death handling; the body is simply removed. */
        m_146870_();
    }

    /* Cannot be pushed by other entities. */
    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // Ignores pushes; the position follows the boss's head.
    }

    @Override
    protected AABB m_142242_() {
        // Shifts the bounding box down by half its height, so the box is centred vertically on the
        // entity's position instead of resting on it.
        return super.m_142242_().m_82386_(
                0.0D,
                -m_20206_() / 2.0F,
                0.0D);
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // An internal vulnerability body carries no equipment.
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Counts as allied: the owner itself, anything the owner treats as allied, and anything
        // the normal rules treat as allied. With no owner, only the normal rules apply.
        TenTailsFirstFormEntity boss = getOwner();
        return other == boss
                || boss != null && boss.m_7307_(other)
                || super.m_7307_(other);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // No extra fields are written. In particular, configured is not saved, and reading a tag
        // marks the entity restored anyway.
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        /*
         * A weak point loaded from a save is orphaned and is discarded on its
         * next server tick.
         */
        restored = true;
    }

    @Override
    public LivingEntity m_269323_() {
        // Exposes the resolved boss as the owner entity, or null when getOwner finds none.
        return getOwner();
    }
}
