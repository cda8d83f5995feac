/*
 * Draws dojutsu eyes onto the head of player-model entities and places each eye by the entity's
 * own skin texture. layout maps that skin path to eye rows and heights. render poses the head and
 * calls renderEye for each eye. drawEye then shifts and squashes a strip of the eye texture into
 * place through SharinganEyesLayer.faceRegion. An optional one-row compact texture, looked up once
 * at construction, replaces the two-row strip for one-row eyes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.SasukeEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public final class BossEyesLayer<T extends LivingEntity> extends RenderLayer<T, PlayerModel<T>> {
    private final ResourceLocation texture;
    private final ResourceLocation compactTexture;
    private final boolean foreheadEye;

    /**
     * Position of one eye on the skin and its height in pixel rows.
     */
    record Eye(int u, int v, int height) {
    }

    record Layout(Eye right, Eye left) {
    }

    /**
     * Skins are matched by path alone. The default is row 13 and height 2; uchiha_artificial alone
     * gets unequal eyes, the right at row 11 over two rows and the left at row 12 over one.
     */
    static Layout layout(ResourceLocation texture) {
        int sourceRow = switch (texture.m_135815_()) {
            case "textures/entity/itachi.png", "textures/entity/pain.png" -> 11;
            case "textures/entity/madara.png", "textures/entity/uchiha_shisui.png",
                    "textures/entity/uchiha_fugaku.png", "textures/entity/uchiha_sarada.png",
                    "textures/entity/uchiha_baru.png", "textures/entity/uchiha_rai.png",
                    "textures/entity/sasuke.png", "textures/entity/friendly_sasuke.png",
                    "textures/entity/toneri.png", "textures/entity/uchiha_naka.png",
                    "textures/entity/hajime.png" -> 12;
            default -> 13;
        };
        int sourceHeight = switch (texture.m_135815_()) {
            case "textures/entity/madara.png", "textures/entity/toneri.png",
                    "textures/entity/uchiha_rai.png", "textures/entity/uchiha_naka.png",
                    "textures/entity/uchiha_baru.png" -> 1;
            default -> 2;
        };
        return texture.m_135815_().equals("textures/entity/uchiha_artificial.png")
                ? new Layout(new Eye(9, 11, 2), new Eye(13, 12, 1))
                : new Layout(new Eye(9, sourceRow, sourceHeight), new Eye(13, sourceRow, sourceHeight));
    }

    public BossEyesLayer(RenderLayerParent<T, PlayerModel<T>> parent, String eyesTexture) {
        this(parent, eyesTexture, false);
    }

    public BossEyesLayer(RenderLayerParent<T, PlayerModel<T>> parent, String eyesTexture, boolean ownsForeheadEye) {
        super(parent);
        foreheadEye = ownsForeheadEye;
        texture = new ResourceLocation("galdetra", "textures/entity/" + eyesTexture + ".png");
        ResourceLocation compact = new ResourceLocation("galdetra", "textures/entity/compact/" + eyesTexture + ".png");
        // The compact texture is kept only if the resource manager finds it when the layer is
        // built; otherwise null turns compact drawing off.
        compactTexture = Minecraft.m_91087_().m_91098_().m_213713_(compact).isPresent() ? compact : null;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float swing, float speed, float partialTick, float age, float yaw, float pitch) {
        // Nothing is drawn when m_20145_ is true, during a SasukeEntity's Susanoo phase, or for
        // skins whose path contains susanoo_player.
        if (entity.m_20145_() || entity instanceof SasukeEntity s && s.isSusanooPhase()) return;
        ResourceLocation eyes = m_117347_(entity);
        if (eyes.m_135815_().contains("susanoo_player")) return;
        Layout layout = layout(eyes);
        pose.m_85836_();
        // The head part's transform is applied between the push and the pop, so the eye quads
        // follow the head without affecting what is drawn after this layer.
        m_117386_().f_102808_.m_104299_(pose);
        PoseStack.Pose headPose = pose.m_85850_();
        // 41 and 45 are the eye texture columns sampled for the right and left eye.
        renderEye(buffers, headPose, layout.right(), 41, light);
        renderEye(buffers, headPose, layout.left(), 45, light);
        if (foreheadEye) {
            VertexConsumer source = buffers.m_6299_(RenderType.m_110458_(texture));
            // The forehead eye is the fixed region from (43, 11) to (45, 13), drawn once with
            // world light and once more in the glow type at full brightness.
            SharinganEyesLayer.faceRegion(source, headPose.m_252922_(), headPose.m_252943_(), 43, 11, 45, 13, light);
        }
        if (foreheadEye) {
            VertexConsumer glow = buffers.m_6299_(DojutsuGlowRenderType.m_110488_(texture));
            SharinganEyesLayer.faceRegion(glow, headPose.m_252922_(), headPose.m_252943_(), 43, 11, 45, 13, 15728880);
        }
        pose.m_85849_();
    }

    private void renderEye(MultiBufferSource buffers, PoseStack.Pose headPose, Eye eye, int screenU, int light) {
        // Compact drawing needs both a one-row eye and a found compact texture; it then samples
        // one row at 12 instead of two rows from 13.
        boolean compact = eye.height() == 1 && compactTexture != null;
        ResourceLocation pixels = compact ? compactTexture : texture;
        float fullV = compact ? 12 : 13;
        float sourceHeight = compact ? 1 : 2;
        // Byakugan eyes take the world light and get no glow pass; other eyes are drawn full bright.
        boolean byakugan = texture.m_135815_().endsWith("/byakugan_eyes.png");
        VertexConsumer source = buffers.m_6299_(RenderType.m_110458_(pixels));
        drawEye(source, headPose, eye, screenU, fullV, sourceHeight, byakugan ? light : 15728880);
        if (byakugan) return;
        VertexConsumer glow = buffers.m_6299_(DojutsuGlowRenderType.m_110488_(pixels));
        drawEye(glow, headPose, eye, screenU, fullV, sourceHeight, 15728880);
    }

    /**
     * stripScale squashes the sampled rows to the eye's height, so a one-row eye read from the
     * two-row strip gives 0.5. The x offset is zero for both eyes, since u = 9 and 13 equal
     * columns 41 and 45 minus 32. For the y offset, a two-row eye at row 13 gives 0, one at row 12
     * gives -1/16, and a one-row eye at row 12 without compact gives (12 - 16 + 1.5)/16 = -2.5/16.
     */
    static void drawEye(VertexConsumer out, PoseStack.Pose pose, Eye eye,
            float screenU, float fullV, float sourceHeight, int light) {
        float stripScale = eye.height() / sourceHeight;
        Matrix4f shifted = new Matrix4f(pose.m_252922_()).translate(
                (eye.u() - (screenU - 32)) / 16F,
                (eye.v() - 16 - (fullV - 16) * stripScale) / 16F,
                0F).scale(1F, stripScale, 1F);
        SharinganEyesLayer.faceRegion(out, shifted, pose.m_252943_(), screenU, fullV,
            screenU + 2, fullV + sourceHeight, light);
    }
}
