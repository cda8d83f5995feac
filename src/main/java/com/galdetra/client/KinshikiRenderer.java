/*
 * Draws the villain boss as a custom textured mesh that is read once from a JSON resource in the
 * constructor and stored in `batches`. Each batch is tied to one named humanoid part and one
 * texture. At draw time the Geometry layer moves each batch onto its part's current transform, so
 * the mesh follows the model's animation. The model's own draw method is empty, so only the mesh
 * and the held-item layer show. Any load failure stops the renderer from being built at all.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.VillainBossEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Kinshiki villain boss. Mesh quads are loaded from a JSON resource, grouped
 * into batches per texture and attached to the vanilla humanoid parts.
 */
public final class KinshikiRenderer
        extends MobRenderer<VillainBossEntity, PlayerModel<VillainBossEntity>> {

    /**
     * `part` must be one of the six names matched in Geometry. `quads` is indexed [quad][vertex
     * 0..3][x, y, z, u, v].
     */
    private record Batch(String part, ResourceLocation texture, float[][][] quads) {}

    /**
     * Filled only by the constructor and read by Geometry on every frame. Batches keep the order
     * they have in the JSON, so they are drawn in that order.
     */
    private final List<Batch> batches = new ArrayList<>();

    /**
     * Returned by m_5478_ for the entity as a whole. The mesh batches draw with their own
     * per-batch textures instead.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/kinshiki_0.png");

    private static final class Model extends PlayerModel<VillainBossEntity> {
        Model(net.minecraft.client.model.geom.ModelPart root) {
            super(root, false);
        }

        @Override
        public void m_6973_(VillainBossEntity entity, float limbSwing,
                float limbSwingAmount, float ageInTicks, float netHeadYaw,
                float headPitch) {
            // Sets f_102816_ to ITEM on every call, before super runs, so the parent's computation
            // always sees that pose rather than one left from an earlier frame.
            this.f_102816_ = HumanoidModel.ArmPose.ITEM;
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks,
                    netHeadYaw, headPitch);
        }

        /** The vanilla parts are not drawn; the Geometry layer draws the mesh instead. */
        @Override
        public void m_7695_(com.mojang.blaze3d.vertex.PoseStack pose,
                com.mojang.blaze3d.vertex.VertexConsumer vertices, int light,
                int overlay, float r, float g, float b, float a) {}
    }

    public KinshikiRenderer(EntityRendererProvider.Context ctx) {
        // The 0.95f is the shadow radius passed to MobRenderer.
        super(ctx, new Model(ctx.m_174023_(ModelLayers.f_171162_)), 0.95f);
        // Try-with-resources closes the reader even when parsing throws partway through.
        try (java.io.BufferedReader reader = Minecraft.m_91087_().m_91098_()
                .m_215593_(new ResourceLocation("galdetra",
                        "meshes/entity/kinshiki.mesh.json"))
                .m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray textures = root.getAsJsonArray("textures");
            for (JsonElement batchElement : root.getAsJsonArray("batches")) {
                JsonObject batch = batchElement.getAsJsonObject();
                JsonArray quadsJson = batch.getAsJsonArray("quads");
                // Each quad must hold 4 vertices of at least 5 numbers, and any extra entries are
                // ignored. For example, the JSON quad
                // [[0,0,0,0,0],[1,0,0,1,0],[1,1,0,1,1],[0,1,0,0,1]] fills quads[qi] element by
                // element. A shorter array throws, and that error is wrapped below.
                float[][][] quads = new float[quadsJson.size()][4][5];
                for (int qi = 0; qi < quadsJson.size(); qi++)
                    for (int vi = 0; vi < 4; vi++)
                        for (int c = 0; c < 5; c++)
                            quads[qi][vi][c] = quadsJson.get(qi).getAsJsonArray()
                                    .get(vi).getAsJsonArray().get(c).getAsFloat();
                // "texture" is an index into the top-level "textures" array, read as a path in the
                // galdetra namespace. "part" is not checked until drawing.
                batches.add(new Batch(batch.get("part").getAsString(),
                        new ResourceLocation("galdetra",
                                textures.get(batch.get("texture").getAsInt()).getAsString()),
                        quads));
            }
        } catch (Exception exception) {
            // A missing resource, malformed JSON, a missing key or an out-of-range texture index
            // all end up here, so construction fails rather than drawing a partial mesh.
            throw new IllegalStateException("Cannot load Kinshiki model", exception);
        }
        // Layers run in the order they are added, so the mesh is sent to the buffers before held
        // items.
        this.m_115326_(new Geometry(this));
        this.m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
    }

    @Override
    protected void m_7546_(VillainBossEntity entity, com.mojang.blaze3d.vertex.PoseStack pose,
            float partialTick) {
        // The scale is uniform and applies to everything drawn after it in this pose, including
        // the Geometry layer's mesh.
        pose.m_85841_(1.85f, 1.85f, 1.85f);
    }

    @Override
    public ResourceLocation m_5478_(VillainBossEntity entity) {
        return TEXTURE;
    }

    private final class Geometry extends RenderLayer<VillainBossEntity, PlayerModel<VillainBossEntity>> {
        Geometry(KinshikiRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(com.mojang.blaze3d.vertex.PoseStack pose,
                MultiBufferSource buffers, int light, VillainBossEntity entity,
                float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.m_20145_()) return; // invisible
            PlayerModel<VillainBossEntity> model = m_117386_();
            // Computes the overlay once per entity and reuses it for every vertex of every batch.
            int overlay = LivingEntityRenderer.m_115338_(entity, 0f);
            for (Batch batch : batches) {
                // An unknown part name throws IllegalStateException carrying that name. This
                // happens on every frame the entity is drawn.
                net.minecraft.client.model.geom.ModelPart part = switch (batch.part) {
                    case "head" -> model.f_102808_;
                    case "body" -> model.f_102810_;
                    case "right_arm" -> model.f_102811_;
                    case "left_arm" -> model.f_102812_;
                    case "right_leg" -> model.f_102813_;
                    case "left_leg" -> model.f_102814_;
                    default -> throw new IllegalStateException(batch.part);
                };
                // Push and pop enclose each batch so that one part's transform does not carry into
                // the next batch.
                pose.m_85836_();
                // After this, quad coordinates are read in the part's local space and follow its
                // current rotation and offset.
                part.m_104299_(pose);
                // The buffer is fetched per batch because each batch can use a different texture.
                VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(batch.texture));
                for (float[][] quad : batch.quads) {
                    net.minecraft.world.phys.Vec3 a = new net.minecraft.world.phys.Vec3(quad[0][0], quad[0][1], quad[0][2]);
                    net.minecraft.world.phys.Vec3 b = new net.minecraft.world.phys.Vec3(quad[1][0], quad[1][1], quad[1][2]);
                    net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(quad[2][0], quad[2][1], quad[2][2]);
                    // The face normal is (b−a)×(c−a), normalized, and the fourth vertex is not
                    // used. Example: a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1).
                    net.minecraft.world.phys.Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
                    // All four vertices share that normal and are drawn white at full alpha.
                    // Components 3 and 4 become the UV.
                    for (float[] v : quad)
                        vertices.m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2])
                                .m_6122_(255, 255, 255, 255).m_7421_(v[3], v[4])
                                .m_86008_(overlay).m_85969_(light)
                                .m_252939_(pose.m_85850_().m_252943_(),
                                        (float) normal.f_82479_,
                                        (float) normal.f_82480_,
                                        (float) normal.f_82481_)
                                .m_5752_();
                }
                pose.m_85849_();
            }
        }
    }
}
