/*
 * Adds a ring of dark orbs behind a player-model entity's body, and for players it can also add a
 * large shield sphere. Guards skip entities that fail the first check, TONERI bosses without the
 * tenseigan effect, and players with no orbs and no shield. Players take their orb count from
 * PlayerSageAppearances, while other entities always get 9. orbPosition spaces the orbs evenly on
 * a slowly turning circle.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.GaldeTra;
import com.galdetra.VillainBossEntity;
import com.galdetra.VillainBosses;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TruthSeekingOrbsLayer<T extends LivingEntity>
        extends RenderLayer<T, PlayerModel<T>> {

    public TruthSeekingOrbsLayer(RenderLayerParent<T, PlayerModel<T>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose,
                        MultiBufferSource buffers,
                        int light,
                        T entity,
                        float limbSwing,
                        float limbSwingAmount,
                        float partialTick,
                        float ageInTicks,
                        float netHeadYaw,
                        float headPitch) {
        if (entity.m_20145_() || !entity.m_6084_()) {
            return;
        }
        if (entity instanceof VillainBossEntity boss
                && boss.profile() == VillainBosses.Profile.TONERI
                && !boss.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get())) {
            return;
        }
        // Because && binds tighter than ||, a player is skipped either on the m_5833_ check or
        // when both the orb count is 0 and there is no shield. A player with a shield but no orbs
        // still gets drawn.
        if (entity instanceof Player patient
                && (patient.m_5833_() || PlayerSageAppearances.orbs(patient.m_20148_()) == 0
                && !PlayerSageAppearances.shield(patient.m_20148_()))) {
            return;
        }

        pose.m_85836_();
        // Everything below is placed relative to the model's body part.
        m_117386_().f_102810_.m_104299_(pose);
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());
        // The shield has radius 1.45 and alpha 150, so it is partly see-through, unlike the opaque
        // orbs.
        if (entity instanceof Player && PlayerSageAppearances.shield(entity.m_20148_())) {
            JutsuEffectRenderer.sphere(out, pose.m_85850_().m_252922_(),
                    new Vec3(0d, 0.30d, 0d), 1.45d, 0x08080B, 150);
        }
        // For a player with a shield and 0 orbs, the count is 0 and the loop draws nothing.
        int count = entity instanceof Player
                ? PlayerSageAppearances.orbs(entity.m_20148_()) : 9;
        for (int index = 0; index < count; index++) {
            Vec3 center = orbPosition(index, count, ageInTicks);
            JutsuEffectRenderer.sphere(out, pose.m_85850_().m_252922_(),
                    center, 0.16d, 0x08080B, 255);
        }
        pose.m_85849_();
    }

    public static Vec3 orbPosition(int index, int count, float age) {
        // 1 to 10 orbs use radius 0.85, 11 to 19 use 1.25, and 20 or more use 1.75.
        double radius = count > 19 ? 1.75d : count > 10 ? 1.25d : 0.85d;
        // Orbs are spaced evenly, and the ring turns 0.008 rad per tick. Math.max keeps a count of
        // 0 from dividing by zero. With count 4, index 1 and age 0, the angle is pi/2, which puts
        // the orb at x 0 and y 1.15.
        double angle = index * Math.PI * 2d / Math.max(1, count) + age * 0.008d;
        // Each orb gets a small vertical wobble of up to 0.025, phase-shifted by its index so they
        // don't bob together.
        double roll = Math.sin(age * 0.06d + index * 0.7d) * 0.025d;
        return new Vec3(Math.cos(angle) * radius, 0.30d + Math.sin(angle) * radius + roll,
                0.65d);
    }
}
