/*
 * Outlines six parts of a MadaraLimboEntity's player model with white line boxes, drawn only when
 * a local player exists and entity.m_20177_ on that player is false. The render method fetches the
 * lines buffer once, and edge draws each box in that part's own transform.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.MadaraLimboEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** Draws a line box around each visible part of the player model. */
final class LimboOutlineLayer extends RenderLayer<MadaraLimboEntity, PlayerModel<MadaraLimboEntity>> {
    LimboOutlineLayer(RenderLayerParent<MadaraLimboEntity, PlayerModel<MadaraLimboEntity>> parent) {
        super(parent);
    }

    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                  MadaraLimboEntity entity, float limbSwing, float limbSwingAmount,
                                  float partialTick, float age, float headYaw, float headPitch) {
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        if (viewer == null || entity.m_20177_(viewer)) return;
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        PlayerModel<MadaraLimboEntity> m = m_117386_();
        // Corners are in model pixels and divided by 16 in edge, so this first box spans -0.25 to
        // 0.25 on x and z and -0.5 to 0 on y.
        edge(pose, lines, m.f_102808_, -4, -8, -4, 4, 0, 4);
        edge(pose, lines, m.f_102810_, -4, 0, -2, 4, 12, 2);
        edge(pose, lines, m.f_102811_, -3, -2, -2, 1, 10, 2);
        edge(pose, lines, m.f_102812_, -1, -2, -2, 3, 10, 2);
        edge(pose, lines, m.f_102813_, -2, 0, -2, 2, 12, 2);
        edge(pose, lines, m.f_102814_, -2, 0, -2, 2, 12, 2);
    }

    private static void edge(PoseStack pose, VertexConsumer lines, ModelPart part,
                             double x0, double y0, double z0, double x1, double y1, double z1) {
        // Parts whose f_104207_ flag is false get no box.
        if (!part.f_104207_) return;
        // The push and pop bracket the part transform so each box starts from the layer's incoming
        // pose instead of the previous part's.
        pose.m_85836_();
        part.m_104299_(pose);
        LevelRenderer.m_109608_(pose, lines, x0 / 16D, y0 / 16D, z0 / 16D,
            x1 / 16D, y1 / 16D, z1 / 16D, 1F, 1F, 1F, 1F);
        pose.m_85849_();
    }
}
