/*
 * Draws a Momoshiki entity by posing a player model and drawing quad meshes loaded from JSON in
 * place of the model's own cubes, then adding the Rinnegan patches, palm chakra effects and chakra
 * weapons on top. A client reload listener parses one mesh per form into immutable Batch lists
 * held in volatile static fields. The Geometry layer reads the list that matches entity.fused()
 * each frame and attaches each batch to the model part it names. Model draws nothing and only sets
 * arm rotations, so until the first reload succeeds no body geometry appears. Static counters
 * record how many frames the Rinnegan and Karma palm were drawn.
 */
package com.galdetra.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.MomoshikiEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player rig drawn from supplied quad meshes. Base Momoshiki and the fused form each have their own
 * mesh and texture; the Rinnegan palms and forehead eye come from a fixed texture.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MomoshikiRenderer extends MobRenderer<MomoshikiEntity, PlayerModel<MomoshikiEntity>> {
    /**
     * Each quad has four vertices of five floats: x, y, z in the named part's model space, then u,
     * v used directly as texture coordinates. The part string must be one of the six names matched
     * in Geometry.
     */
    private record Batch(String part, ResourceLocation texture, float[][][] quads) {}
    /**
     * Both lists are replaced whole by the reload listener and read while rendering, so a reader
     * sees either the old list or the new one. They start empty, so nothing is drawn for the body
     * before the first reload.
     */
    private static volatile List<Batch> normal = List.of();
    private static volatile List<Batch> fused = List.of();
    /** Player-skin layout texture holding the Rinnegan. */
    static final ResourceLocation RINNEGAN = new ResourceLocation("galdetra", "textures/entity/momoshiki_rinnegan.png");
    /**
     * Eye bounds in pixels of a 64-wide layout; eyeVertex divides by 64, so EYE_U0 becomes about
     * 0.702.
     */
    static final float EYE_U0 = 44.9375F, EYE_V0 = 12.9375F, EYE_U1 = 47.0625F, EYE_V1 = 15.0625F;
    /** Number of frames the Rinnegan was rendered for each form. */
    private static long baseRinneganFrames, fusedRinneganFrames;
    /** Number of frames the Karma Rinnegan palm was rendered. */
    private static long karmaPalmFrames;

    /**
     * The pose model is built from the default-width player layer with a shadow radius of 0.55.
     * Geometry is the layer that does all visible drawing.
     */
    public MomoshikiRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(context.m_174023_(ModelLayers.f_171162_)), 0.55F);
        m_115326_(new Geometry(this));
    }

    @Override
    public ResourceLocation m_5478_(MomoshikiEntity entity) {
        return new ResourceLocation("galdetra",
                "textures/entity/" + (entity.fused() ? "fused_momoshiki_3" : "momoshiki_0") + ".png");
    }

    /** Player model used only for posing; its own cubes are never drawn. */
    static final class Model extends PlayerModel<MomoshikiEntity> {
        /**
         * false selects the wide arms, not the slim ones.
         */
        Model(net.minecraft.client.model.geom.ModelPart root) { super(root, false); }

        /**
         * Left empty so the base renderer's model pass emits no vertices; the meshes are drawn by
         * Geometry instead.
         */
        @Override
        public void m_7695_(PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
            // The supplied quads replace the player body/limbs completely.
        }

        @Override
        public void m_6973_(MomoshikiEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            // The base player pose runs first, then at most one branch overrides the arms. Weapons
            // take priority over guarding, and guarding over forward casting.
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            if (entity.weaponsActive()) {
                // Both terms repeat every 10 ticks. At ageInTicks 0, wave is 0 and turn is 1, so
                // the right arm pitches to -1.1, the left to -1.15, and the right arm's yaw equals
                // the head yaw.
                float wave = (float) Math.sin(ageInTicks * Math.PI / 5.0), turn = (float) Math.cos(ageInTicks * Math.PI / 5.0);
                f_102811_.f_104203_ = -1.1F + wave * 0.65F; f_102812_.f_104203_ = -1.15F - wave * 0.55F;
                f_102811_.f_104204_ = f_102808_.f_104204_ - 0.28F + turn * 0.28F; f_102812_.f_104204_ = f_102808_.f_104204_ + 0.28F - turn * 0.18F;
                f_102811_.f_104205_ = -0.15F + turn * 0.12F; f_102812_.f_104205_ = 0.12F - turn * 0.08F;
            } else if (entity.guarding()) {
                // Guarding points the right arm straight forward (-π/2) and makes it follow the
                // head's pitch and yaw.
                f_102811_.f_104203_ = -1.5707963267948966F + f_102808_.f_104203_; f_102811_.f_104204_ = f_102808_.f_104204_; f_102811_.f_104205_ = 0;
            } else if (ForwardHandCasting.active(entity)) {
                // Only the arm that ForwardHandCasting reports is raised, in the same way as the
                // guarding arm.
                ModelPart arm = ForwardHandCasting.castingArm(entity) == HumanoidArm.LEFT ? f_102812_ : f_102811_;
                arm.f_104203_ = -1.5707963267948966F + f_102808_.f_104203_; arm.f_104204_ = f_102808_.f_104204_; arm.f_104205_ = 0;
            }
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Runs on every client resource reload and replaces both lists.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // The two forms load in order. A failure throws and ends the loop, so if the first
            // mesh fails neither list changes, while if the second fails only the base list is
            // updated.
            for (String id : List.of("momoshiki", "fused_momoshiki")) {
                var result = new ArrayList<Batch>();
                // Expected JSON: a "textures" array of paths and a "batches" array whose objects
                // hold "part", "texture" and "quads".
                try (var reader = manager.m_215593_(new ResourceLocation("galdetra", "meshes/entity/" + id + ".mesh.json")).m_215508_()) {
                    var root = JsonParser.parseReader(reader).getAsJsonObject();
                    var names = root.getAsJsonArray("textures");
                    for (JsonElement element : root.getAsJsonArray("batches")) {
                        var object = element.getAsJsonObject();
                        var quads = object.getAsJsonArray("quads");
                        // Each quad must supply at least four vertices of at least five numbers.
                        // Extra entries are ignored; missing ones throw, and the error is wrapped
                        // below.
                        var vertices = new float[quads.size()][4][5];
                        for (int q = 0; q < quads.size(); q++) for (int v = 0; v < 4; v++) for (int i = 0; i < 5; i++)
                            vertices[q][v][i] = quads.get(q).getAsJsonArray().get(v).getAsJsonArray().get(i).getAsFloat();
                        // "texture" is an index into the top-level "textures" array. Each entry is
                        // a path in the galdetra namespace.
                        result.add(new Batch(object.get("part").getAsString(), new ResourceLocation("galdetra",
                                names.get(object.get("texture").getAsInt()).getAsString()), vertices));
                    }
                } catch (Exception error) { throw new IllegalStateException("Cannot load supplied Momoshiki model " + id, error); }
                // The list is copied to an immutable one before it is published to the render
                // thread.
                if (id.equals("momoshiki")) normal = List.copyOf(result); else fused = List.copyOf(result);
            }
        });
    }

    /**
     * Total quad count for a form; for example, batches of 10 and 4 quads give 14. It is 0 before
     * the first load.
     */
    static int faces(boolean fusedForm) {
        return (fusedForm ? fused : normal).stream().mapToInt(batch -> batch.quads.length).sum();
    }

    static long rinneganFrames(boolean fusedForm) {
        return fusedForm ? fusedRinneganFrames : baseRinneganFrames;
    }

    /** Draws the Rinnegan palms (and, when fused, the forehead eye) in a cutout pass and a glow pass. */
    static void renderRinnegan(PoseStack pose, MultiBufferSource buffer, PlayerModel<?> model, boolean fused) {
        // The base form's Rinnegan is drawn through a wrapper that tints it with 0xFF3028; the
        // fused form uses the buffer unchanged.
        var source = fused ? buffer : ProjectileMaterialTint.wrap(buffer, 0xFF3028);
        // Same geometry twice: once in a cutout pass and once in the glow pass.
        renderRinneganPass(pose, source.m_6299_(RenderType.m_110458_(RINNEGAN)), model, fused);
        renderRinneganPass(pose, source.m_6299_(DojutsuGlowRenderType.m_110488_(RINNEGAN)), model, fused);
        // Counts each call, once per form per frame drawn.
        if (fused) fusedRinneganFrames++; else baseRinneganFrames++;
    }

    private static void renderRinneganPass(PoseStack pose, VertexConsumer consumer, PlayerModel<?> model, boolean fused) {
        var flatFrontFace = new DanzoSharinganLayer.Marker(DanzoSharinganLayer.Face.PALM, 49, 17);
        // Side 0 is the right arm and side 1 the left. Each is drawn inside its own push/pop so
        // the arm transform does not leak.
        for (int side = 0; side < 2; side++) {
            pose.m_85836_();
            (side == 0 ? model.f_102811_ : model.f_102812_).m_104299_(pose);
            // Only the left arm's patch is shifted, by 0.125 along its local x axis.
            if (side == 1) pose.m_85837_(8.0 / 64.0, 0.0, 0.0);
            // No surface bend is passed, and 0xF000F0 makes the patch full-bright.
            DanzoSharinganLayer.patch(consumer, pose, null, flatFrontFace, 2.0F, 0.024F, EYE_U0, EYE_V0, EYE_U1, EYE_V1, 0xF000F0);
            pose.m_85849_();
        }
        if (fused) {
            // Third eye on the front of the head.
            pose.m_85836_();
            model.f_102808_.m_104299_(pose);
            // Model y grows downward, so the first two vertices form the lower edge (EYE_V1) and
            // the last two the upper edge (EYE_V0).
            eyeVertex(consumer, pose, -1.0F / 16.0F, -4.0F / 16.0F, EYE_U0, EYE_V1);
            eyeVertex(consumer, pose, 1.0F / 16.0F, -4.0F / 16.0F, EYE_U1, EYE_V1);
            eyeVertex(consumer, pose, 1.0F / 16.0F, -6.0F / 16.0F, EYE_U1, EYE_V0);
            eyeVertex(consumer, pose, -1.0F / 16.0F, -6.0F / 16.0F, EYE_U0, EYE_V0);
            pose.m_85849_();
        }
    }

    /** Number of frames the Karma Rinnegan palm was rendered. */
    public static long karmaPalmFrames() { return karmaPalmFrames; }

    /** Renders the Rinnegan palm on a player's right arm during Karma stage 2. */
    public static void renderKarmaPalm(PoseStack pose, MultiBufferSource buffer, AbstractClientPlayer player,
            net.minecraft.client.model.geom.ModelPart arm, boolean right) {
        // Returns early unless this is the right arm, the player is visible and alive, the
        // player's Karma stage is 2, and the momoshiki flag is set for the player's UUID.
        if (!right || player.m_20145_() || !player.m_6084_() || KaguyaKarmaClient.stage(player.m_20148_()) != 2
                || !KaguyaKarmaClient.momoshiki(player.m_20148_())) return;
        var source = ProjectileMaterialTint.wrap(buffer, 0xFF3028);
        pose.m_85836_();
        arm.m_104299_(pose);
        // Slim arms are narrower, so shift the palm half a pixel.
        if ("slim".equals(player.m_108564_())) pose.m_252880_(8.0F / 256.0F, 0.0F, 0.0F);
        // Same two passes as renderRinnegan. Here the patch follows the arm's surface bend and
        // uses 0.30 in place of 0.024.
        for (var type : new RenderType[]{RenderType.m_110458_(RINNEGAN), DojutsuGlowRenderType.m_110488_(RINNEGAN)}) {
            var empowered = source.m_6299_(type);
            DanzoSharinganLayer.Marker palm = new DanzoSharinganLayer.Marker(DanzoSharinganLayer.Face.PALM, 49, 17);
            DanzoSharinganLayer.patch(empowered, pose, PalBendRendering.surfaceBend(arm), palm,
                    2.0F, 0.30F, EYE_U0, EYE_V0, EYE_U1, EYE_V1, 0xF000F0);
        }
        pose.m_85849_();
        // Counted only when the palm was actually drawn.
        karmaPalmFrames++;
    }

    private static void eyeVertex(VertexConsumer consumer, PoseStack pose, float x, float y, float u, float v) {
        // Opaque white, no overlay, full-bright, with a normal facing -z (out of the head's
        // front); UVs are converted from pixels to 0–1 by dividing by 64.
        consumer.m_252986_(pose.m_85850_().m_252922_(), x, y, -0.2515F).m_6122_(255, 255, 255, 255)
                .m_7421_(u / 64.0F, v / 64.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(pose.m_85850_().m_252943_(), 0, 0, -1).m_5752_();
    }

    /* Chakra field on the right palm while guarding or storing, and ripples on the left palm while releasing. */
    private static void palmChakra(PoseStack pose, MultiBufferSource buffers, PlayerModel<?> model, MomoshikiEntity entity, float ageInTicks) {
        // Winding up means forward casting with the left arm; that drives the ripples on the left
        // palm.
        boolean windingUp = ForwardHandCasting.active(entity) && ForwardHandCasting.castingArm(entity) == HumanoidArm.LEFT;
        if (!entity.guarding() && !entity.stored() && !windingUp) return;
        VertexConsumer consumer = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        if (entity.guarding() || entity.stored()) {
            // Moves from the right arm's pivot down to the palm, 0.638 along the arm.
            pose.m_85836_(); model.f_102811_.m_104299_(pose); pose.m_85837_(-0.0625, 0.638, 0.0);
            // pulse stays between 0 and 1, so a stored ring's alpha pulses between 45 and 80;
            // while guarding it stays at 135.
            float pulse = 0.5F + 0.5F * (float) Math.sin(ageInTicks * 0.22F);
            palmRing(pose, consumer, 0.099F, 0.004F, 0, 0xFF3028, entity.guarding() ? 135 : 45 + (int) (pulse * 35));
            if (entity.guarding()) {
                // Three spiral streams of 18 segments each. Width grows from 0.005 at the outer
                // end to about 0.012 near the palm, and alpha from 35 to about 148. Segments 0, 5,
                // 10 and 15 use the lighter color.
                for (int stream = 0; stream < 3; stream++) for (int i = 0; i < 18; i++) {
                    double u0 = i / 18.0, u1 = (i + 1) / 18.0;
                    Vec3 start = absorptionPoint(ageInTicks, stream, u0), end = absorptionPoint(ageInTicks, stream, u1);
                    JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), start, end, 0.005 + u0 * 0.007, i % 5 == 0 ? 0xFFA084 : 0xE82025, 35 + (int) (u0 * 120));
                }
                for (int lane = 0; lane < 6; lane++) {
                    // Six highlights run along the three streams, two per stream, offset by 1/6.
                    // Each completes a pass about every 22 ticks (1 / 0.045), and the tail trails
                    // by 0.08, clamped at the stream start.
                    double travel = (ageInTicks * 0.045 + lane / 6.0) % 1.0;
                    Vec3 point = absorptionPoint(ageInTicks, lane % 3, travel);
                    Vec3 tail = absorptionPoint(ageInTicks, lane % 3, Math.max(0, travel - 0.08));
                    JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), tail, point, 0.011, 0xFFD2B0, 165);
                }
            }
            pose.m_85849_();
        }
        if (windingUp) {
            // The left palm uses the mirrored x offset of the right palm.
            pose.m_85836_(); model.f_102812_.m_104299_(pose); pose.m_85837_(0.0625, 0.638, 0.0);
            for (int lane = 0; lane < 3; lane++) {
                // Three rings repeat about every 8.3 ticks. As progress goes from 0 to 1, a ring
                // rises from 0.025 to 0.405, widens from radius 0.105 to 0.355, thins and fades
                // from alpha 145 to 0.
                float progress = (ageInTicks * 0.12F + lane / 3.0F) % 1.0F;
                palmRing(pose, consumer, 0.105F + progress * 0.25F, 0.009F * (1 - progress * 0.45F),
                        0.025F + progress * 0.38F, lane == 0 ? 0xFFB69A : 0xFF3028, (int) (145 * (1 - progress)));
            }
            for (int spoke = 0; spoke < 6; spoke++) {
                // Six spokes 60° apart turn slowly. Each is drawn as two tubes that narrow and
                // fade from the palm outward.
                double angle = spoke * Math.PI / 3 + ageInTicks * 0.025;
                Vec3 base = new Vec3(Math.cos(angle) * 0.105, 0.025, Math.sin(angle) * 0.105);
                Vec3 mid = new Vec3(Math.cos(angle) * 0.17, 0.19, Math.sin(angle) * 0.17);
                Vec3 tip = new Vec3(Math.cos(angle) * 0.24, 0.4, Math.sin(angle) * 0.24);
                JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), base, mid, 0.008, 0xFFB098, 140);
                JutsuEffectRenderer.tube(consumer, pose.m_85850_().m_252922_(), mid, tip, 0.004, 0xEF2826, 65);
            }
            pose.m_85849_();
        }
    }

    private static Vec3 absorptionPoint(float ageInTicks, int stream, double u) {
        // u runs from 0 at the far end to 1 at the palm. At u = 0 the radius is 0.425 and the
        // height 0.515; at u = 1 they are 0.095 and 0.015. Streams start 120° apart and wind 2.4π
        // along their length while rotating with age.
        double radius = 0.095 + (1 - u) * 0.33, angle = stream * Math.PI * 2 / 3 - ageInTicks * 0.13 + u * Math.PI * 2.4;
        return new Vec3(Math.cos(angle) * radius, 0.015 + (1 - u) * 0.5, Math.sin(angle) * radius);
    }

    private static void palmRing(PoseStack pose, VertexConsumer consumer, float radius, float width, float y, int color, int alpha) {
        pose.m_85836_();
        // Raises the ring, then rotates it 90° about x, inside its own push/pop so the caller's
        // pose is unchanged.
        pose.m_252880_(0, y, 0);
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        JutsuEffectRenderer.ring(consumer, pose.m_85850_().m_252922_(), radius, width, color, alpha);
        pose.m_85849_();
    }

    /**
     * Expects the pose already at an arm. The spear (right arm) uses mesh 1 and the other arm mesh
     * 16, passed to RaiWeaponMeshes.
     */
    static void chakraWeapon(PoseStack pose, MultiBufferSource buffers, boolean spear, float ageInTicks) {
        int object = spear ? 1 : 16;
        pose.m_85837_(spear ? -0.0625 : 0.0625, 0.56, 0);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-90));
        // Shift by the mesh's grip height so the hand holds the grip.
        float gripY = spear ? 0 : 12.35F;
        // 12.35 pixels is about 0.772 blocks, moved along the axis given by the first rotation.
        pose.m_252880_(0, -gripY / 16, 0);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-90));
        // Drawn full-bright, with the color argument 0xF0FF3028.
        RaiWeaponMeshes.render(object, pose, buffers, 0xF0FF3028, 1.0F,
                0xF000F0,
                net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, true);
    }

    private static final class Geometry extends RenderLayer<MomoshikiEntity, PlayerModel<MomoshikiEntity>> {
        Geometry(MomoshikiRenderer renderer) { super(renderer); }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, MomoshikiEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Invisible entities get no mesh, Rinnegan, chakra or weapons.
            if (entity.m_20145_()) return;
            PlayerModel<MomoshikiEntity> model = m_117386_();
            // Overlay from the hurt/death state, with no white flash.
            int overlay = LivingEntityRenderer.m_115338_(entity, 0);
            for (Batch batch : entity.fused() ? fused : normal) {
                net.minecraft.client.model.geom.ModelPart part = switch (batch.part) {
                    case "head" -> model.f_102808_; case "body" -> model.f_102810_; case "right_arm" -> model.f_102811_;
                    case "left_arm" -> model.f_102812_; case "right_leg" -> model.f_102813_; case "left_leg" -> model.f_102814_;
                    // An unknown part name throws during rendering, so mesh files may use only
                    // these six names.
                    default -> throw new IllegalStateException(batch.part);
                };
                pose.m_85836_(); part.m_104299_(pose);
                VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(batch.texture));
                for (float[][] quad : batch.quads) {
                    Vec3 a = new Vec3(quad[0][0], quad[0][1], quad[0][2]);
                    Vec3 b = new Vec3(quad[1][0], quad[1][1], quad[1][2]);
                    Vec3 c = new Vec3(quad[2][0], quad[2][1], quad[2][2]);
                    // One normal per quad: the cross product of (b−a) and (c−a), normalized. For
                    // a=(0,0,0), b=(1,0,0), c=(0,1,0) it is (0,0,1). All four vertices share it,
                    // which assumes flat quads.
                    Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
                    for (float[] v : quad) {
                        // Each vertex is transformed by the part's pose and lit with the entity's
                        // packed light.
                        consumer.m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2]).m_6122_(255, 255, 255, 255)
                                .m_7421_(v[3], v[4]).m_86008_(overlay).m_85969_(light)
                                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                                .m_5752_();
                    }
                }
                pose.m_85849_();
            }
            // Drawn after the meshes, under the same layer pose, so the patches land on the posed
            // arms and head.
            MomoshikiRenderer.renderRinnegan(pose, buffers, model, entity.fused());
            MomoshikiRenderer.palmChakra(pose, buffers, model, entity, ageInTicks);
            // Side 0 (right arm) gets the spear and side 1 the other weapon, each with its arm's
            // transform.
            if (entity.weaponsActive()) for (int side = 0; side < 2; side++) {
                pose.m_85836_(); (side == 0 ? model.f_102811_ : model.f_102812_).m_104299_(pose);
                MomoshikiRenderer.chakraWeapon(pose, buffers, side == 0, ageInTicks); pose.m_85849_();
            }
        }
    }
}
