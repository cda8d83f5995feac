// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.impl.BendableCuboid, as the mod uses it. Not the real class.
// A cube that bends about its middle: keeps the bend axis (angle in the XZ plane) and bend angle.
package io.github.kosmx.bendylib.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.ICuboidBuilder;

import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BendableCuboid implements ICuboid {
    protected final ICuboidBuilder.Data data;
    protected float bend, bendAxis;

    public BendableCuboid(ICuboidBuilder.Data data) { this.data = data; }

    public float getBend() { return bend; }

    public float getBendAxis() { return bendAxis; }

    public void setBend(float bendAxis, float bendValue) { this.bendAxis = bendAxis; this.bend = bendValue; }

    /** Sets the bend and returns the transform of the bent half; each corner of that half is passed on moved. */
    public Matrix4f applyBend(float bendAxis, float bendValue, Consumer<Vector3f> movedCorners) {
        setBend(bendAxis, bendValue);
        float pivot = data.y + data.sizeY / 2;
        Matrix4f transform = new Matrix4f().translate(0, pivot, 0)
                .rotate(bendValue, (float) Math.cos(bendAxis), 0, (float) Math.sin(bendAxis)).translate(0, -pivot, 0);
        float y = data.y + data.sizeY;
        for (float x : new float[] {data.x, data.x + data.sizeX})
            for (float z : new float[] {data.z, data.z + data.sizeZ}) movedCorners.accept(transform.transformPosition(new Vector3f(x, y, z)));
        return transform;
    }

    @Override public void render(PoseStack.Pose matrices, VertexConsumer vertexConsumer, float red, float green, float blue, float alpha, int light, int overlay) {}

    @Override public void copyState(ICuboid other) {
        if (other instanceof BendableCuboid cuboid) setBend(cuboid.bendAxis, cuboid.bend);
    }
}
