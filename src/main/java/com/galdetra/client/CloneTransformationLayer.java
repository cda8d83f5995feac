/*
 * Draws the owner's transformation skin, wings, toad sage face and Susanoo rib cage onto a shadow
 * clone. Each frame, one standard-armed player model copies the clone model's part poses and
 * serves as the parent of a transformation skin layer, whose texture comes from
 * PlayerTransformationSkinLayer.textureFor. The wings, face and rib cage are then drawn against
 * the clone's own model parts.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ShadowCloneEntity;
import com.galdetra.GaldeTra;
import com.galdetra.wings.client.renderer.LayerWings;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.curios.api.CuriosApi;

public final class CloneTransformationLayer extends RenderLayer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
    /**
     * One non-slim player model is shared by every clone, and its parts are overwritten each
     * frame.
     */
    private final PlayerModel<AbstractClientPlayer> appearance;
    private final PlayerTransformationSkinLayer transformations;

    public CloneTransformationLayer(ShadowCloneRenderer renderer, EntityRendererProvider.Context context) {
        super(renderer);
        appearance = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent = new RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>() {
            @Override public PlayerModel<AbstractClientPlayer> m_7200_() { return CloneTransformationLayer.this.appearance; }
            @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return PlayerTransformationSkinLayer.textureFor(player); }
        };
        transformations = new PlayerTransformationSkinLayer(parent, appearance, false);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, ShadowCloneEntity clone, float limb,
                       float limbAmount, float partialTick, float age, float head, float pitch) {
        // Nothing is drawn for invisible clones or when the owner is not a client player.
        if (clone.m_20145_() || !(clone.m_269323_() instanceof AbstractClientPlayer owner)) return;
        PlayerModel<ShadowCloneEntity> source = m_117386_();
        // Parts are made visible and only their poses are copied; no other animation state is
        // transferred.
        appearance.m_8009_(true);
        appearance.f_102808_.m_104315_(source.f_102808_); appearance.f_102809_.m_104315_(source.f_102809_);
        appearance.f_102810_.m_104315_(source.f_102810_); appearance.f_103378_.m_104315_(source.f_103378_);
        appearance.f_102812_.m_104315_(source.f_102812_); appearance.f_102811_.m_104315_(source.f_102811_);
        appearance.f_102814_.m_104315_(source.f_102814_); appearance.f_102813_.m_104315_(source.f_102813_);
        appearance.f_103374_.m_104315_(source.f_103374_); appearance.f_103375_.m_104315_(source.f_103375_);
        appearance.f_103376_.m_104315_(source.f_103376_); appearance.f_103377_.m_104315_(source.f_103377_);
        transformations.render(pose, buffer, light, owner, limb, limbAmount, partialTick, age, head, pitch);
        // The callback places the wings at the clone's body part, so they follow the clone rather
        // than the owner.
        LayerWings.renderAppearance(pose, buffer, light, owner, partialTick,
                (entity, stack) -> source.f_102810_.m_104299_(stack));
        // The face is anchored to the clone's head part.
        ToadSageModeLayer.renderFace(pose, buffer, light, owner, source.f_102808_);
        // Uses the first rib cage curio in the owner's inventory, if there is one; its
        // SusanooStyle string is passed as the style, and the cage is drawn around the clone.
        CuriosApi.getCuriosInventory(owner).ifPresent(inventory -> inventory
                .findFirstCurio(GaldeTra.SUSANOO_RIB_CAGE.get()).ifPresent(curio ->
                        SusanooRibCageLayer.renderCage(pose, buffer, clone, curio.stack().m_41784_().m_128461_("SusanooStyle"))));
    }
}
