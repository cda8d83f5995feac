/*
 * Builds a toad mesh out of named boxes under one "body" part, poses it each frame from the toad's
 * counters, and draws every part in its own flat tint. Hop and tongue motion come from hopTicks
 * and attackTicks, which are turned into a 0-to-1-to-0 arch. The throat pulses faster and wider
 * while oilTicks is positive. The same part-name strings tie the build, animation and draw steps
 * together, so renaming a part means changing it in all three.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.SummonedToadEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class SummonedToadModel extends EntityModel<SummonedToadEntity> {
    /**
     * The renderer looks up this layer key to get the root that the constructor takes.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("galdetra", "summoned_toad"), "main");
    /**
     * This is the only part kept as a field. Every other part is found by name under it on each
     * animation and draw call.
     */
    private final ModelPart body;

    public SummonedToadModel(ModelPart root) {
        this.body = root.m_171324_("body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body pivot sits at y=17. Children that use the zero pose are placed relative to this
        // pivot, so the whole toad turns and squashes about it.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, 17f, 0f));
        body.m_171599_("skin", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6f, -5f, -5f, 12f, 10f, 12f)
                .m_171481_(-7f, -4f, -9f, 14f, 7f, 6f), PartPose.f_171404_);
        body.m_171599_("belly", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-5.5f, 2f, -8.5f, 11f, 3.3f, 13f), PartPose.f_171404_);
        // The throat's pivot is at the mouth front (z=-9), so any scaling in the animation swells
        // it from there.
        body.m_171599_("throat", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4f, 0f, -0.1f, 8f, 3f, 1f),
                PartPose.m_171419_(0f, 1f, -9f));
        body.m_171599_("warts", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.5f, -5.4f, 0f, 2f, 0.8f, 2f)
                .m_171481_(2.5f, -5.4f, 0f, 2f, 0.8f, 2f)
                .m_171481_(-1f, -5.4f, 4f, 2f, 0.8f, 2f)
                .m_171481_(-1.5f, -5.4f, -3f, 3f, 0.8f, 2f), PartPose.f_171404_);
        // Green vest.
        body.m_171599_("vest", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6.3f, -5.85f, -3f, 12.6f, 0.6f, 10.3f)
                .m_171481_(-6.3f, -5.25f, 7.05f, 12.6f, 6f, 0.55f)
                .m_171481_(-6.55f, -4.7f, -2.8f, 0.65f, 5.2f, 7.5f)
                .m_171481_(5.9f, -4.7f, -2.8f, 0.65f, 5.2f, 7.5f)
                .m_171481_(-5.6f, 3.15f, -8.7f, 4.1f, 2.4f, 0.5f)
                .m_171481_(1.5f, 3.15f, -8.7f, 4.1f, 2.4f, 0.5f), PartPose.f_171404_);
        body.m_171599_("vest_trim", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6.45f, -6.2f, -3.3f, 3.8f, 0.8f, 1.1f)
                .m_171481_(2.65f, -6.2f, -3.3f, 3.8f, 0.8f, 1.1f)
                .m_171481_(-6.35f, 0.4f, 7.1f, 12.7f, 0.6f, 0.6f)
                .m_171481_(-1.9f, 3.1f, -8.85f, 0.45f, 2.5f, 0.7f)
                .m_171481_(1.45f, 3.1f, -8.85f, 0.45f, 2.5f, 0.7f), PartPose.f_171404_);
        body.m_171599_("vest_pockets", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-7.0f, -2.8f, -0.8f, 0.6f, 2.6f, 2.8f)
                .m_171481_(6.4f, -2.8f, -0.8f, 0.6f, 2.6f, 2.8f), PartPose.f_171404_);
        body.m_171599_("vest_flaps", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-7.1f, -2.95f, -0.9f, 0.75f, 0.7f, 3f)
                .m_171481_(6.35f, -2.95f, -0.9f, 0.75f, 0.7f, 3f), PartPose.f_171404_);
        body.m_171599_("brows", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6f, -7f, -8f, 4f, 4f, 4f)
                .m_171481_(2f, -7f, -8f, 4f, 4f, 4f), PartPose.f_171404_);
        body.m_171599_("eyes", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-5.5f, -6.4f, -8.15f, 3f, 2.4f, 0.3f)
                .m_171481_(2.5f, -6.4f, -8.15f, 3f, 2.4f, 0.3f), PartPose.f_171404_);
        body.m_171599_("pupils", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-5.3f, -5.6f, -8.35f, 2.6f, 0.7f, 0.3f)
                .m_171481_(2.7f, -5.6f, -8.35f, 2.6f, 0.7f, 0.3f)
                .m_171481_(-5.5f, 1f, -9.15f, 11f, 0.3f, 0.2f), PartPose.f_171404_);
        // The loop runs for side -1 and side 1 to mirror the legs. The names become "hind_-1",
        // "hind_1", "front_-1" and "front_1", and side -1 puts a leg's pivot at x=-6.
        for (int side : new int[]{-1, 1}) {
            PartDefinition hind = body.m_171599_("hind_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171481_(-3f, -2f, -2f, 6f, 5f, 7f),
                    PartPose.m_171419_(side * 6f, 2f, 3f));
            // Each foot is a child of its leg, so it swings with the leg and is drawn with it.
            hind.m_171599_("foot", CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171481_(-3f, 0f, -5f, 6f, 1f, 7f),
                    PartPose.m_171419_(0f, 4f, 1f));
            PartDefinition front = body.m_171599_("front_" + side, CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171481_(-1.5f, 0f, -1.5f, 3f, 5f, 3f),
                    PartPose.m_171419_(side * 6f, 1f, -5f));
            front.m_171599_("foot", CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171481_(-2f, 0f, -4f, 4f, 1f, 5f),
                    PartPose.m_171419_(0f, 5f, 0f));
        }
        // The box runs from z=-16 up to its pivot at the mouth, so scaling it from the animation
        // value pushes it out forward from the mouth.
        body.m_171599_("tongue", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.3f, -16f, 1.6f, 0.6f, 16f),
                PartPose.m_171419_(0f, 1f, -9f));
        // Every box uses UV origin 0,0 on the 64x64 sheet, so they all sample the same corner.
        // Colour comes from the tints in the render method.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(SummonedToadEntity toad, float walk, float speed, float age,
                         float head, float pitch) {
        // partial is the fraction of a tick, which lets the tick counters below fall smoothly
        // between whole ticks.
        float partial = age - toad.f_19797_;
        // A counter over 10 maps onto a half sine wave. At 10 or more the value is about 0, at 5
        // it peaks at 1, and at 0 it is 0 again. For example, hopTicks 7.5 gives 0.75 of pi, about
        // 0.71.
        float hop = Mth.m_14031_(Mth.m_14036_((toad.hopTicks - partial) / 10f, 0f, 1f) * (float) Math.PI);
        float tongue = Mth.m_14031_(Mth.m_14036_((toad.attackTicks - partial) / 10f, 0f, 1f) * (float) Math.PI);

        // At the top of a hop the body tips by -0.15 radians and is squashed to 0.92 of its
        // height.
        body.f_104203_ = -0.15f * hop;
        body.f_233554_ = 1f - 0.08f * hop;
        // While oiled the throat stays at about 1.6, wobbling by 0.1 at a fast rate. Otherwise it
        // breathes between 0.88 and 1.12 at a slow rate.
        body.m_171324_("throat").f_233555_ = 1f + (toad.oilTicks > 0
                ? 0.6f + 0.10f * Mth.m_14031_(age * 0.9f) : 0.12f * Mth.m_14031_(age * 0.12f));
        for (int side : new int[]{-1, 1}) {
            // At the peak of a hop the hind legs swing -0.8 radians and the front legs swing 0.5,
            // then both return to 0 as the hop ends.
            body.m_171324_("hind_" + side).f_104203_ = -0.8f * hop;
            body.m_171324_("front_" + side).f_104203_ = 0.5f * hop;
        }
        // The tongue is hidden below 0.05 so a nearly flat sliver is not drawn between attacks.
        body.m_171324_("tongue").f_104207_ = tongue > 0.05f;
        body.m_171324_("tongue").f_233555_ = tongue;
    }

    private static void draw(ModelPart part, PoseStack pose, VertexConsumer out,
                             int light, int overlay, float r, float g, float b, float a) {
        part.m_104306_(pose, out, light, overlay, r, g, b, a);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                         float r, float g, float b, float a) {
        // Push and pop keep the body pose from leaking into later drawing, so they must stay
        // paired.
        pose.m_85836_();
        // The body transform is applied once here because its children are then drawn one at a
        // time, not through the body.
        body.m_104299_(pose);
        for (String part : new String[]{"skin", "brows", "hind_-1", "hind_1", "front_-1", "front_1"}) {
            // The caller's r, g and b are replaced by fixed tints, and only alpha is passed
            // through.
            draw(body.m_171324_(part), pose, out, light, overlay, .55f, .32f, .18f, a);
        }
        draw(body.m_171324_("belly"), pose, out, light, overlay, .83f, .74f, .50f, a);
        draw(body.m_171324_("throat"), pose, out, light, overlay, .88f, .79f, .56f, a);
        draw(body.m_171324_("warts"), pose, out, light, overlay, .33f, .22f, .12f, a);
        draw(body.m_171324_("vest"), pose, out, light, overlay, .30f, .39f, .23f, a);
        draw(body.m_171324_("vest_trim"), pose, out, light, overlay, .16f, .23f, .13f, a);
        draw(body.m_171324_("vest_pockets"), pose, out, light, overlay, .38f, .46f, .29f, a);
        draw(body.m_171324_("vest_flaps"), pose, out, light, overlay, .24f, .32f, .18f, a);
        draw(body.m_171324_("eyes"), pose, out, light, overlay, 1f, .73f, .12f, a);
        draw(body.m_171324_("pupils"), pose, out, light, overlay, .04f, .03f, .02f, a);
        // The tongue is drawn last and is skipped on frames where the animation hid it.
        draw(body.m_171324_("tongue"), pose, out, light, overlay, .78f, .25f, .32f, a);
        pose.m_85849_();
    }
}
