/*
 * Draws the player's transformation forms as an extra layer on the player renderer, and replaces
 * the first-person arm while a form is active. render() picks one path from the mode given by
 * ChakraModeEvents: the rig renderer, baryon tails, a chakra cloak over the body, the Susanoo rig,
 * or a skin pass built from textureFor(). The static predicates (isActive, usesPlayerSkin,
 * usesPerfectSusanooRig, style and others) are public and are shared by the body path and the
 * first-person arm path, so both agree on what to draw. Registration builds the static
 * first-person models before FirstPersonArm can draw anything; until then those fields are null
 * and the arm event is left alone.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ChakraModeEvents;
import com.galdetra.HajimeEntity;
import com.galdetra.GaldeTra;
import com.galdetra.SusanooPalette;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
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
 * Draws transformation skins, chakra cloaks and glowing eyes over the player,
 * and replaces the first-person arm while a transformation is active.
 */
public final class PlayerTransformationSkinLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Indexed by the Susanoo style number from style(). The table has 31 entries, so the usable
     * indices run from 0 to 30. Indices 10 to 16 and the even indices 18 to 30 are full-stage
     * textures, which is the test textureFor uses for its full flag. Indices 6 to 8 are reached
     * from chakra modes 0 to 2 through style().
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
            texture("full_susanoo_player_eternal.png"),
            texture("perfect_susanoo_player_eternal.png"),
            texture("full_susanoo_player_eternal.png"),
            texture("perfect_susanoo_player_eternal.png"),
            texture("full_susanoo_player_eternal.png"),
            texture("perfect_susanoo_player_madara.png"),
            texture("full_susanoo_player_madara.png"),
            texture("perfect_susanoo_player.png"),
            texture("full_susanoo_player.png"),
            texture("perfect_susanoo_player_eternal.png"),
            texture("full_susanoo_player_eternal.png"),
            texture("perfect_susanoo_player_eternal.png"),
            texture("full_susanoo_player_eternal.png"),
            texture("perfect_susanoo_player_eternal.png"),
            texture("full_susanoo_player_eternal.png")
    };

    /**
     * Filled in by Registration and read by FirstPersonArm. They stay null until the AddLayers
     * event runs, which is why renderArm returns early on a null model.
     */
    private static PlayerModel<AbstractClientPlayer> firstPersonModel;
    private static PlayerModel<AbstractClientPlayer> firstPersonSlimModel;
    /**
     * These first-person cloaks are assigned in the same pass as firstPersonModel, so a non-null
     * first-person model implies these are set as well.
     */
    private static PlayerModel<AbstractClientPlayer> firstPersonCloak;
    private static PlayerModel<AbstractClientPlayer> firstPersonSlimCloak;
    /**
     * A wide-armed player model posed to match the renderer's own model, used to draw wide arms
     * over slim players.
     */
    private final PlayerModel<AbstractClientPlayer> wideModel;
    /**
     * Slim or wide to match the renderer this layer belongs to, and slightly inflated so it draws
     * just outside the body.
     */
    private final PlayerModel<AbstractClientPlayer> cloakModel;
    /**
     * Used for boss chakra heads. On wide renderers it is the same object as cloakModel, so the
     * two share one pose.
     */
    private final PlayerModel<AbstractClientPlayer> wideCloakModel;

    /**
     * The nested class is only initialised when MODEL is first read, so the extra wide cloak model
     * behind the Wither side heads is built on first use and then shared by every layer instance.
     */
    private static final class WitherSideHead {
        static final ModelPart MODEL = newCloakModel(false).f_102808_;
    }

    PlayerTransformationSkinLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                                  PlayerModel<AbstractClientPlayer> wideModel, boolean slim) {
        super(parent);
        this.wideModel = wideModel;
        this.cloakModel = newCloakModel(slim);
        // Reusing cloakModel when the renderer is already wide avoids building a second identical
        // model.
        this.wideCloakModel = slim ? newCloakModel(false) : cloakModel;
    }

    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Invisible players stay fully invisible.
        if (player.m_20145_()) return;
        // A negative mode means no chakra mode, which leaves the Susanoo stages. Values of zero
        // and above are chakra modes, tested one by one below.
        int mode = ChakraModeEvents.mode(player);
        // Demon, aura and giant forms are drawn entirely by the rig renderer.
        if (ChakraModeEvents.isDemonForm(mode) || ChakraModeEvents.isAuraForm(mode) || ChakraModeEvents.isGiant(mode)) {
            // This call passes partialTick, unlike the later Susanoo rig calls.
            SusanooRigRenderer.render(pose, buffers, m_117386_(), player, packedLight, partialTick);
            return;
        }
        // A baryon mode returns early even when the tail condition fails, so no body skin is ever
        // drawn for it.
        int tails = ChakraModeEvents.baryonTails(mode);
        if (tails > 0) {
            // Baryon forms only add their tails to the normal player body.
            if (player.m_6084_() && !player.m_5833_()) BijuuTailRenderer.renderBaryon(pose, buffers, player, m_117386_().f_102810_, tails, partialTick);
            return;
        }
        // By this point aura and baryon forms have already returned, so for chakra modes this
        // passes straight through. For negative modes it requires the Perfect Susanoo effect or
        // Susanoo armor in the Curios body slot.
        if (!isActive(player)) return;
        // Tails are drawn before any skin is chosen, so every active form that gets this far gets
        // them, including cloak and rig forms.
        BijuuTailRenderer.render(pose, buffers, player, m_117386_().f_102810_, partialTick);
        if (usesPlayerSkin(player)) {
            // Player-skin forms are drawn as a chakra cloak over the body.
            renderBijuuCloak(pose, buffers, packedLight, player, mode, partialTick);
            return;
        }
        if (usesPerfectSusanooRig(player)) {
            // The Saruiwa golem has its own face, so it gets no glowing eyes.
            SusanooRigRenderer.render(pose, buffers, m_117386_(), player, packedLight);
            if (!isSaruiwaAppearance(player)) renderBrightEyes(pose, buffers, player);
            return;
        }
        // Chakra modes add a translucent full-bright body pass.
        if (mode >= 0) {
            // The 0.72 alpha at packed light 0xF000F0 (full block and sky light) makes the chakra
            // body glow on top of the normal skin.
            var body = buffers.m_6299_(RenderType.m_110488_(textureFor(player)));
            m_117386_().m_7695_(pose, body, 0xF000F0, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 0.72F);
        }
        // The accent, eye, overlay and rig passes run in this order on the same pose stack. Each
        // one that pushes the stack pops it again before returning, so later passes start from the
        // untransformed body.
        renderTenseiganAccents(pose, buffers, player);
        renderBrightEyes(pose, buffers, player);
        // Draw the transformation texture on the overlay parts the player has hidden.
        renderDisabledSkinOverlays(pose, buffers, player, packedLight);
        SusanooRigRenderer.render(pose, buffers, m_117386_(), player, packedLight);
        // Slim players get the texture's wide arms from a wide model posed like
        // the current one, so the skin never has a visible gap.
        if (wideModel != m_117386_() && "slim".equals(player.m_108564_())) {
            // The pose is copied and the animation is then recomputed with the same inputs, so the
            // wide arms line up with the slim body this frame.
            m_117386_().m_102872_(wideModel);
            wideModel.m_8009_(false);
            // The arms and sleeves are switched back on after m_8009_(false), so only those four
            // parts of the wide model get drawn.
            wideModel.f_102811_.f_104207_ = true; wideModel.f_102812_.f_104207_ = true;
            wideModel.f_103375_.f_104207_ = true; wideModel.f_103374_.f_104207_ = true;
            wideModel.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            var arms = skinVertices(buffers, RenderType.m_110473_(textureFor(player)), player);
            // The overlay argument from LivingEntityRenderer makes the arms show the same hurt
            // tint as the body.
            wideModel.m_7695_(pose, arms, packedLight, LivingEntityRenderer.m_115338_(player, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
            if (hasTenseiganAccents(player)) renderAccentModel(pose, buffers, wideModel);
        }
    }

    /**
     * The 0.02 cube deformation inflates every box slightly, so the cloak sits just outside the
     * player's skin instead of fighting it for depth. The 64 by 64 size matches the chakra skin
     * textures.
     */
    static <T extends LivingEntity> PlayerModel<T> newCloakModel(boolean slim) {
        MeshDefinition mesh = PlayerModel.m_170825_(new CubeDeformation(0.02F), slim);
        return new PlayerModel<>(LayerDefinition.m_171565_(mesh, 64, 64).m_171564_(), slim);
    }

    /** Susanoo stages that use the dedicated rig: the Saruiwa golem or any
     *  style with wings. */
    public static boolean usesPerfectSusanooRig(Player player) {
        // Only Susanoo stages qualify, meaning a negative mode. Saruiwa style 31 always counts;
        // other styles count when the wings renderer gives a colour of zero or more.
        return ChakraModeEvents.mode(player) < 0 && isActive(player)
                && (isSaruiwaAppearance(player)
                || PerfectSusanooWingsRenderer.color(style(player)) >= 0);
    }

    /** Imported-body modes render with their own creature skeleton instead of
     *  having the player model drawn over them. */
    public static boolean usesImportedBody(Player player) {
        // Aura forms are drawn by the rig too, but they are not listed here, so the first-person
        // arm still handles them on its own paths. isActive is false for them, though, so
        // renderArm leaves them alone.
        int mode = ChakraModeEvents.mode(player);
        return ChakraModeEvents.isGiant(mode) || ChakraModeEvents.isDemonForm(mode) || usesPerfectSusanooRig(player);
    }

    /** Chakra modes that keep the player's body shape and draw a chakra skin
     *  over it. */
    public static boolean usesPlayerSkin(Player player) {
        // Modes 1 and 2 are not included, so they take the texture path in textureFor, where
        // style() maps them to table indices 7 and 8.
        int mode = ChakraModeEvents.mode(player);
        return mode == 0 || (mode >= 3 && mode <= 10) || mode == ChakraModeEvents.TEN_TAILS_MODE
                || mode == ChakraModeEvents.TENSEIGAN_MODE || hasBossChakraHead(mode);
    }

    /** The Wither, Guardian and Warden boss forms. */
    public static boolean hasBossChakraHead(int mode) {
        return mode == ChakraModeEvents.WITHER_CHAKRA_MODE || mode == ChakraModeEvents.ELDER_GUARDIAN_CHAKRA_MODE
                || mode == ChakraModeEvents.WARDEN_CHAKRA_MODE;
    }

    /**
     * Player-skin forms reach this method from render(). The spectator check repeats here because
     * this path skips the check done for baryon tails.
     */
    private void renderBijuuCloak(PoseStack pose, MultiBufferSource buffers, int light,
                                  AbstractClientPlayer player, int mode, float partialTick) {
        if (player.m_5833_()) return;
        // Boss heads always use the wide cloak, matching the first-person arm, which also treats
        // boss forms as wide.
        PlayerModel<AbstractClientPlayer> cloak = hasBossChakraHead(mode) ? wideCloakModel : cloakModel;
        ResourceLocation texture = cloakTexture(player);
        // Mode 19 keeps the world light; every other mode is drawn full-bright.
        int packedLight = cloakLight(player, light);
        // The lambda acts as the MultiBufferSource, so every buffer the cloak asks for goes
        // through skinVertices and picks up the enchanted glint when it applies.
        renderChakraCloak(pose, layer -> skinVertices(buffers, layer, player), m_117386_(), cloak,
                texture, packedLight);
        // The accent pass reuses the cloak's pose, which renderChakraCloak has just copied from
        // the body.
        if (hasTenseiganAccents(player)) renderAccentModel(pose, buffers, cloak);
        if (mode == ChakraModeEvents.WITHER_CHAKRA_MODE) {
            // The Wither form adds two side heads beside the player's head.
            renderWitherSideHeads(pose, buffers.m_6299_(RenderType.m_110458_(texture)),
                    cloak.f_102808_, packedLight);
        } else if (mode == ChakraModeEvents.ELDER_GUARDIAN_CHAKRA_MODE) {
            SusanooRigRenderer.renderGuardianChakraTail(pose, buffers, m_117386_(), player, partialTick);
        } else if (mode == ChakraModeEvents.WARDEN_CHAKRA_MODE) {
            // The Warden tendrils are anchored to the cloak head part so they follow the head's
            // pose.
            SusanooRigRenderer.renderWardenChakraTendrils(pose, buffers, cloak.f_102808_, packedLight);
        }
    }

    /**
     * The head transform is applied once in the outer push, then each side head gets its own push
     * and pop. The loop runs for side values -1 and 1 only, mirroring the offset and the angle.
     */
    private static void renderWitherSideHeads(PoseStack pose, VertexConsumer vertices, ModelPart head, int light) {
        pose.m_85836_();
        head.m_104299_(pose);
        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            // For side 1 the x offset is 3.65/16 = 0.228125; for side -1 it is -0.228125. The y
            // and z values lift each head a little and move it slightly to the back.
            pose.m_252880_(side * 3.65F / 16.0F, -0.178125F, 0.084375F);
            // Each side head turns 73 degrees, the two in opposite directions, so both face
            // outward.
            pose.m_252781_(Axis.f_252436_.m_252977_(-73.0F * side));
            pose.m_85841_(0.76F, 0.76F, 0.76F);
            // The shared side-head part is drawn into the same buffer as the cloak, so it uses the
            // cloak texture and light.
            WitherSideHead.MODEL.m_104301_(pose, vertices, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        pose.m_85849_();
    }


    /**
     * The glint flag is set only for client players and Hajime entities that are not invisible and
     * that JutsuEffectRenderer reports as body-enchanted. Everything else gets the plain buffer
     * for the given render type.
     */
    public static VertexConsumer skinVertices(MultiBufferSource buffers, RenderType skin, LivingEntity entity) {
        boolean enchanted = (entity instanceof AbstractClientPlayer || entity instanceof HajimeEntity)
                && !entity.m_20145_() && JutsuEffectRenderer.bodyEnchanted(entity);
        return ItemRenderer.m_115222_(buffers, skin, false, enchanted);
    }

    /** Draw a 64x64 chakra skin over a player-shaped model (the player or
     *  Hajime) in the pose of the source model. */
    static <T extends LivingEntity> void renderChakraCloak(PoseStack pose, MultiBufferSource buffers,
                                       PlayerModel<T> source, PlayerModel<T> cloak,
                                       ResourceLocation texture, int light) {
        // The pose has to be copied before drawing, because the cloak is a separate model that the
        // renderer never animates.
        copyCloakPose(source, cloak);
        cloak.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(texture)),
                light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Convenience overload that poses the layer's own cloak from the renderer's model; used by the
     * Tenseigan accent pass.
     */
    private void copyCloakPose() {
        copyCloakPose(m_117386_(), cloakModel);
    }

    private static <T extends LivingEntity> void copyCloakPose(PlayerModel<T> model,
                                                               PlayerModel<T> cloak) {
        // The general properties are copied first, then the six overlay parts (hat, jacket,
        // sleeves and trouser legs) are copied one by one. m_8009_(true) comes last, so every
        // cloak part ends up shown whatever the body has hidden.
        model.m_102872_(cloak);
        cloak.f_102809_.m_104315_(model.f_102809_);
        cloak.f_103378_.m_104315_(model.f_103378_);
        cloak.f_103374_.m_104315_(model.f_103374_);
        cloak.f_103375_.m_104315_(model.f_103375_);
        cloak.f_103376_.m_104315_(model.f_103376_);
        cloak.f_103377_.m_104315_(model.f_103377_);
        cloak.m_8009_(true);
    }

    /**
     * A second Tenseigan effect can decorate another chakra mode, but never the Tenseigan mode
     * itself or Susanoo stages (negative modes). The player must also pass the m_6084_ check and
     * fail the m_5833_ check.
     */
    public static boolean hasTenseiganAccents(Player player) {
        int mode = ChakraModeEvents.mode(player);
        return player.m_6084_() && !player.m_5833_()
                && player.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get())
                && mode >= 0 && mode != ChakraModeEvents.TENSEIGAN_MODE;
    }

    private void renderTenseiganAccents(PoseStack pose, MultiBufferSource buffers,
                                        AbstractClientPlayer player) {
        if (!hasTenseiganAccents(player)) return;
        copyCloakPose();
        renderAccentModel(pose, buffers, cloakModel);
    }

    private static void renderAccentModel(PoseStack pose, MultiBufferSource buffers,
                                          PlayerModel<AbstractClientPlayer> model) {
        // The scale is pushed and popped around the draw, so it never leaks into the passes that
        // follow.
        pose.m_85836_();
        // Prevent coplanar Z-fighting without physically separating the body.
        pose.m_85841_(1.001F, 1.001F, 1.001F);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(BeastChakraSkins.tenseiganAccentTexture())),
                0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }

    /**
     * The model's current visibility is saved first, because the renderer's shared model is
     * changed here and must be handed back unchanged.
     */
    private void renderDisabledSkinOverlays(PoseStack pose, MultiBufferSource buffers,
                                            AbstractClientPlayer player, int packedLight) {
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        boolean hat = model.f_102809_.f_104207_, jacket = model.f_103378_.f_104207_;
        boolean leftSleeve = model.f_103374_.f_104207_, rightSleeve = model.f_103375_.f_104207_;
        boolean leftPants = model.f_103376_.f_104207_, rightPants = model.f_103377_.f_104207_;
        // Everything is hidden first, then only the overlay parts the player has switched off are
        // shown again, so this pass adds only the layers that the normal skin pass left out.
        model.m_8009_(false);
        model.f_102809_.f_104207_ = !player.m_36170_(PlayerModelPart.HAT);
        model.f_103378_.f_104207_ = !player.m_36170_(PlayerModelPart.JACKET);
        model.f_103374_.f_104207_ = !player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        model.f_103375_.f_104207_ = !player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        model.f_103376_.f_104207_ = !player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        model.f_103377_.f_104207_ = !player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        // The texture is the transformation skin, so hidden overlay parts still show the form's
        // texture rather than leaving gaps.
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(textureFor(player)));
        model.m_7695_(pose, vertices, packedLight, LivingEntityRenderer.m_115338_(player, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        // m_8009_(true) runs before the six saved flags are written back, so the saved values are
        // what remain afterwards.
        model.m_8009_(true);
        model.f_102809_.f_104207_ = hat; model.f_103378_.f_104207_ = jacket;
        model.f_103374_.f_104207_ = leftSleeve; model.f_103375_.f_104207_ = rightSleeve;
        model.f_103376_.f_104207_ = leftPants; model.f_103377_.f_104207_ = rightPants;
    }

    private void renderBrightEyes(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player) {
        // Player-skin forms use the narrow eye layout, and Susanoo rig stages use the raised,
        // closer-fitting one.
        renderEyes(pose, buffers, m_117386_().f_102808_, textureFor(player),
                usesPerfectSusanooRig(player), usesPlayerSkin(player));
    }

    /** Draws the two full-bright eye quads on the front of the head. */
    static void renderEyes(PoseStack pose, MultiBufferSource buffers,
                                   ModelPart head, ResourceLocation texture,
                                   boolean perfectSusanoo, boolean narrowEyes) {
        // The push and pop keep the head transform and the one-pixel lift local to the eyes.
        pose.m_85836_();
        head.m_104299_(pose);
        // Perfect Susanoo eyes sit one pixel higher.
        if (perfectSusanoo) pose.m_252880_(0.0F, -0.0625F, 0.0F);
        PoseStack.Pose entry = pose.m_85850_();
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110458_(texture));
        // The left eye spans x from -3/16 to -1/16 and samples u from 9/64 to 11/64. The right eye
        // spans x from 1/16 to 3/16 with u from 13/64 to 15/64. Both quads share one buffer and
        // one matrix.
        eyeQuad(glow, entry.m_252922_(), entry.m_252943_(),
                -3.0F / 16.0F, -1.0F / 16.0F, 9.0F / 64.0F, 11.0F / 64.0F, narrowEyes,
                perfectSusanoo);
        eyeQuad(glow, entry.m_252922_(), entry.m_252943_(),
                1.0F / 16.0F, 3.0F / 16.0F, 13.0F / 64.0F, 15.0F / 64.0F, narrowEyes,
                perfectSusanoo);
        pose.m_85849_();
    }

    private static void eyeQuad(VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                                float left, float right, float u0, float u1,
                                boolean narrowEyes, boolean perfectSusanoo) {
        // Narrow eyes span y from -3/16 to -1/16 and v from 13/64 to 15/64. Normal eyes span y
        // from -4/16 to -3/16 and v from 12/64 to 13/64, which makes them one pixel tall.
        float top = (narrowEyes ? -3.0F : -4.0F) / 16.0F;
        float bottom = (narrowEyes ? -1.0F : -3.0F) / 16.0F;
        float v0 = (narrowEyes ? 13.0F : 12.0F) / 64.0F;
        float v1 = (narrowEyes  ? 15.0F : 13.0F) / 64.0F;
        // Both depths sit just beyond -4/16, so the quad lies in front of that plane rather than
        // on it. The Perfect Susanoo value is closer: 0.002/16 off instead of 0.02/16.
        float front = (perfectSusanoo ? -4.002F : -4.02F) / 16.0F;
        // The corners go bottom-left, bottom-right, top-right, top-left, and v1 is the bottom row
        // of the texture.
        eyeVertex(out, matrix, normal, left, bottom, front, u0, v1);
        eyeVertex(out, matrix, normal, right, bottom, front, u1, v1);
        eyeVertex(out, matrix, normal, right, top, front, u1, v0);
        eyeVertex(out, matrix, normal, left, top, front, u0, v0);
    }

    private static void eyeVertex(VertexConsumer out, Matrix4f matrix, Matrix3f normal,
                                  float x, float y, float z, float u, float v) {
        // Each vertex is opaque white, uses the no-overlay texture and light 0xF000F0, and has a
        // normal pointing toward -z.
        out.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(normal, 0.0F, 0.0F, -1.0F).m_5752_();
    }

    public static boolean isActive(Player player) {
        int mode = ChakraModeEvents.mode(player);
        // For chakra modes the body is active unless the mode has baryon tails or is an aura form.
        if (mode >= 0) {
            // Baryon and aura forms keep the plain player body.
            return ChakraModeEvents.baryonTails(mode) == 0 && !ChakraModeEvents.isAuraForm(mode);
        }
        if (player.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get())) return true;
        // A missing Curios inventory or a missing body slot both give false. Only slot 0 of the
        // body slot is checked, against the two Susanoo armor items.
        return CuriosApi.getCuriosInventory(player)
                .map(handler -> handler.getStacksHandler("body")
                        .map(body -> body.getStacks().getStackInSlot(0).m_150930_(GaldeTra.PERFECT_SUSANOO_ARMOR.get())
                        || body.getStacks().getStackInSlot(0).m_150930_(GaldeTra.FULL_SUSANOO_ARMOR.get()))
                        .orElse(false)).orElse(false);
    }

    /** Worn armor is hidden whenever a transformation skin is active. */
    public static boolean hidesWornArmor(Player player) {
        return isActive(player);
    }

    /** Face overlays stay on for player-skin forms without a boss head, and
     *  whenever no transformation is active. */
    public static boolean allowsFaceOverlays(Player player) {
        int mode = ChakraModeEvents.mode(player);
        // Java binds && tighter than ||, so this reads as (no boss head and player skin) or not
        // active. For example, Wither chakra mode with an active body gives false, while a player
        // with no form gives true.
        return !hasBossChakraHead(mode) && usesPlayerSkin(player) || !isActive(player);
    }

    public static int style(Player player) {
        int chakraMode = ChakraModeEvents.mode(player);
        // Chakra modes pick their style directly, ignoring any stored Susanoo style.
        if (ChakraModeEvents.isGiant(chakraMode)) return 7;
        if (chakraMode >= 3) return 6;
        // Modes 0, 1 and 2 map to styles 6, 7 and 8. Mode 3 and above already returned 6 on the
        // line before.
        if (chakraMode >= 0 && chakraMode <= 2) return 6 + chakraMode;
        // Level 31 is the Saruiwa stage and is not clamped to the texture table.
        MobEffectInstance effect = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        // A value of 31 is returned before the clamp, so Saruiwa stays at 31. Other values are
        // clamped to 0 to 30; for example, 45 becomes 30 and a negative value becomes 0.
        if (effect != null && effect.m_19564_() == 31) return effect.m_19564_();
        if (effect != null) return Math.max(0, Math.min(TEXTURES.length - 1, effect.m_19564_()));
        // Otherwise use the style stored on the body Curios item.
        return CuriosApi.getCuriosInventory(player).map(handler -> handler.getStacksHandler("body")
                        .map(body -> body.getStacks().getStackInSlot(0).m_41784_().m_128451_("SusanooStyle"))
                        .orElse(0)).orElse(0);
    }

    /** Style 31 is the Saruiwa golem stage. */
    public static boolean isSaruiwaAppearance(Player player) {
        return ChakraModeEvents.mode(player) < 0 && style(player) == 31;
    }

    public static ResourceLocation textureFor(Player player) {
        int mode = ChakraModeEvents.mode(player);
        // The checks run in priority order: demon, Saruiwa, Ten Tails, player skin, giant, beast
        // skins, and finally the Susanoo table. The first match wins.
        if (ChakraModeEvents.isDemonForm(mode)) return SusanooRigRenderer.demonTexture(mode);
        if (isSaruiwaAppearance(player)) return SusanooRigRenderer.GOLEM_TEXTURE;
        // The Ten Tails and player-skin branches need a client player. For any other Player they
        // fall through, and beast modes 3 to 10 then reach the BeastChakraSkins line.
        if (mode == ChakraModeEvents.TEN_TAILS_MODE && player instanceof AbstractClientPlayer user)
            return TenTailsJinchurikiSkin.texture(user);
        if (usesPlayerSkin(player) && player instanceof AbstractClientPlayer user)
            return user.m_108560_();
        if (ChakraModeEvents.isGiant(mode)) return BeastChakraSkins.giantFormTexture(mode);
        // Modes 3 to 10 map to beast skin indices 0 to 7.
        if (mode >= 3 && mode <= 10) return BeastChakraSkins.texture(mode - 3);
        int style = style(player);
        // This style check covers a stored Curios style of 31 when the mode test in
        // isSaruiwaAppearance did not catch it, and it runs before the clamp so 31 is never used
        // as a table index.
        if (style == 31) return SusanooRigRenderer.GOLEM_TEXTURE;
        style = Math.max(0, Math.min(TEXTURES.length - 1, style));
        // The styles from 17 up come in pairs, and each pair is recoloured by its own texture
        // helper from the base table entry. Styles 0 to 16 use the table entry unchanged.
        ResourceLocation texture = switch (style) {
            //Sarada
            case 29, 30 -> SaradaSusanooTextures.skin(TEXTURES[style]);
            case 27, 28 -> HikariSusanooTextures.skin(TEXTURES[style]);
            case 25, 26 -> AleSusanooTextures.skin(TEXTURES[style]);
            case 23, 24 -> GeoSusanooTextures.skin(TEXTURES[style]);
            case 21, 22 -> BlackSusanooTextures.black(TEXTURES[style]);
            case 19, 20 -> PinkSusanooTextures.pink(TEXTURES[style]);
            case 17, 18 -> IzunaSusanooTextures.gold(TEXTURES[style]);
            default -> TEXTURES[style];
        };
        SusanooPalette palette = SusanooPalette.equipped(player);
        // Mixed palettes repaint the eternal perfect or full texture.
        if (mode < 0 && palette.mixed()) {
            boolean full = style >= 10 && style <= 16
                    || style == 18 || style == 20 || style == 22 || style == 24
                    || style == 26 || style == 28 || style == 30;
            texture = MixedSusanooTextures.skin(TEXTURES[full ? 16 : 9], palette);
        }
        // Sage flames are applied after the palette, so they wrap whichever texture was chosen
        // above.
        texture = SageSusanooFlames.texture(player, texture);
        // Susanoo stages get their eye texture applied on top.
        boolean full = style >= 10 && style <= 16
                || style == 18 || style == 20 || style == 22 || style == 24
                || style == 26 || style == 28 || style == 30;
        // Only Susanoo stages (negative modes) get the eye texture. Chakra modes that reach this
        // point return the texture unchanged.
        return mode < 0 ? SusanooEyeTextures.skin(player, texture, full) : texture;
    }

    private static ResourceLocation texture(String name) {
        // Every table entry resolves under the galdetra namespace in textures/entity/.
        return new ResourceLocation("galdetra", "textures/entity/" + name);
    }

    private static ResourceLocation cloakTexture(AbstractClientPlayer player) {
        // Mode 19 uses the Ten Tails skin for the cloak; every other mode asks BeastChakraSkins
        // for a cloak texture.
        return ChakraModeEvents.mode(player) == 19
                ? TenTailsJinchurikiSkin.texture(player)
                : BeastChakraSkins.cloakTexture(ChakraModeEvents.mode(player));
    }

    public static int cloakLight(Player player, int light) {
        return ChakraModeEvents.mode(player) == 19 ? light : 0xF000F0;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // The renderer's entry point forwards to render() with the same arguments, so render() can
        // also be called directly.
        render(pose, buffers, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                netHeadYaw, headPitch);
    }

    /** Replaces the vanilla first-person arm while a transformation is active. */
    @Mod.EventBusSubscriber(modid = "galdetra",
            bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class FirstPersonArm {
        private FirstPersonArm() { }

        @SubscribeEvent
        public static void renderArm(RenderArmEvent event) {
            // Each arm event does its own checks, so the choice follows the player's current mode
            // every frame.
            AbstractClientPlayer player = event.getPlayer();
            boolean player64 = usesPlayerSkin(player);
            // Boss-head forms count as wide even for slim players, matching the wide cloak the
            // body uses for them.
            boolean slim = "slim".equals(player.m_108564_()) && !hasBossChakraHead(ChakraModeEvents.mode(player));
            // The slim model is only used for player-skin forms; every other form draws arms from
            // the wide model.
            PlayerModel<AbstractClientPlayer> model = player64 && slim ? firstPersonSlimModel : firstPersonModel;
            if (model == null || !isActive(player)) return;
            // The event is cancelled only after the null and active checks, so the vanilla arm
            // still draws before registration and for inactive players.
            event.setCanceled(true);
            model.f_102608_ = 0.0F;
            model.f_102817_ = false;
            model.f_102818_ = 0.0F;
            // The fields above are reset before m_6973_ runs with every input at zero, so the arm
            // is posed at rest and nothing from the last third-person frame carries over.
            model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            boolean right = event.getArm() == HumanoidArm.RIGHT;
            ModelPart arm = right ? model.f_102811_ : model.f_102812_;
            ModelPart sleeve = right ? model.f_103375_ : model.f_103374_;
            // Keep the first-person arm straight.
            arm.f_104203_ = 0.0F;
            sleeve.f_104203_ = 0.0F;
            // Imported bodies draw their own arm.
            if (usesImportedBody(player)) {
                // The arm part is passed after the reset, so the rig draws its own arm from the
                // straightened pose.
                SusanooRigRenderer.renderArm(event.getPoseStack(), event.getMultiBufferSource(), arm, right,
                        player, event.getPackedLight());
                return;
            }
            // Player-skin forms draw the chakra cloak's arm and sleeve.
            if (player64) {
                PlayerModel<AbstractClientPlayer> cloak = slim ? firstPersonSlimCloak : firstPersonCloak;
                ModelPart cloakArm = right ? cloak.f_102811_ : cloak.f_102812_;
                ModelPart cloakSleeve = right ? cloak.f_103375_ : cloak.f_103374_;
                // The posed arm and sleeve are copied onto the cloak parts and then forced
                // visible, because the cloak model is never animated on its own.
                cloakArm.m_104315_(arm);
                cloakSleeve.m_104315_(sleeve);
                cloakArm.f_104207_ = true;
                cloakSleeve.f_104207_ = true;
                var cloakOut = skinVertices(event.getMultiBufferSource(),
                        RenderType.m_110458_(cloakTexture(player)), player);
                // The same mode-19 rule as the body cloak applies, so the arm matches the body's
                // lighting.
                int cloakLight = cloakLight(player, event.getPackedLight());
                cloakArm.m_104301_(event.getPoseStack(), cloakOut, cloakLight,
                        OverlayTexture.f_118083_);
                cloakSleeve.m_104301_(event.getPoseStack(), cloakOut, cloakLight,
                        OverlayTexture.f_118083_);
                renderArmAccents(event, cloakArm, cloakSleeve);
                return;
            }
            // Non-player-skin forms draw the model's own arm and sleeve with the form's texture at
            // the event's light.
            var out = skinVertices(event.getMultiBufferSource(),
                    RenderType.m_110473_(textureFor(player)), player);
            int light = event.getPackedLight();
            arm.m_104301_(event.getPoseStack(), out, light,
                    OverlayTexture.f_118083_);
            sleeve.m_104301_(event.getPoseStack(), out, light,
                    OverlayTexture.f_118083_);
            renderArmAccents(event, arm, sleeve);
        }

        /**
         * The arm and sleeve are drawn again at 1.001 scale inside a push and pop, using the
         * accent texture at full light, the same as the body accents.
         */
        private static void renderArmAccents(RenderArmEvent event, ModelPart arm,
                                             ModelPart sleeve) {
            if (!hasTenseiganAccents(event.getPlayer())) return;
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            pose.m_85841_(1.001F, 1.001F, 1.001F);
            VertexConsumer accents = event.getMultiBufferSource().m_6299_(
                    RenderType.m_110458_(BeastChakraSkins.tenseiganAccentTexture()));
            arm.m_104301_(pose, accents, 0xF000F0, OverlayTexture.f_118083_);
            sleeve.m_104301_(pose, accents, 0xF000F0, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    /** Adds the layer to every player skin renderer and builds the
     *  first-person models. */
    @Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() { }

        @SubscribeEvent
        public static void addPlayerTransformationSkinLayers(EntityRenderersEvent.AddLayers event) {
            // The static first-person fields are overwritten on each pass through the loop, so the
            // models built on the last pass are the ones kept.
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                // A skin name with no renderer is skipped, so no layer is added for it.
                if (renderer == null) continue;
                PlayerModel<AbstractClientPlayer> wide = new PlayerModel<>(
                        event.getEntityModels().m_171103_(ModelLayers.f_171162_), false);
                firstPersonModel = wide;
                firstPersonSlimModel = new PlayerModel<>(
                        event.getEntityModels().m_171103_(ModelLayers.f_171166_), true);
                firstPersonCloak = newCloakModel(false);
                firstPersonSlimCloak = newCloakModel(true);
                // Every renderer gets a fresh wide model, so the wide arm pass never shares its
                // pose with another renderer.
                renderer.m_115326_(new PlayerTransformationSkinLayer(renderer, wide, "slim".equals(skin)));
            }
        }
    }
}
