/*
 * A thrown projectile shown with the shuriken item. Each tick it first registers with
 * NpcJutsuCasting, then runs the normal projectile update. On the server it deals 6 damage,
 * credited to its owner, to any entity it hits, removes itself on any impact, and expires after
 * 200 ticks.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SusanooShurikenEntity extends ThrowableItemProjectile {
    public SusanooShurikenEntity(EntityType<? extends SusanooShurikenEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item m_7881_() {
        return GaldeTra.SUSANOO_SHURIKEN.get();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (!this.m_9236_().f_46443_) {
            // The damage source is built from this projectile and its owner, so the hit is
            // credited to the thrower.
            hit.m_82443_().m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), 6.0F);
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // The base call dispatches to the entity-hit handler first, so the damage above lands
        // before the projectile is removed.
        super.m_6532_(hit);
        if (!this.m_9236_().f_46443_) {
            this.m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        NpcJutsuCasting.trackProjectile(this);
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= 200) {
            this.m_146870_();
        }
    }
}
