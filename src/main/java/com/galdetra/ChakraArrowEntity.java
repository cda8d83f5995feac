/*
 * Defines an arrow whose pickup is disallowed and whose m_7941_ returns an empty stack. While
 * f_36703_ is false, it sweeps for hits with ProjectileVisualBounds and Forge's impact event
 * before the normal tick when f_46443_ is false, and spawns two purple dust particles per tick
 * when f_46443_ is true.
 */
package com.galdetra;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.ForgeEventFactory;

import org.joml.Vector3f;

public class ChakraArrowEntity extends AbstractArrow {
    /**
     * RGB components in 0 to 1 with a particle scale of 1.0.
     */
    private static final DustParticleOptions PURPLE_CHAKRA =
            new DustParticleOptions(new Vector3f(0.62F, 0.12F, 1.0F), 1.0F);

    public ChakraArrowEntity(EntityType<? extends ChakraArrowEntity> type, Level level) {
        super(type, level);
        f_36705_ = Pickup.DISALLOWED;
        m_36781_(8.0 / 3.0);
    }

    @Override
    public void m_8119_() {
        // Server-side hit check against the projectile's visual bounds before the vanilla tick
        if (!m_9236_().f_46443_ && !f_36703_) {
            // A null or MISS result skips straight to the normal tick.
            HitResult hit = ProjectileVisualBounds.sweep(this, this::m_5603_);
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
                // STOP_AT_CURRENT moves to the hit location, handles the hit and calls m_146870_.
                // DEFAULT handles the hit but moves only for block hits. Other results do nothing
                // here.
                switch (ForgeEventFactory.onProjectileImpactResult(this, hit)) {
                    case STOP_AT_CURRENT_NO_DAMAGE -> m_146870_();
                    case STOP_AT_CURRENT -> { m_146884_(hit.m_82450_()); m_6532_(hit); m_146870_(); }
                    case DEFAULT -> { if (hit.m_6662_() == HitResult.Type.BLOCK) m_146884_(hit.m_82450_()); m_6532_(hit); }
                    default -> {}
                }
                // Once m_213877_ is true after handling, super.m_8119_ is skipped for this tick.
                if (m_213877_()) return;
            }
        }

        super.m_8119_();
        if (m_9236_().f_46443_ && !f_36703_) {
            for (int i = 0; i < 2; i++) {
                // Offsets of 0 and 0.25 of the velocity put one particle at the arrow and one a
                // quarter step back; a velocity x of 2.0 puts the second at x - 0.5.
                double t = i * 0.25;
                m_9236_().m_7106_(PURPLE_CHAKRA,
                        m_20185_() - m_20184_().f_82479_ * t,
                        m_20186_() - m_20184_().f_82480_ * t,
                        m_20189_() - m_20184_().f_82481_ * t,
                        0.0, 0.0, 0.0);
            }
        }
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
