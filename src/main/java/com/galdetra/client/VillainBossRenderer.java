/*
 * Renders a villain boss as a player-shaped mob whose model width, skin texture and extra render
 * layers are all chosen once, in the constructor, from the VillainBosses.Profile it was built
 * with. The texture is fixed per renderer and returned for every entity, so each profile needs its
 * own renderer instance. On each frame m_7392_ sets both arm poses from the held items and then
 * hands off to the MobRenderer pipeline, which draws the model and its layers.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.GaldeTra;
import com.galdetra.VillainBossEntity;
import com.galdetra.VillainBosses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class VillainBossRenderer extends MobRenderer<VillainBossEntity, PlayerModel<VillainBossEntity>> {

    private final ResourceLocation texture;

    public VillainBossRenderer(EntityRendererProvider.Context context, VillainBosses.Profile profile) {
        // profile.slim picks both the baked model layer and the PlayerModel slim flag, so the two
        // always agree; 0.5F is the MobRenderer shadow radius.
        super(context, new PlayerModel<>(context.m_174023_(profile.slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), profile.slim), 0.5F);
        // The listed profiles use a "sound_" prefixed skin, so a profile with id x maps to
        // textures/entity/sound_x.png; SAKON_UKON uses one fixed name, and every other profile
        // uses its id unchanged.
        String skin = switch (profile) {
            case JIROBO, KIDOMARU, TAYUYA, KABUTO_YAKUSHI, KIMIMARO, DOSU_KINUTA, KIN_TSUCHI, ZAKU_ABUMI -> "sound_" + profile.id;
            case SAKON_UKON -> "sound_sakon";
            default -> profile.id;
        };
        this.texture = new ResourceLocation("galdetra", "textures/entity/" + skin + ".png");
        if (profile == VillainBosses.Profile.DANZO_SHIMURA) this.m_115326_(new DanzoSharinganLayer(this));
        if (profile == VillainBosses.Profile.TONERI) {
            // The Toneri cloak layer draws nothing while m_20145_ is true or the boss lacks the
            // Tenseigan chakra mode effect; its cloak model is built once per layer, not once per
            // frame, and the eyes and orbs layers are added after it.
            this.m_115326_(new RenderLayer<>(this) {
                private final PlayerModel<VillainBossEntity> cloak = PlayerTransformationSkinLayer.newCloakModel(profile.slim);

                @Override
                public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, VillainBossEntity entity, float swing, float strength, float partial, float age, float yaw, float pitch) {
                    if (entity.m_20145_() || !entity.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get())) return;
                    PlayerTransformationSkinLayer.renderChakraCloak(pose, buffers, this.m_117386_(), this.cloak, BeastChakraSkins.tenseiganTexture(), 0xF000F0);
                }
            });
            this.m_115326_(new BossEyesLayer<>(this, "tenseigan_eyes"));
            this.m_115326_(new TruthSeekingOrbsLayer<>(this));
        }
        // The held-item layer is added after all profile-specific layers, so it comes last in the
        // layer order.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public void m_7392_(VillainBossEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Both arm poses are recomputed every frame before super renders, so a boss whose hand
        // becomes empty goes back to EMPTY instead of keeping the ITEM pose.
        this.f_115290_.f_102816_ = entity.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        this.f_115290_.f_102815_ = entity.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(VillainBossEntity entity) {
        return this.texture;
    }
}
