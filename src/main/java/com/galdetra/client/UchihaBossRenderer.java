/*
 * Renders the Uchiha boss mob as a player-shaped model whose model, texture and scale change while
 * the entity reports Susanoo phase. The constructor picks slim or wide model layers from the
 * profile and adds a held-item layer and an eye layer. On each frame m_7392_ swaps the active
 * model and sets the arm poses before the parent renders, m_5478_ picks the texture, and m_7546_
 * enlarges the Susanoo form.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.UchihaBossEntity;
import com.galdetra.UchihaBosses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class UchihaBossRenderer extends MobRenderer<UchihaBossEntity, PlayerModel<UchihaBossEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/uchiha_mangekyo_boss.png");
    private static final ResourceLocation HIKARI_TEXTURE = new ResourceLocation("galdetra", "textures/entity/uchiha_hikari.png");
    private final PlayerModel<UchihaBossEntity> normalModel;
    private final PlayerModel<UchihaBossEntity> susanooModel;

    /**
     * HIKARI, SARADA and RIN use the slim layer with slim arms, and every other profile, ALE
     * included, uses the wide layer.
     */
    private static boolean slim(UchihaBosses.Profile profile) {
        return switch (profile) {
            case HIKARI, SARADA, RIN -> true;
            default -> false;
        };
    }

    public UchihaBossRenderer(EntityRendererProvider.Context context, UchihaBosses.Profile profile) {
        super(context, new PlayerModel<>(context.m_174023_(slim(profile) ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim(profile)), 0.5F);
        this.normalModel = this.f_115290_;
        // The Susanoo form always uses a wide model: slim profiles get a separate wide instance,
        // while wide profiles reuse normalModel, so for them the swap in m_7392_ leaves the model
        // unchanged.
        this.susanooModel = slim(profile) ? new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false) : normalModel;
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new BossEyesLayer<>(this, profile.family + "_sharingan_eyes"));
    }

    @Override
    public void m_7392_(UchihaBossEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The model must be chosen and posed before super.m_7392_ runs, because the parent draws
        // with whatever f_115290_ holds; each hand's pose is EMPTY when its stack from m_21205_ or
        // m_21206_ reports m_41619_, and ITEM otherwise.
        this.f_115290_ = entity.isSusanooPhase() ? susanooModel : normalModel;
        ((PlayerModel<?>) this.f_115290_).f_102816_ = entity.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        ((PlayerModel<?>) this.f_115290_).f_102815_ = entity.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(UchihaBossEntity entity) {
        // Outside Susanoo phase, HIKARI and ALE have fixed textures, and any other profile builds
        // its path from family; for example, family "x" gives textures/entity/uchiha_x.png.
        if (!entity.isSusanooPhase()) return entity.profile() == UchihaBosses.Profile.HIKARI ? HIKARI_TEXTURE : entity.profile() == UchihaBosses.Profile.ALE ? TEXTURE : new ResourceLocation("galdetra", "textures/entity/uchiha_" + entity.profile().family + ".png");
        var texture = new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player_eternal.png");
        // Style codes 1, 3, 4 and 5 select their own Susanoo texture, codes 17, 19, 25, 27 and 29
        // pass the eternal texture to a per-profile helper, and any other code keeps the eternal
        // texture.
        texture = switch (entity.profile().style()) {
            case 1 -> new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player_itachi.png");
            case 3 -> new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player_obito.png");
            case 4 -> new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player_shisui.png");
            case 5 -> new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player_artificial.png");
            case 17 -> IzunaSusanooTextures.gold(texture);
            case 19 -> PinkSusanooTextures.pink(texture);
            case 25 -> AleSusanooTextures.skin(texture);
            case 27 -> HikariSusanooTextures.skin(texture);
            case 29 -> SaradaSusanooTextures.skin(texture);
            default -> texture;
        };
        // Whichever branch chose it, every Susanoo texture passes through SusanooEyeTextures.skin
        // with the flag false before it is returned.
        return SusanooEyeTextures.skin(entity, texture, false);
    }

    @Override
    protected void m_7546_(UchihaBossEntity entity, PoseStack poseStack, float partialTick) {
        // Only the Susanoo phase is scaled, by the same factor 4.4444447 on all three axes, and
        // the normal form gets no scaling here.
        if (entity.isSusanooPhase()) poseStack.m_85841_(4.4444447F, 4.4444447F, 4.4444447F);
    }
}
