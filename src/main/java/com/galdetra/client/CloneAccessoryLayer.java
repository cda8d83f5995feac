/*
 * Renders the owning player's Palladium accessories on a shadow clone. The clone's current pose is
 * copied onto a player model, and the accessory layer then runs for the owner with that model as
 * its parent, so the accessories follow the clone's body rather than the player's.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ShadowCloneEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.renderer.renderlayer.AccessoryRenderLayer;

public final class CloneAccessoryLayer extends RenderLayer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
    /**
     * appearance is switched between the standard and slim models on each render, and the parent
     * below reads it at render time.
     */
    private final ShadowCloneRenderer renderer; private final PlayerModel<AbstractClientPlayer> standard, slim; private PlayerModel<AbstractClientPlayer> appearance; private final AccessoryRenderLayer accessories;
    public CloneAccessoryLayer(ShadowCloneRenderer renderer, EntityRendererProvider.Context context) { super(renderer); this.renderer = renderer; standard = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false); slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true); appearance = standard; accessories = new AccessoryRenderLayer(new RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>() {
        @Override public PlayerModel<AbstractClientPlayer> m_7200_() { return appearance; }
        // Accessory textures are looked up against the owner's own skin location.
        @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }
    }); }
    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, ShadowCloneEntity clone, float limb, float limbAmount, float partialTick, float age, float yaw, float pitch) {
        // Skips invisible clones and clones whose owner is not a client player. The model has to
        // be chosen and posed before the accessory layer runs, because the layer reads it through
        // the parent. All parts are made visible, and then animation state such as attack
        // progress, crouching and arm poses, plus each head, body, limb and overlay part's pose,
        // is copied from the clone's model.
        if (clone.m_20145_() || !(clone.m_269323_() instanceof AbstractClientPlayer owner)) return; appearance = renderer.usesSlimModel() ? slim : standard; PlayerModel<ShadowCloneEntity> parent = m_117386_(); appearance.m_8009_(true); appearance.f_102608_ = parent.f_102608_; appearance.f_102609_ = parent.f_102609_; appearance.f_102610_ = parent.f_102610_; appearance.f_102817_ = parent.f_102817_; appearance.f_102818_ = parent.f_102818_; appearance.f_102815_ = parent.f_102815_; appearance.f_102816_ = parent.f_102816_; appearance.f_102808_.m_104315_(parent.f_102808_); appearance.f_102809_.m_104315_(parent.f_102809_); appearance.f_102810_.m_104315_(parent.f_102810_); appearance.f_103378_.m_104315_(parent.f_103378_); appearance.f_102812_.m_104315_(parent.f_102812_); appearance.f_102811_.m_104315_(parent.f_102811_); appearance.f_102814_.m_104315_(parent.f_102814_); appearance.f_102813_.m_104315_(parent.f_102813_); appearance.f_103374_.m_104315_(parent.f_103374_); appearance.f_103375_.m_104315_(parent.f_103375_); appearance.f_103376_.m_104315_(parent.f_103376_); appearance.f_103377_.m_104315_(parent.f_103377_); accessories.render(pose, buffer, light, owner, limb, limbAmount, partialTick, age, yaw, pitch);
    }
}
