package com.galdetra.client.tail;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** An old-style model part: boxes in pixel units, a rotation point, angles in radians and children. */
public class LegacyModelRenderer {
    /** Corner i of a box takes its max x, y, z where bits 2, 1, 0 of i are set. */
    private static final int[][] FACES = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
    private final ModelPartBase model;
    private final int texU, texV;
    private final List<float[]> boxes = new ArrayList<>();
    private final List<LegacyModelRenderer> children = new ArrayList<>();
    float rotationPointX, rotationPointY, rotationPointZ;
    float rotateAngleX, rotateAngleY, rotateAngleZ;

    public LegacyModelRenderer(ModelPartBase model, int texU, int texV) {
        this.model = model; this.texU = texU; this.texV = texV;
    }

    public void addBox(float x, float y, float z, int width, int height, int depth) {
        boxes.add(new float[] {x, y, z, x + width, y + height, z + depth});
    }

    public void setRotationPoint(float x, float y, float z) {
        rotationPointX = x; rotationPointY = y; rotationPointZ = z;
    }

    public void addChild(LegacyModelRenderer child) { children.add(child); }

    /** Draws this part and its children into the model's bound buffer; scale turns pixels into blocks. */
    public void render(float scale) {
        PoseStack pose = model.pose;
        if (pose == null || model.buffer == null) return;
        pose.m_85836_();
        pose.m_252880_(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);
        pose.m_252781_(Axis.f_252403_.m_252961_(rotateAngleZ));
        pose.m_252781_(Axis.f_252436_.m_252961_(rotateAngleY));
        pose.m_252781_(Axis.f_252529_.m_252961_(rotateAngleX));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        for (float[] box : boxes) {
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++)
                corners[i] = new float[] {box[(i & 4) == 0 ? 0 : 3] * scale, box[(i & 2) == 0 ? 1 : 4] * scale, box[(i & 1) == 0 ? 2 : 5] * scale};
            // The part draws with the single texel at its texture offset (a 64x32 sheet).
            for (int face = 0; face < 6; face++)
                for (int corner : FACES[face]) {
                    float[] c = corners[corner];
                    model.buffer.m_252986_(matrix, c[0], c[1], c[2]).m_6122_(255, 255, 255, 255)
                            .m_7421_(texU / 64F, texV / 32F).m_86008_(model.overlay).m_85969_(model.light)
                            .m_252939_(normal, NORMALS[face][0], NORMALS[face][1], NORMALS[face][2]).m_5752_();
                }
        }
        for (LegacyModelRenderer child : children) child.render(scale);
        pose.m_85849_();
    }
}
