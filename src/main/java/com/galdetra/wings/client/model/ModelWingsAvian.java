/*
 * Builds and draws a pair of feathered wings, each a nested chain of four flat segments sized by
 * LENGTHS. createBodyLayer lays the segments out on a 64x64 texture, placing each child at the far
 * end of its parent. The constructor walks the same names down the part tree to keep each segment.
 * render sets every segment's angles from the animator for the frame, then draws the whole tree
 * from root in one call.
 */
package com.galdetra.wings.client.model;

import com.galdetra.wings.client.flight.AnimatorAvian;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Feathered wings: each side is a chain of four flat segments (root, wrist, palm, tip). */
public final class ModelWingsAvian extends ModelWings<AnimatorAvian> {
    /**
     * The index matches LENGTHS and the left and right arrays: 0 is the segment at the body and 3
     * the outermost.
     */
    private static final String[] JOINTS = {"root", "wrist", "palm", "tip"};
    /** Segment lengths along the wing, in pixels. */
    private static final int[] LENGTHS = {6, 6, 7, 8};

    private final ModelPart root;
    /**
     * Entry n of each array is the nth segment outward, so render can pass its joint index
     * straight to the animator.
     */
    private final ModelPart[] left = new ModelPart[4], right = new ModelPart[4];

    public ModelWingsAvian(ModelPart root) {
        this.root = root;
        ModelPart l = root, r = root;
        // Each lookup starts from the part found for the previous joint, so the names must nest in
        // the same order createBodyLayer builds them.
        for (int joint = 0; joint < 4; joint++) {
            left[joint] = l = l.m_171324_("wing_left_" + JOINTS[joint]);
            right[joint] = r = r.m_171324_("wing_right_" + JOINTS[joint]);
        }
    }

    /**
     * Flat 0-depth segments on a 64x64 sheet, left wing in the upper half and right wing in the
     * lower; each segment hangs off the end of the one before.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // l and r start at the mesh's root part and each becomes the segment just added, so the
        // next segment is created as its child.
        PartDefinition l = mesh.m_171576_(), r = l;
        // u is the texture column of each segment, laid side by side: root at 0, wrist at 6, palm
        // at 12, tip at 19, ending at 27 of the 64 columns.
        int u = 0;
        for (int joint = 0; joint < 4; joint++) {
            int length = LENGTHS[joint];
            // Only the root is offset from the body, at (0, 2, 3.5); each later segment starts
            // where its parent ends, e.g. the palm at x = 6, the wrist's length.
            PartPose pose = joint == 0 ? PartPose.m_171419_(0, 2, 3.5F) : PartPose.m_171419_(LENGTHS[joint - 1], 0, 0);
            // The right wing grows toward negative x, so its children are offset by minus the
            // parent's length and its boxes start at -length; the root offset is shared.
            PartPose mirrored = joint == 0 ? pose : PartPose.m_171419_(-LENGTHS[joint - 1], 0, 0);
            // Each box is length wide and 16 tall, starting 4 above the joint, with zero depth.
            l = l.m_171599_("wing_left_" + JOINTS[joint], new CubeListBuilder().m_171514_(u, 0)
                    .m_171481_(0, -4, 0, length, 16, 0), pose);
            r = r.m_171599_("wing_right_" + JOINTS[joint], new CubeListBuilder().m_171514_(u, 32)
                    .m_171481_(-length, -4, 0, length, 16, 0), mirrored);
            u += length;
        }
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void render(AnimatorAvian animator, float partialTicks, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Every joint is posed before drawing, because the single call from root draws all
        // children with whatever angles they hold at that moment.
        for (int joint = 0; joint < 4; joint++)
            ModelWings.setAngles(left[joint], right[joint], animator.getSusanooWingRotation(joint, partialTicks));
        root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
