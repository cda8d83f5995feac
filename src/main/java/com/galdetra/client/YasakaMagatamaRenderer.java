/*
 * Renders one magatama mesh for an effect: it turns the pose to face the from-to direction, spins
 * it with time, draws it through RaiWeaponMeshes with full alpha, and restores the pose.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/** Draws a spinning magatama mesh pointed along the effect's direction. */
final class YasakaMagatamaRenderer {
  private YasakaMagatamaRenderer() {}

  static void render(PoseStack pose, MultiBufferSource buffers, JutsuVisuals.Effect effect,
                     float time) {
    Vec3 direction = effect.to().m_82546_(effect.from());
    pose.m_85836_();
    if (direction.m_82556_() > 1.0E-7D) {
      pose.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(direction.f_82479_, direction.f_82481_)));
      pose.m_252781_(Axis.f_252529_.m_252961_((float)-Math.atan2(direction.f_82480_, direction.m_165924_())));
    }
    pose.m_252781_(Axis.f_252436_.m_252977_(time * 36.0F));
    // Because & binds before |, the color is 0xff000000 | (color & 0xffffff): for example,
    // 0x80123456 becomes 0xff123456, so only the alpha byte is replaced.
    RaiWeaponMeshes.render(20, pose,
        SusanooWeaponGlow.directTextures(buffers), 0xff000000 | effect.color() & 0xffffff,
        effect.size(), 0xf000f0, OverlayTexture.f_118083_, true);
    pose.m_85849_();
  }
}
