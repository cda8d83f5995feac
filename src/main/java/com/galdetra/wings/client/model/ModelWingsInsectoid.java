/*
 * Insectoid wing model: two flat wing panels are declared in a layer definition, looked up by name
 * from the baked root, and posed from an insectoid animator before the root is drawn. Angles live
 * on the shared parts, so render sets them on each call before drawing.
 */
package com.galdetra.wings.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.wings.client.flight.AnimatorInsectoid;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class ModelWingsInsectoid extends ModelWings<AnimatorInsectoid> {

    /**
     * Layer key under which the mesh from createLayerDefinition is expected to be registered and
     * baked into the root given to the constructor.
     */
    public static final ModelLayerLocation INSECTOID_LOCATION = new ModelLayerLocation(new ResourceLocation("wings", "insectoid_wings"), "main");

    private final ModelPart root, wingLeft, wingRight;

    private static final String WING_LEFT = "wing_left";
    private static final String WING_RIGHT = "wing_right";

    public ModelWingsInsectoid(ModelPart root) {
        this.root = root;
        // These child names must match the ones registered in createLayerDefinition.
        this.wingLeft = root.m_171324_(WING_LEFT);
        this.wingRight = root.m_171324_(WING_RIGHT);
    }

    public static LayerDefinition createLayerDefinition() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partDefinition = meshDefinition.m_171576_();

        // Each wing is a 19 by 24 panel of zero depth. The left box starts at x 0 and the right at
        // x -19 around the same pivot, so the two wings open to opposite sides.
        partDefinition.m_171599_(WING_LEFT, new CubeListBuilder().m_171514_(0, 0)
                .m_171481_(0, -8, 0, 19, 24, 0), PartPose.m_171419_(0, 2,  3.5F));

        // The texture offset starts at row 24, which equals the panel height, so this wing's
        // region of the 64 by 64 texture sits below the left wing's region without overlapping it.
        partDefinition.m_171599_(WING_RIGHT, new CubeListBuilder().m_171514_(0, 24)
                .m_171481_(-19, -8, 0, 19, 24, 0), PartPose.m_171419_(0, 2,  3.5F));

        return LayerDefinition.m_171565_(meshDefinition, 64, 64);
    }

    @Override
    public void render(AnimatorInsectoid animator, float partialTicks, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Angles must be set before drawing because the parts keep whatever pose the previous call
        // left on them.
        ModelWings.setAngles(wingLeft, wingRight, animator.getRotation(partialTicks));
        root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
