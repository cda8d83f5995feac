/*
 * Render layer that draws wings, or a Susanoo rig, on mobs. NpcWings is asked first for a Susanoo
 * style; a non-negative value draws the rig, eyes and Susanoo wings and stops there. Otherwise a
 * textured avian or insectoid wing model is chosen from the wing style string. One pair of
 * animators is shared by every entity this layer draws. The nested Cleanup handler clears
 * NpcWings' client data on a qualifying level unload and on logout.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.NpcWings;
import com.galdetra.wings.client.flight.AnimatorAvian;
import com.galdetra.wings.client.flight.AnimatorInsectoid;
import com.galdetra.wings.client.model.ModelWingsAvian;
import com.galdetra.wings.client.model.ModelWingsInsectoid;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class NpcWingsLayer extends RenderLayer<LivingEntity, EntityModel<LivingEntity>> {

  /**
   * Both wing models are baked once from their layer definitions when the layer is built.
   */
  private final ModelWingsAvian avian =
      new ModelWingsAvian(ModelWingsAvian.createBodyLayer().m_171564_());
  private final ModelWingsInsectoid insect =
      new ModelWingsInsectoid(ModelWingsInsectoid.createLayerDefinition().m_171564_());
  private final AnimatorAvian avianPose = new AnimatorAvian();
  private final AnimatorInsectoid insectPose = new AnimatorInsectoid();

  public NpcWingsLayer(RenderLayerParent<LivingEntity, EntityModel<LivingEntity>> parent) {
    super(parent);
    // Both animators start idle and are advanced 40 updates before any frame is drawn.
    avianPose.beginIdle();
    insectPose.beginIdle();
    for (int i = 0; i < 40; i++) {
      avianPose.update();
      insectPose.update();
    }
  }

  @Override
  public void m_6494_(
      PoseStack stack,
      MultiBufferSource buffers,
      int packet,
      LivingEntity entity,
      float move,
      float speed,
      float partial,
      float age,
      float yaw,
      float pitch) {
    // Only Mobs are drawn, and nothing is drawn while m_20145_ is true. The parent model must be
    // humanoid because the wings follow its f_102810_ part.
    if (!(entity instanceof Mob mob) || entity.m_20145_()) return;
    if (!(m_117386_() instanceof HumanoidModel<?> body)) return;
    int susanoo = NpcWings.susanooStyle(mob);
    // Negative values mean no Susanoo. The branch returns, so ordinary wings are never drawn on
    // top of a Susanoo.
    if (susanoo >= 0) {
      SusanooRigRenderer.renderNpc(stack, buffers, body, susanoo);
      PlayerTransformationSkinLayer.renderEyes(
          stack, buffers, body.f_102808_, m_117347_(entity), true, false);
      // The f_102810_ transform is applied between m_85836_ and m_85849_ so it does not leak into
      // later layers.
      stack.m_85836_();
      body.f_102810_.m_104299_(stack);
      PerfectSusanooWingsRenderer.renderNpc(stack, buffers, avianPose, susanoo, partial);
      stack.m_85849_();
      return;
    }
    var style = NpcWings.style(mob);
    // Styles outside NpcWings.STYLES draw nothing, which also limits the texture path below to
    // listed names.
    if (!NpcWings.STYLES.contains(style)) return;

    stack.m_85836_();
    body.f_102810_.m_104299_(stack);
    // For example, style "fairy" gives wings:textures/entity/fairy_wings.png.
    var texture = new ResourceLocation("wings", "textures/entity/" + style + "_wings.png");
    VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(texture));
    // Any style containing "butterfly", plus exactly "fairy" or "slime", uses the insectoid model;
    // every other listed style uses the avian one. The four 1f arguments draw the model untinted
    // and opaque.
    if (style.contains("butterfly") || style.equals("fairy") || style.equals("slime")) {
      insect.render(
          insectPose,
          partial,
          stack,
          vertices,
          packet,
          OverlayTexture.f_118083_,
          1f,
          1f,
          1f,
          1f);
    } else {
      avian.render(
          avianPose,
          partial,
          stack,
          vertices,
          packet,
          OverlayTexture.f_118083_,
          1f,
          1f,
          1f,
          1f);
    }
    stack.m_85849_();
  }

  @Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
  public static class Cleanup {
    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
      // Only clears when the unloading level reports m_5776_; logout always clears.
      if (e.getLevel().m_5776_()) NpcWings.clearClient();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
      NpcWings.clearClient();
    }
  }
}
