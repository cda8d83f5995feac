/*
 * Draws the shadow clone as a player-shaped mob whose skin is one fixed block texture, the same
 * for every entity. The constructor sets f_104207_ to false on six overlay parts of the model. It
 * then adds an item-in-hand layer and a ShadowContour layer. ShadowContour draws wavy seam lines
 * as thin tubes over six model parts, all into one JutsuSurfaceRenderType.CHAKRA buffer. Each part
 * gets its own box offsets and a shifted age, so the waves on the limbs do not move in step.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ShadowCloneEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class KageSoseiRenderer extends MobRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
    /**
     * Returned by m_5478_ whatever the entity, so every clone shares this texture.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/block/black_concrete.png");

    public KageSoseiRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        var hat = ((PlayerModel<?>) this.f_115290_).f_102809_;
        var jacket = ((PlayerModel<?>) this.f_115290_).f_103378_;
        var leftSleeve = ((PlayerModel<?>) this.f_115290_).f_103374_;

        ((PlayerModel<?>) this.f_115290_).f_103375_.f_104207_ = false;
        leftSleeve.f_104207_ = false;
        jacket.f_104207_ = false;
        hat.f_104207_ = false;

        var leftPants = ((PlayerModel<?>) this.f_115290_).f_103376_;
        ((PlayerModel<?>) this.f_115290_).f_103377_.f_104207_ = false;
        leftPants.f_104207_ = false;

        // Layers are added in this order, so the held item is drawn before the contour.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new ShadowContour(this));
    }

    @Override
    public ResourceLocation m_5478_(ShadowCloneEntity soldier) {
        return TEXTURE;
    }

    private static final class ShadowContour
            extends RenderLayer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
        ShadowContour(KageSoseiRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                ShadowCloneEntity entity, float swing, float amount, float partial,
                float age, float yaw, float pitch) {
            // When m_20145_ is true, no contour is drawn at all.
            if (entity.m_20145_()) {
                return;
            }
            // One buffer is shared by all six limb calls.
            var out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
            var model = this.m_117386_();
            // Each call passes the x offset, width, y offset, height and depth of the part's box.
            // The four later calls add 3, 11, 5 and 15 to age, which puts their wave phases apart.
            limb(pose, out, model.f_102808_, -0.22, 0.44, -0.48, 0.42, 0.258, age);
            limb(pose, out, model.f_102810_, -0.23, 0.46, 0.02, 0.68, 0.135, age);
            limb(pose, out, model.f_102811_, -0.18, 0.20, 0.04, 0.64, 0.143, age + 3F);
            limb(pose, out, model.f_102812_, -0.06, 0.20, 0.04, 0.64, 0.143, age + 11F);
            limb(pose, out, model.f_102813_, -0.11, 0.20, 0.04, 0.65, 0.138, age + 5F);
            limb(pose, out, model.f_102814_, -0.11, 0.20, 0.04, 0.65, 0.138, age + 15F);
        }

        // Draws two wavy seam lines on the front and back of a visible model part.
        private static void limb(PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer out,
                net.minecraft.client.model.geom.ModelPart part, double x, double width, double y,
                double height, double depth, float age) {
            if (!part.f_104207_) {
                return;
            }
            // The m_85849_ at the end undoes this, so changes from part.m_104299_ do not carry
            // over to the next part.
            pose.m_85836_();
            part.m_104299_(pose);
            // side takes only -1 and 1, which places the lines at z = -depth (one face) and z =
            // +depth (the other).
            for (int side = -1; side <= 1; side += 2) {
                for (int seam = 0; seam < 2; seam++) {
                    net.minecraft.world.phys.Vec3 previous = null;
                    // Seven points, from t = 0 to 1, give six tube segments per seam, which makes
                    // 24 segments per visible part.
                    for (int i = 0; i <= 6; i++) {
                        double t = i / 6.0;
                        double phase = age * 0.025 + seam * 2.7;
                        // With the first call (x -0.22, width 0.44), seam 0 sits at x = -0.22 +
                        // 0.44*0.28 = -0.0968 and seam 1 at -0.22 + 0.44*0.70 = 0.088. Each then
                        // sways by up to ±0.014.
                        var at = new net.minecraft.world.phys.Vec3(
                                x + width * (0.28 + seam * 0.42)
                                        + Math.sin(t * 9.0 + phase) * 0.014,
                                y + t * height,
                                side * depth);
                        // The first point has nothing to join to, so it only becomes previous.
                        if (previous != null) {
                            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), previous, at,
                                    0.0027, seam == 0 ? 0x5A406F : 0x2B2037, 70);
                        }
                        previous = at;
                    }
                }
            }
            pose.m_85849_();
        }
    }
}
