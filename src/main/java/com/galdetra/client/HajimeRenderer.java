/*
 * Draws Hajime on a player model with a fixed skin, with f_104207_ set false on four model parts
 * and two extra layers: horns from a mesh file and a BossEyesLayer keyed by green_rinnegan_eyes.
 * The horn mesh is parsed once when the renderer is built, and each frame the horns take the
 * transform of one model part so they follow it.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.HajimeEntity;

import java.io.IOException;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class HajimeRenderer extends MobRenderer<HajimeEntity, PlayerModel<HajimeEntity>> {
    private static final ResourceLocation SKIN = new ResourceLocation("galdetra", "textures/entity/hajime.png");
    private static final ResourceLocation HORN_TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/hajime_horns.png");
    private static final ResourceLocation HORN_MESH = new ResourceLocation("galdetra",
            "meshes/entity/hajime_horns.mesh.json");

    public HajimeRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.5F);
        var firstOverlay = f_115290_.f_103374_;
        f_115290_.f_103375_.f_104207_ = false;
        firstOverlay.f_104207_ = false;
        var secondOverlay = f_115290_.f_103376_;
        f_115290_.f_103377_.f_104207_ = false;
        secondOverlay.f_104207_ = false;
        m_115326_(new Horns(this, context.m_174026_()));
        m_115326_(new BossEyesLayer<>(this, "green_rinnegan_eyes"));
    }

    @Override public ResourceLocation m_5478_(HajimeEntity hajime) { return SKIN; }

    private static final class Horns
            extends RenderLayer<HajimeEntity, PlayerModel<HajimeEntity>> {
        private final float[][][] quads;

        Horns(HajimeRenderer renderer, ResourceManager resources) {
            super(renderer);
            try (var reader = resources.m_215597_(HORN_MESH)) {
                // Unlike the tentacle mesh, this one has no reload listener; it is read through
                // the context's resource manager only when this layer is created.
                quads = KuramaChakraArmsRenderer.parse(reader);
            } catch (IOException error) {
                // Turning the read error into an unchecked exception makes building the whole
                // renderer fail instead of drawing Hajime without horns.
                throw new IllegalStateException("Could not read Hajime's horn model", error);
            }
        }

        @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                HajimeEntity hajime, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            if (hajime.m_20145_()) return;
            pose.m_85836_();
            // Applying m_104299_ of the f_102808_ part ties the horns to that part's pose, and the
            // m_85836_ and m_85849_ pair keeps the change from reaching later layers.
            m_117386_().f_102808_.m_104299_(pose);
            SusanooRigRenderer.renderMesh(pose, buffers.m_6299_(RenderType.m_110458_(HORN_TEXTURE)),
                    quads, 0xffffff, light);
            pose.m_85849_();
        }
    }
}
