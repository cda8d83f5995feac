/*
 * A thrown shuriken that deals DAMAGE to an entity it hits and, on any impact, calls m_19983_ with
 * one shuriken stack and then m_146870_. Hit checks skip living targets that
 * WaterReleaseJutsus.enemy does not count as enemies of a living owner.
 */
package com.galdetra;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class ShurikenEntity extends ThrowableItemProjectile {
    public static final float SPEED = 1.8F;
    public static final float DAMAGE = 6.0F;

    public ShurikenEntity(EntityType<? extends ShurikenEntity> type, Level level) {
        super(type, level);
        // Sets the carried stack so the projectile shows as the shuriken item.
        m_37446_(new ItemStack(GaldeTra.SHURIKEN.get()));
    }

    @Override
    protected Item m_7881_() {
        return GaldeTra.SHURIKEN.get();
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Non-living targets and shots without a living owner only face the parent check; only a
        // living target with a living owner is also filtered by enemy.
        return super.m_5603_(entity) && (!(entity instanceof LivingEntity target)
                || !(m_19749_() instanceof LivingEntity owner)
                || WaterReleaseJutsus.enemy(owner, target));
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (!m_9236_().f_46443_) {
            // The damage source names both the projectile and its owner; damage is applied only
            // when f_46443_ is false.
            result.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()), DAMAGE);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_) {
            // Al impactar vuelve como una sola unidad.
            m_19983_(new ItemStack(GaldeTra.SHURIKEN.get()));
            m_146870_();
        }
    }
}
