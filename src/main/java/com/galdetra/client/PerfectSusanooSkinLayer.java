/*
 * Draws a Susanoo or chakra-mode look over players on the client. A render layer added to each
 * player renderer paints one of seventeen textures over the player, and a second handler replaces
 * the first-person arm with the same texture. isActive decides whether the look shows, from an
 * effect or a Curios body item. style decides which texture is used, from the effect's level or a
 * stack tag, clamped into the table. Registration fills the static model that the arm handler
 * reads, and the arm handler does nothing until then; the layer's slim pass also poses that same
 * model each frame.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.GaldeTra;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * One instance is made per player renderer, and each keeps its own wide model for the slim-arm
 * pass.
 */
public final class PerfectSusanooSkinLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Perfect Susanoo base=0, Itachi=1, Madara=2, Obito=3, Shisui=4,
     * artificial MS=5, Kurama chakra mode=6, Kurama transformation=7,
     * Jean chakra mode=8, Eternal=9; full Susanoo base, Itachi, Madara,
     * Obito, Shisui, artificial and Eternal follow as 10-16.
     */
    private static final ResourceLocation[] TEXTURES = {
            texture("perfect_susanoo_player.png"),
            texture("perfect_susanoo_player_itachi.png"),
            texture("perfect_susanoo_player_madara.png"),
            texture("perfect_susanoo_player_obito.png"),
            texture("perfect_susanoo_player_shisui.png"),
            texture("perfect_susanoo_player_artificial.png"),
            texture("kurama_chakra_mode_player.png"),
            texture("kurama_transformation_player.png"),
            texture("jean_chakra_mode_player.png"),
            texture("perfect_susanoo_player_eternal.png"),
            texture("full_susanoo_player.png"),
            texture("full_susanoo_player_itachi.png"),
            texture("full_susanoo_player_madara.png"),
            texture("full_susanoo_player_obito.png"),
            texture("full_susanoo_player_shisui.png"),
            texture("full_susanoo_player_artificial.png"),
            texture("full_susanoo_player_eternal.png")
    };

    /** Wide player model used to draw the first-person arms. */
    private static PlayerModel<AbstractClientPlayer> firstPersonModel;
    /**
     * This model is not added to the renderer; it is re-posed from the parent model every frame
     * and only draws arms for slim players. For the last registered skin it is also the object
     * held in firstPersonModel.
     */
    private final PlayerModel<AbstractClientPlayer> wideModel;

    private PerfectSusanooSkinLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            PlayerModel<AbstractClientPlayer> wideModel) {
        super(parent);
        this.wideModel = wideModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // The whole layer is skipped unless isActive finds the effect or a matching body item, and
        // it is also skipped when m_20145_ is true for the player.
        if (!isActive(player) || player.m_20145_()) {
            return;
        }
        // Styles 6 to 8 are the three chakra modes in the table. They get an extra translucent
        // pass of the same texture at alpha 0.72 with full-bright packed light 0xF000F0, so the
        // aura glows whatever the light is where the player stands.
        if (style(player) >= 6 && style(player) <= 8) {
            int auraLight = 0xF000F0;
            VertexConsumer aura = buffer.m_6299_(RenderType.m_110488_(textureFor(player)));
            m_117386_().m_7695_(poseStack,
                    aura, auraLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 0.72F);
        }

        // The eyes go first and the overlay pass second. The overlay pass changes and then
        // restores the parent model's part visibility, so it must finish before the slim pass
        // copies from that model.
        renderBrightEyes(poseStack, buffer, player);
        renderDisabledSkinOverlays(poseStack, buffer, player, packedLight);

        // Any model name other than "slim", including null, stops here, since equals is called on
        // the constant.
        if (!"slim".equals(player.m_108564_())) {
            return;
        }

        // Slim players: copy the parent model's pose onto the wide model and
        // draw it with the custom texture.
        m_117386_().m_102872_(this.wideModel);
        // Only the two arms and two sleeves are switched on, so this pass lays the texture over
        // wide-width arms and leaves the rest to the parent model.
        this.wideModel.m_8009_(false);
        this.wideModel.f_102811_.f_104207_ = true;
        this.wideModel.f_102812_.f_104207_ = true;
        this.wideModel.f_103375_.f_104207_ = true;
        this.wideModel.f_103374_.f_104207_ = true;
        // Animation runs again with this frame's limb, age and head values, so the arms match the
        // body's swing.
        this.wideModel.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        VertexConsumer vertices =
                buffer.m_6299_(RenderType.m_110473_(textureFor(player)));
        // This pass uses the frame's light and the overlay value from m_115338_ with 0, with no
        // colour tint.
        this.wideModel.m_7695_(poseStack, vertices, packedLight,
                LivingEntityRenderer.m_115338_(player, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Draws the custom texture on the outer skin layers the player has turned
     * off, then restores the model's visibility.
     */
    private void renderDisabledSkinOverlays(PoseStack poseStack, MultiBufferSource buffer,
            AbstractClientPlayer player, int packedLight) {
        PlayerModel<AbstractClientPlayer> model =
                m_117386_();
        // The six outer-part flags are saved before any change, so they can be written back
        // exactly as the renderer left them.
        boolean hat = model.f_102809_.f_104207_;
        boolean jacket = model.f_103378_.f_104207_;
        boolean leftSleeve = model.f_103374_.f_104207_;
        boolean rightSleeve = model.f_103375_.f_104207_;
        boolean leftPants = model.f_103376_.f_104207_;
        boolean rightPants = model.f_103377_.f_104207_;

        model.m_8009_(false);
        // Each outer part is made visible only where m_36170_ returns false for that part. The
        // texture therefore fills in only those layers, and every other part stays as
        // m_8009_(false) left it.
        model.f_102809_.f_104207_ = !player.m_36170_(PlayerModelPart.HAT);
        model.f_103378_.f_104207_ = !player.m_36170_(PlayerModelPart.JACKET);
        model.f_103374_.f_104207_ = !player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        model.f_103375_.f_104207_ = !player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        model.f_103376_.f_104207_ = !player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        model.f_103377_.f_104207_ = !player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        VertexConsumer vertices =
                buffer.m_6299_(RenderType.m_110473_(textureFor(player)));
        model.m_7695_(poseStack, vertices, packedLight,
                LivingEntityRenderer.m_115338_(player, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);

        // Writing the saved flags after m_8009_(true) returns the six outer parts to their earlier
        // state; the inner parts end the call with whatever m_8009_(true) gives them.
        model.m_8009_(true);
        model.f_102809_.f_104207_ = hat;
        model.f_103378_.f_104207_ = jacket;
        model.f_103374_.f_104207_ = leftSleeve;
        model.f_103375_.f_104207_ = rightSleeve;
        model.f_103376_.f_104207_ = leftPants;
        model.f_103377_.f_104207_ = rightPants;
    }

    /**
     * Draws the two eye areas on the front of the head at full brightness.
     */
    private void renderBrightEyes(PoseStack poseStack, MultiBufferSource buffer,
            AbstractClientPlayer player) {
        poseStack.m_85836_();
        m_117386_().f_102808_.m_104299_(poseStack);
        PoseStack.Pose head = poseStack.m_85850_();
        VertexConsumer plane =
                buffer.m_6299_(RenderType.m_110488_(textureFor(player)));
        // Each eye is two model pixels wide. x runs from -6/32 to -2/32, which is -3/16 to -1/16
        // of a block at 1/16 per pixel. u runs from 36/256 to 44/256, which is 9/64 to 11/64, two
        // pixels of a 64-pixel-wide texture.
        eyeQuad(plane, head.m_252922_(), head.m_252943_(),
                -6.0F / 32.0F, -2.0F / 32.0F, 36.0F / 256.0F, 44.0F / 256.0F);
        // The second eye mirrors the first, with x from 1/16 to 3/16 and u from 13/64 to 15/64.
        eyeQuad(plane, head.m_252922_(), head.m_252943_(),
                2.0F / 32.0F, 6.0F / 32.0F, 52.0F / 256.0F, 60.0F / 256.0F);
        poseStack.m_85849_();
    }

    private static void eyeQuad(VertexConsumer out, Matrix4f matrix, Matrix3f normal,
            float left, float right, float u0, float u1) {
        // Each eye is one pixel tall: y runs from -8/32 to -6/32, which is -4/16 to -3/16, matched
        // by v from 48/256 to 52/256, row 12 of 64.
        float top = -8.0F / 32.0F;
        float bottom = -6.0F / 32.0F;
        // Slightly in front of the head's front face to avoid z-fighting.
        float front = -0.25125F;
        // The vertices go left-bottom, right-bottom, right-top, left-top, so the bottom edge takes
        // v 52/256 and the top edge takes v 48/256.
        eyeVertex(out, matrix, normal, left, bottom, front, u0, 52.0F / 256.0F);
        eyeVertex(out, matrix, normal, right, bottom, front, u1, 52.0F / 256.0F);
        eyeVertex(out, matrix, normal, right, top, front, u1, 48.0F / 256.0F);
        eyeVertex(out, matrix, normal, left, top, front, u0, 48.0F / 256.0F);
    }

    private static void eyeVertex(VertexConsumer out, Matrix4f matrix, Matrix3f normal,
            float x, float y, float z, float u, float v) {
        // White at full alpha leaves the texture colours unchanged, 0xF000F0 is full-bright packed
        // light, and the normal points along -z out of the face.
        out.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(normal, 0.0F, 0.0F, -1.0F)
                .m_5752_();
    }

    /**
     * The effect is checked first. Otherwise slot 0 of the Curios "body" handler must pass
     * m_150930_ for either the perfect or the full Susanoo armor. With no Curios inventory or no
     * "body" handler, both Optionals fall back to false.
     */
    public static boolean isActive(Player player) {
        if (player.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get())) {
            return true;
        }
        return CuriosApi.getCuriosInventory(player)
                .map(curios -> curios.getStacksHandler("body")
                        .map(body -> body.getStacks().getStackInSlot(0)
                                .m_150930_(GaldeTra.PERFECT_SUSANOO_ARMOR.get())
                                || body.getStacks().getStackInSlot(0)
                                .m_150930_(GaldeTra.FULL_SUSANOO_ARMOR.get()))
                        .orElse(false))
                .orElse(false);
    }

    /**
     * Picks the texture index. It uses m_19564_ of the effect when m_21124_ returns one. Otherwise
     * it uses the "SusanooStyle" int on the body stack's tag, or 0 with no Curios inventory or
     * body handler. Both paths clamp into 0 to 16, so 20 gives index 16 and -3 gives index 0. The
     * effect wins even while armor is worn.
     */
    public static int style(Player player) {
        MobEffectInstance effect =
                player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        if (effect != null) {
            return Math.max(0, Math.min(TEXTURES.length - 1, effect.m_19564_()));
        }
        int tagged = CuriosApi.getCuriosInventory(player)
                .map(curios -> curios.getStacksHandler("body")
                        .map(body -> body.getStacks().getStackInSlot(0)
                                .m_41784_().m_128451_("SusanooStyle"))
                        .orElse(0))
                .orElse(0);
        return Math.max(0, Math.min(TEXTURES.length - 1, tagged));
    }

    public static ResourceLocation textureFor(Player player) {
        // The index is always in range because style clamps it.
        return TEXTURES[style(player)];
    }

    private static ResourceLocation texture(String name) {
        // For example, "full_susanoo_player.png" gives
        // galdetra:textures/entity/full_susanoo_player.png.
        return new ResourceLocation("galdetra", "textures/entity/" + name);
    }

    @Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void addPerfectSusanooSkinLayers(EntityRenderersEvent.AddLayers event) {
            // Each skin name gets its own layer and its own new model. The static firstPersonModel
            // is overwritten on every pass, so it ends as the model of the last skin in the loop,
            // which is also that renderer's slim-pass model.
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                // A skin name with no renderer is skipped and gets no layer.
                if (renderer != null) {
                    PlayerModel<AbstractClientPlayer> wide =
                            new PlayerModel<>(
                                    event.getEntityModels().m_171103_(ModelLayers.f_171162_),
                                    false);
                    firstPersonModel = wide;
                    renderer.m_115326_(new PerfectSusanooSkinLayer(renderer, wide));
                }
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class FirstPersonArm {
        private FirstPersonArm() {
        }

        @SubscribeEvent
        public static void renderArm(RenderArmEvent event) {
            AbstractClientPlayer player = event.getPlayer();
            PlayerModel<AbstractClientPlayer> model = firstPersonModel;
            // Until registration has set the model, or while the look isn't active, the event is
            // left alone and the normal arm is drawn.
            if (model == null || !isActive(player)) {
                return;
            }
            // Cancelling stops the normal arm from being drawn, so only the Susanoo arm shows.
            event.setCanceled(true);

            // Render only the arm and sleeve with the Susanoo texture, using the
            // pose stack the event has already set up.
            model.f_102608_ = 0.0F;
            model.f_102817_ = false;
            model.f_102818_ = 0.0F;
            model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            // RIGHT picks f_102811_ and f_103375_; any other arm picks the left pair.
            boolean right = event.getArm() == HumanoidArm.RIGHT;
            ModelPart arm = right ? model.f_102811_ : model.f_102812_;
            ModelPart sleeve = right ? model.f_103375_ : model.f_103374_;
            // f_104203_ is zeroed after the setup call, so any value that setup wrote there
            // doesn't reach the drawn parts.
            arm.f_104203_ = 0.0F;
            sleeve.f_104203_ = 0.0F;
            VertexConsumer vertices =
                    event.getMultiBufferSource().m_6299_(RenderType.m_110473_(textureFor(player)));
            // The arm and sleeve share one vertex consumer, the event's pose stack and the event's
            // light, with no overlay tint.
            arm.m_104301_(event.getPoseStack(), vertices, event.getPackedLight(),
                    OverlayTexture.f_118083_);
            sleeve.m_104301_(event.getPoseStack(), vertices, event.getPackedLight(),
                    OverlayTexture.f_118083_);
        }
    }
}
