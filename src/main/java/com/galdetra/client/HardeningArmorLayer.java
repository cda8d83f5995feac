/*
 * Draws a stone-textured humanoid shell over players whose armor attribute carries the hardening
 * modifier. Registration registers a mesh grown by 0.35 and adds one layer with its own baked
 * model to every player skin renderer. On each render the parent model's pose is applied to that
 * model before it is drawn.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.ChakraEvents;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renders Hardening as full-body stone armor that hugs the player model. */
public final class HardeningArmorLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Reuses the stone block texture instead of a dedicated armor texture.
     */
    private static final ResourceLocation STONE_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/stone.png");

    /**
     * Links the definition registered in registerLayerDefinition to the model baked in
     * addPlayerLayers.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            new ResourceLocation("galdetra", "hardening_armor"), "main");

    /**
     * One model per renderer, reposed on every call before drawing, so it is shared by all players
     * that renderer draws.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public HardeningArmorLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            HumanoidModel<AbstractClientPlayer> armorModel) {
        super(parent);
        this.armorModel = armorModel;
    }

    /**
     * CubeDeformation 0.35 grows each cube past the player's own so the shell sits outside the
     * skin; 16, 16 is the texture size.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(
                new CubeDeformation(0.35f), 0f);
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }

    /**
     * Draws nothing when m_20145_ is true or the hardening modifier is absent; the inherited hook
     * reaches this through m_6494_.
     */
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.m_20145_() || !isHardeningActive(player))
            return;

        // Copy the player's pose onto the armor model so the stone stays aligned.
        PlayerModel<AbstractClientPlayer> parent = m_117386_();
        parent.m_102872_(this.armorModel);
        this.armorModel.m_6973_(player, limbSwing, limbSwingAmount,
                ageInTicks, netHeadYaw, headPitch);

        // The overlay value comes from LivingEntityRenderer.m_115338_ with 0, and the color 1, 1,
        // 1, 1 leaves the stone untinted and opaque.
        VertexConsumer vertices = buffers.m_6299_(
                RenderType.m_110458_(STONE_TEXTURE));
        this.armorModel.m_7695_(pose, vertices, packedLight,
                LivingEntityRenderer.m_115338_(player, 0f),
                1f, 1f, 1f, 1f);
    }

    /**
     * Returns false when the attribute instance is null, otherwise checks whether a modifier with
     * ChakraEvents.HARDENING_ARMOR_MODIFIER_ID is present.
     */
    private static boolean isHardeningActive(AbstractClientPlayer player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        return armor != null
                && armor.m_22111_(ChakraEvents.HARDENING_ARMOR_MODIFIER_ID) != null;
    }

    /**
     * Forwards every argument unchanged to render.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight,
                        AbstractClientPlayer player, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        render(pose, buffers, packedLight, player, limbSwing, limbSwingAmount,
                partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    @Mod.EventBusSubscriber(modid = "galdetra",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void registerLayerDefinition(
                EntityRenderersEvent.RegisterLayerDefinitions event) {
            // Registers the definition supplier under MODEL_LAYER so addPlayerLayers can bake it.
            event.registerLayerDefinition(MODEL_LAYER,
                    HardeningArmorLayer::createBodyLayer);
        }

        @SubscribeEvent
        public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
            // Each skin renderer gets its own model and layer, and skins with no renderer are
            // skipped.
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer == null)
                    continue;
                HumanoidModel<AbstractClientPlayer> model = new HumanoidModel<>(
                        event.getEntityModels().m_171103_(MODEL_LAYER));
                renderer.m_115326_(new HardeningArmorLayer(renderer, model));
            }
        }
    }
}
