/*
 * Draws extra body features on players and bends their model for several states: enlarged arms, a
 * fluttering butterfly shape on the back, claws on the hands, and rolling or four-legged poses.
 * applyPose moves model parts and the pose stack before drawing. For the four-legged posture it
 * first stores each part's pivot in SAVED_PIVOTS, so resetPose, called afterwards with the same
 * model, can put them back. render runs as a layer on each player renderer, while renderHand
 * reuses the static handWide and handSlim models, which exist only after the registration class
 * has run. Every shape is built from quads written through line, quad and vertex.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ShinobiTacticsCombat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ShinobiClanArtsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * A second player model of the same skin shape, drawn scaled up in place of the arms; its arm
     * and sleeve parts are zeroed and forced visible on each draw.
     */
    private final PlayerModel<AbstractClientPlayer> growth;
    /**
     * Shared models for the first-person hand path. They stay null until addShinobiClanLayers
     * runs, and until then renderHand returns early.
     */
    private static net.minecraft.client.model.PlayerModel<AbstractClientPlayer> handWide, handSlim;
    // Original part pivots, kept while the beast posture moves them, restored by resetPose
    private static final Map<HumanoidModel<?>, float[][]> SAVED_PIVOTS = new WeakHashMap<>();

    public ShinobiClanArtsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            PlayerModel<AbstractClientPlayer> growth) {
        super(parent);
        this.growth = growth;
    }

    /**
     * Pivots are saved before any part moves, so the stored values are the unposed ones. Rolling
     * or fang charge takes precedence over beast posture for the pose itself, but the save still
     * happens whenever beast posture is present.
     */
    public static void applyPose(LivingEntity entity, HumanoidModel<?> model, PoseStack pose, float partial) {
        if (entity.m_21023_(ShinobiTacticsCombat.BEAST_POSTURE.get())) {
            ModelPart[] parts = parts(model);
            float[][] pivots = new float[parts.length][3];
            for (int i = 0; i < parts.length; i++) {
                pivots[i][0] = parts[i].f_104200_;
                pivots[i][1] = parts[i].f_104201_;
                pivots[i][2] = parts[i].f_104202_;
            }
            SAVED_PIVOTS.put(model, pivots);
        }
        if (entity.m_21023_(ShinobiTacticsCombat.ROLLING.get()) || entity.m_21023_(ShinobiTacticsCombat.FANG_CHARGE.get())) {
            // The spin angle grows 0.85 radians per tick; at tick 10 with partial 0.5 it is 10.5 ×
            // 0.85 = 8.925.
            float angle = (entity.f_19797_ + partial) * 0.85F;
            // Translating up 0.9, rotating about X and translating back makes the whole body
            // tumble around a point 0.9 above the origin instead of around the origin itself.
            pose.m_85837_(0.0, 0.9, 0.0);
            pose.m_252781_(Axis.f_252529_.m_252961_(angle));
            pose.m_85837_(0.0, -0.9, 0.0);
            // Fixed tucked limb angles. Only X rotations change in this branch and pivots stay
            // put, so nothing needs restoring for it.
            model.f_102810_.f_104203_ = 0.35F;
            model.f_102808_.f_104203_ = 0.6F;
            model.f_102811_.f_104203_ = model.f_102812_.f_104203_ = -1.45F;
            model.f_102813_.f_104203_ = model.f_102814_.f_104203_ = -1.1F;
        } else if (entity.m_21023_(ShinobiTacticsCombat.BEAST_POSTURE.get())) {
            // Stride swings between -0.35 and 0.35 radians. Arms and legs take opposite signs
            // diagonally, so front and back limbs alternate.
            float stride = (float) Math.sin((entity.f_19797_ + partial) * 0.55) * 0.35F;
            model.f_102810_.f_104201_ = 12.0F;
            model.f_102810_.f_104202_ = -4.0F;
            // A quarter turn about X lays the body flat, and the head, arms and legs are moved to
            // pivots that place them around it.
            model.f_102810_.f_104203_ = 1.5707964F;
            model.f_102808_.f_104201_ = 10.0F;
            model.f_102808_.f_104202_ = -8.0F;
            // Keeps whatever head pitch was already set but limits it to ±0.6 radians, so 0.9
            // becomes 0.6.
            model.f_102808_.f_104203_ = Math.max(-0.6F, Math.min(0.6F, model.f_102808_.f_104203_));
            model.f_102811_.f_104201_ = model.f_102812_.f_104201_ = 12.0F;
            model.f_102811_.f_104202_ = model.f_102812_.f_104202_ = -6.0F;
            model.f_102811_.f_104203_ = stride;
            model.f_102812_.f_104203_ = -stride;
            model.f_102813_.f_104201_ = model.f_102814_.f_104201_ = 12.0F;
            model.f_102813_.f_104202_ = model.f_102814_.f_104202_ = 6.0F;
            model.f_102813_.f_104203_ = -stride;
            model.f_102814_.f_104203_ = stride;
        }
        // The outer layers of a player model are copied from their base parts afterwards, so the
        // jacket, hat, sleeves and trousers follow both the rolling and the four-legged pose.
        if (model instanceof net.minecraft.client.model.PlayerModel<?> player) {
            player.f_103378_.m_104315_(player.f_102810_);
            player.f_102809_.m_104315_(player.f_102808_);
            player.f_103375_.m_104315_(player.f_102811_);
            player.f_103374_.m_104315_(player.f_102812_);
            player.f_103377_.m_104315_(player.f_102813_);
            player.f_103376_.m_104315_(player.f_102814_);
        }
    }

    /**
     * Restores only positions, since rotations are not saved. The saved set is removed on use, so
     * a second call, or a call after a frame without beast posture, returns without change.
     */
    public static void resetPose(HumanoidModel<?> model) {
        float[][] pivots = SAVED_PIVOTS.remove(model);
        if (pivots == null) {
            return;
        }
        // parts returns the same order as when saving, so index i pairs each part with its own
        // pivot; a given model always takes the same branch.
        ModelPart[] parts = parts(model);
        for (int i = 0; i < parts.length; i++) {
            parts[i].m_104227_(pivots[i][0], pivots[i][1], pivots[i][2]);
        }
    }

    /**
     * Head, body, arms and legs come first in both branches, then the hat. Player models add the
     * jacket, sleeves and trouser layers, giving 12 parts against 7.
     */
    private static ModelPart[] parts(HumanoidModel<?> model) {
        return model instanceof net.minecraft.client.model.PlayerModel<?> p
                ? new ModelPart[] {p.f_102808_, p.f_102810_, p.f_102811_, p.f_102812_, p.f_102813_, p.f_102814_,
                        p.f_102809_, p.f_103378_, p.f_103375_, p.f_103374_, p.f_103377_, p.f_103376_}
                : new ModelPart[] {model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_,
                        model.f_102814_, model.f_102809_};
    }

    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing,
            float limbSwingAmount, float partial, float age, float yaw, float pitch) {
        // Nothing is drawn for invisible players or spectators.
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        if (player.m_21023_(ShinobiTacticsCombat.PARTIAL_GROWTH.get())) {
            // Each base arm supplies the transform and decides whether a sleeve is drawn; the
            // matching growth arm and sleeve are what get drawn.
            enlargedArm(pose, buffers, light, player, model.f_102811_, model.f_103375_, growth.f_102811_, growth.f_103375_);
            enlargedArm(pose, buffers, light, player, model.f_102812_, model.f_103374_, growth.f_102812_, growth.f_103374_);
        }
        if (player.m_21023_(ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())) {
            pose.m_85836_();
            // Moving to the body's transform first makes the butterfly follow body rotation,
            // including the tumbling and flat postures.
            model.f_102810_.m_104299_(pose);
            pose.m_85837_(0.0, 0.32, 0.18);
            butterfly(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), player.f_19797_ + partial);
            pose.m_85849_();
        }
        if (player.m_21023_(ShinobiTacticsCombat.BEAST_POSTURE.get())) {
            // Draws one claw set per arm, each placed in the arm's own space and offset 0.72 along
            // it. The pose is pushed and popped per arm so offsets do not stack.
            for (ModelPart arm : new ModelPart[] {model.f_102811_, model.f_102812_}) {
                pose.m_85836_();
                arm.m_104299_(pose);
                pose.m_85837_(0.0, 0.72, -0.03);
                claws(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE));
                pose.m_85849_();
            }
        }
    }

    public static void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve) {
        // Without partial growth, or before the hand models are built at registration, nothing
        // extra is drawn over the normal hand.
        if (!player.m_21023_(ShinobiTacticsCombat.PARTIAL_GROWTH.get()) || handWide == null) {
            return;
        }
        // Slim skins get the slim model, so the enlarged arm matches the skin's arm width.
        PlayerModel<AbstractClientPlayer> model = "slim".equals(player.m_108564_()) ? handSlim : handWide;
        // The right arm sits at a negative x pivot
        boolean right = arm.f_104200_ < 0.0F;
        enlargedArm(pose, buffers, light, player, arm, sleeve, right ? model.f_102811_ : model.f_102812_,
                right ? model.f_103375_ : model.f_103374_);
    }

    /**
     * The source part's transform is applied, then everything is scaled 2.25 times. The drawn
     * part's pivot and rotations are zeroed so its placement comes only from the source, and it is
     * forced visible. The sleeve shares the skin-texture buffer and is drawn only when the source
     * sleeve is visible.
     */
    private static void enlargedArm(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart source, ModelPart sourceSleeve, ModelPart arm, ModelPart sleeve) {
        pose.m_85836_();
        source.m_104299_(pose);
        pose.m_85841_(2.25F, 2.25F, 2.25F);
        arm.m_104227_(0.0F, 0.0F, 0.0F);
        arm.f_104205_ = arm.f_104204_ = arm.f_104203_ = 0.0F;
        arm.f_104207_ = true;
        var vertices = buffers.m_6299_(RenderType.m_110458_(player.m_108560_()));
        arm.m_104301_(pose, vertices, light, OverlayTexture.f_118083_);
        if (sourceSleeve.f_104207_) {
            sleeve.m_104227_(0.0F, 0.0F, 0.0F);
            sleeve.f_104205_ = sleeve.f_104204_ = sleeve.f_104203_ = 0.0F;
            sleeve.f_104207_ = true;
            sleeve.m_104301_(pose, vertices, light, OverlayTexture.f_118083_);
        }
        pose.m_85849_();
    }

    /**
     * Each wing is a fan of triangles from a hub at (0, 0.15, 0.02) to consecutive outline points,
     * so 8 points give 7 segments per side. The second side mirrors x by its sign. flutter is
     * sin(time × 0.19) × 0.12 radians, applied with opposite signs per side so the wings open and
     * close together.
     */
    public static void butterfly(PoseStack pose, VertexConsumer vertices, float time) {
        float[][] edge = {{0.05F, 0.0F, 0.0F}, {0.5F, -0.68F, 0.06F}, {1.04F, -0.58F, 0.09F}, {1.2F, -0.12F, 0.0F},
                {0.72F, 0.2F, 0.04F}, {1.05F, 0.65F, 0.12F}, {0.58F, 1.03F, 0.09F}, {0.05F, 0.34F, 0.0F}};
        float flutter = (float) Math.sin(time * 0.19F) * 0.12F;
        int[] signs = {-1, 1};
        for (int side : signs) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252961_(side * flutter));
            for (int i = 1; i < edge.length; i++) {
                float[] a = edge[i - 1];
                float[] b = edge[i];
                // Passing b twice makes the last two corners equal, so the quad draws as the
                // triangle hub, a, b. A lighter vein from the hub to b, set slightly forward in z,
                // follows. Colour 0x64CCF7 splits into red 100, green 204 and blue 247 in vertex.
                quad(pose, vertices, 0.0F, 0.15F, 0.02F, side * a[0], a[1], a[2], side * b[0], b[1], b[2], side * b[0],
                        b[1], b[2], 0x64CCF7, 170);
                line(pose, vertices, 0.0F, 0.15F, 0.025F, side * b[0], b[1], b[2] + 0.01F, 0.012F, 0xC3F5FF, 230);
            }
            pose.m_85849_();
        }
    }

    private static void claws(PoseStack pose, VertexConsumer vertices) {
        // Three claws at x = -0.075, 0 and 0.075. Each is two tapered quads, 0.044 wide at the
        // base and 0.016 at the tip, meeting at a tip 0.22 along and 0.1 back; the second face
        // sits 0.035 behind and is darker.
        for (int finger = -1; finger <= 1; finger++) {
            float x = finger * 0.075F;
            quad(pose, vertices, x - 0.022F, 0.0F, 0.0F, x + 0.022F, 0.0F, 0.0F, x + 0.008F, 0.22F, -0.1F,
                    x - 0.008F, 0.22F, -0.1F, 0xE7DEBC, 255);
            quad(pose, vertices, x - 0.022F, 0.0F, 0.035F, x + 0.022F, 0.0F, 0.035F, x + 0.008F, 0.22F, -0.1F,
                    x - 0.008F, 0.22F, -0.1F, 0xC8B98B, 255);
        }
    }

    /**
     * Builds a strip around segment a to b by offsetting both ends along its perpendicular in x
     * and y; z plays no part in the direction. From (0, 0.15) to (0.5, -0.68) the length is about
     * 0.969, and with width 0.012 the offset is about (0.0103, 0.0062).
     */
    private static void line(PoseStack pose, VertexConsumer out, float ax, float ay, float az, float bx, float by,
            float bz, float width, int color, int alpha) {
        float dx = bx - ax, dy = by - ay, length = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would divide by almost zero, so such segments are skipped.
        if (length < 0.001) {
            return;
        }
        float px = -dy / length * width, py = dx / length * width;
        quad(pose, out, ax + px, ay + py, az, ax - px, ay - py, az, bx - px, by - py, bz, bx + px, by + py, bz, color,
                alpha);
    }

    /**
     * Corners are written a, b, c, d in that order, so callers list them around the outline.
     */
    private static void quad(PoseStack pose, VertexConsumer out, float ax, float ay, float az, float bx, float by,
            float bz, float cx, float cy, float cz, float dx, float dy, float dz, int color, int alpha) {
        vertex(pose, out, ax, ay, az, color, alpha);
        vertex(pose, out, bx, by, bz, color, alpha);
        vertex(pose, out, cx, cy, cz, color, alpha);
        vertex(pose, out, dx, dy, dz, color, alpha);
    }

    private static void vertex(PoseStack pose, VertexConsumer out, float x, float y, float z, int color, int alpha) {
        // Each position is transformed by the current pose matrix, and the colour int is split
        // into 8-bit red, green and blue, paired with the separate alpha.
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, z)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
    }

    /**
     * Layer entry point that hands every argument unchanged to render.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partial, float age, float yaw, float pitch) {
        render(pose, buffers, light, player, limbSwing, limbSwingAmount, partial, age, yaw, pitch);
    }

    @Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ShinobiClanLayerRegistration {
        @SubscribeEvent
        public static void addShinobiClanLayers(EntityRenderersEvent.AddLayers event) {
            // The hand models are built from the wide and slim player layers. Each skin type's
            // renderer then gets its own layer with a matching growth model, and skin types
            // without a renderer are skipped.
            handWide = new net.minecraft.client.model.PlayerModel<>(event.getEntityModels().m_171103_(ModelLayers.f_171162_), false);
            handSlim = new net.minecraft.client.model.PlayerModel<>(event.getEntityModels().m_171103_(ModelLayers.f_171166_), true);
            for (String skin : event.getSkins()) {
                var renderer = event.<PlayerRenderer>getSkin(skin);
                if (renderer == null) {
                    continue;
                }
                boolean slim = "slim".equals(skin);
                renderer.m_115326_(new ShinobiClanArtsLayer(renderer, new PlayerModel<>(
                        event.getEntityModels().m_171103_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim)));
            }
        }
    }
}
