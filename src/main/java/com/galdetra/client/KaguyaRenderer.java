/*
 * Renders KaguyaEntity with a player model whose arms are raised forward while
 * ForwardHandCasting.active is true. It adds a layer that draws horn quads and an eye glow on the
 * head. The horn mesh is loaded from a resource on every client resource reload into one static
 * array. On failure that array is emptied, so nothing horn-related draws. renderKarmaHorn uses the
 * same mesh for players whose karma state grants the dojutsu. For them it draws only the quads
 * whose vertices all have x > 0, and it counts the frames where at least one quad was drawn.
 */
package com.galdetra.client;

import com.galdetra.KaguyaEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class KaguyaRenderer extends MobRenderer<KaguyaEntity, PlayerModel<KaguyaEntity>> {
    private static final ResourceLocation SKIN =
            new ResourceLocation("galdetra", "textures/entity/kaguya.png");

    public KaguyaRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(context
                .m_174023_(ModelLayers.f_171166_)), 0.5F);
        this.m_115326_(new Horns(this));
    }

    @Override public ResourceLocation m_5478_(KaguyaEntity entity) {
        // The skin choice goes to HeavenSealTextures, with SKIN passed in.
        return HeavenSealTextures.kaguyaSkin(SKIN);
    }

    static final class Model extends PlayerModel<KaguyaEntity> {
        Model(net.minecraft.client.model.geom.ModelPart root) { super(root, true); }
        @Override public void m_6973_(KaguyaEntity entity, float swing, float amount,
                float age, float yaw, float pitch) {
            super.m_6973_(entity, swing, amount, age, yaw, pitch);
            // This runs after the standard animation, so the barrage pose overrides those arm
            // angles.
            if (ForwardHandCasting.active(entity)) applyBarragePose(this);
        }
    }

    /** Raises both arms forward along the head's pitch and yaw and copies the pose to the sleeves. */
    static void applyBarragePose(net.minecraft.client.model.PlayerModel<?> model) {
        // -1.5707964 is -π/2, which points the arms straight forward, shifted by the head's pitch.
        // For example, a head pitch of 0.3 gives an arm pitch of -1.2708.
        model.f_102811_.f_104203_ = model.f_102812_.f_104203_ =
                -1.5707964F + model.f_102808_.f_104203_;
        model.f_102811_.f_104204_ = model.f_102812_.f_104204_ = model.f_102808_.f_104204_;
        // A small roll of opposite sign on each arm.
        model.f_102811_.f_104205_ = -0.06F;
        model.f_102812_.f_104205_ = 0.06F;
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
    }

    /**
     * Each quad is an array of vertices, each holding x, y, z and then two texture coordinates.
     * The reload listener replaces the whole array rather than editing it, and it starts empty, so
     * nothing is drawn before the first load.
     */
    private static volatile float[][][] horns = new float[0][][];
    private static final ResourceLocation HORN_TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/kaguya_horns.png");
    /**
     * Raised only by renderKarmaHorn, and only in frames where at least one quad was drawn.
     */
    private static long karmaHornFrames;
    static long karmaHornFrames() { return karmaHornFrames; }

    /**
     * Draws the left-side horn quads on a visible, living, non-spectator player whose
     * karma state grants the dojutsu, counting the frames in which anything was drawn.
     */
    static void renderKarmaHorn(com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            net.minecraft.client.player.AbstractClientPlayer player,
            net.minecraft.client.model.geom.ModelPart head) {
        // Any of these checks failing skips both the drawing and the frame count.
        if (!KaguyaKarmaClient.hasDojutsu(player.m_20148_())
                || !player.m_6084_() || player.m_5833_() || player.m_20145_()) {
            return;
        }
        // With an empty mesh, or with no quad entirely on the positive-x side, rendered is 0 and
        // the counter stays as it is.
        if (renderHorns(pose, buffers, light, player, head, true) > 0) karmaHornFrames++;
    }

    private static int renderHorns(com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            net.minecraft.world.entity.LivingEntity entity,
            net.minecraft.client.model.geom.ModelPart head, boolean leftOnly) {
        pose.m_85836_();
        head.m_104299_(pose);
        var out = buffers.m_6299_(RenderType.m_110458_(HORN_TEXTURE));
        // The overlay is worked out once per call and shared by every vertex.
        int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
        int rendered = 0;
        // The loop reads the array held in horns when it starts, so a reload mid-loop does not
        // affect this pass.
        for (float[][] quad : horns) {
            // With leftOnly, whole quads are skipped if any vertex lies at x <= 0.
            if (leftOnly && java.util.Arrays.stream(quad).anyMatch(v -> v[0] <= 0.0F)) {
                continue;
            }
            var a = new net.minecraft.world.phys.Vec3(quad[0][0], quad[0][1], quad[0][2]);
            var b = new net.minecraft.world.phys.Vec3(quad[1][0], quad[1][1], quad[1][2]);
            var c = new net.minecraft.world.phys.Vec3(quad[2][0], quad[2][1], quad[2][2]);
            // The flat normal is (b - a) × (c - a), normalised, from the first three vertices
            // only. For example, a = (0,0,0), b = (1,0,0) and c = (0,1,0) give (0,0,1).
            var normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
            for (float[] vertex : quad) {
                // Every vertex is opaque white, with UV from indices 3 and 4 and the quad's single
                // normal.
                out.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2])
                        .m_6122_(255, 255, 255, 255).m_7421_(vertex[3], vertex[4])
                        .m_86008_(overlay).m_85969_(light)
                        .m_252939_(pose.m_85850_().m_252943_(),
                                (float) normal.f_82479_, (float) normal.f_82480_,
                                (float) normal.f_82481_)
                        .m_5752_();
            }
            // Only quads that were actually drawn are counted, so the return value is the number
            // drawn.
            rendered++;
        }
        pose.m_85849_();
        return rendered;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // This listener runs on every resource reload, so a changed mesh file takes effect without
        // a restart.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            try (var reader = manager
                    .m_215593_(new ResourceLocation("galdetra",
                            "meshes/entity/kaguya_horns.mesh.json"))
                    .m_215508_()) {
                horns = KuramaChakraArmsRenderer.parse(reader);
            } catch (Exception error) {
                // Any read or parse error leaves no horns rather than the previous mesh, and logs
                // the error.
                horns = new float[0][][];
                com.mojang.logging.LogUtils.getLogger().error("Could not load Kaguya horns", error);
            }
        });
    }

    private static final class Horns
            extends RenderLayer<KaguyaEntity, PlayerModel<KaguyaEntity>> {
        Horns(KaguyaRenderer parent) { super(parent); }

        @Override
        public void m_6494_(com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                KaguyaEntity entity, float swing, float amount, float partial,
                float age, float yaw, float pitch) {
            if (entity.m_20145_()) return;
            // leftOnly is false here, so the entity gets the full mesh on both sides.
            renderHorns(pose, buffers, light, entity, this.m_117386_().f_102808_, false);
            // Eyes: full-bright glow drawn on the head's face region.
            pose.m_85836_();
            // The head transform is applied again because renderHorns undid its own before
            // returning.
            this.m_117386_().f_102808_.m_104299_(pose);
            com.galdetra.client.SharinganEyesLayer.faceRegion(
                    buffers.m_6299_(com.galdetra.client.DojutsuGlowRenderType
                            .m_110488_(com.galdetra.client.RinneSharinganCurioRenderer.TEXTURE)),
                    pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(),
                    40.0F, 8.0F, 48.0F, 16.0F, 0xF000F0);
            pose.m_85849_();
        }
    }
}
