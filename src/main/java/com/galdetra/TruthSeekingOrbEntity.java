/*
 * Gravity-free projectile that deals 16 damage and applies a mob effect to what it hits, then
 * disappears. Player-fired orbs only hit living enemies the owner may harm and last 20 ticks. They
 * vanish early once the owner can no longer use the orb ability. Orbs from other shooters last 80
 * ticks and pass through the two Madara entity types. On the server, any hit removes the orb.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.threetag.palladium.power.SuperpowerUtil;

public final class TruthSeekingOrbEntity extends ThrowableItemProjectile {
    public TruthSeekingOrbEntity(EntityType<? extends TruthSeekingOrbEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42413_;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Without a player owner, e.g. fired by a mob, the orb skips both Madara entities and
        // otherwise hits normally.
        if (!(m_19749_() instanceof Player owner)) {
            return !(target instanceof MadaraLimboEntity)
                    && !(target instanceof TenTailsMadaraEntity)
                    && super.m_5603_(target);
        }

        // Player-owned orbs need a living target that the water release enemy check accepts.
        // Target players must also pass the owner's player-harm check.
        return target instanceof LivingEntity living
                && WaterReleaseJutsus.enemy(owner, living)
                && (!(living instanceof Player enemy) || owner.m_7099_(enemy))
                && super.m_5603_(target);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // The effect is applied only if the 16 damage was accepted, for 100 ticks (5 seconds) at
        // amplifier 0, credited to the owner.
        if (!m_9236_().f_46443_
                && result.m_82443_().m_6469_(m_269291_().m_269104_(this, m_19749_()), 16.0F)
                && result.m_82443_() instanceof LivingEntity target) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 100, 0), m_19749_());
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        // On the server, an orb whose owner is gone is removed before it moves.
        if (!this.m_9236_().f_46443_ && m_19749_() == null) {
            m_146870_();
            return;
        }

        boolean playerShot = m_19749_() instanceof Player;
        if (!m_9236_().f_46443_ && playerShot) {
            Player owner = (Player) m_19749_();
            // Every server tick re-checks that the owner is alive, present, not spectating, has
            // the orb ability active and still holds the superpower.
            if (!owner.m_6084_() || owner.m_213877_() || owner.m_5833_()
                    || !TruthSeekingOrbEvents.active(owner)
                    || !SuperpowerUtil.hasSuperpower(owner, SageModeNetwork.TRUTH_SEEKING_ORBS)) {
                m_146870_();
                return;
            }
        }

        super.m_8119_();
        // Tick count limits range: 20 ticks, 1 second, for player shots, and 80 ticks, 4 seconds,
        // otherwise.
        if (!m_9236_().f_46443_ && f_19797_ >= (playerShot ? 20 : 80)) {
            m_146870_();
        }
    }
}
