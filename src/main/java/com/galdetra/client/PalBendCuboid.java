/*
 * Splits one cuboid into two half-height segments, one left in place and one moved by a matrix, so
 * a limb or torso can bend at its midpoint. For limbs the upper half stays fixed and the lower
 * half moves; for the torso it is the other way round. pose() rebuilds that matrix, and
 * getQuads(), render(), surfaceSegment() and transformHand() all read it, so pose() must be called
 * before them for their output to show the new pose. copyState copies only that matrix between
 * instances.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.core.util.Vec3f;

import io.github.kosmx.bendylib.ICuboidBuilder;
import io.github.kosmx.bendylib.impl.ICuboid;
import io.github.kosmx.bendylib.impl.accessors.CuboidSideAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PalBendCuboid implements ICuboid {
    private final ModelPart.Polygon[] fixed;
    private final ModelPart.Polygon[] moving;
    private final Matrix4f transform = new Matrix4f();
    final float pivotY;
    private final boolean torso;

    public PalBendCuboid(ICuboidBuilder.Data d, boolean torso) {
        this.torso = torso;
        // The bend pivot is the cuboid's mid-height in model pixels; e.g. y = -2 with sizeY = 12
        // gives 4.
        this.pivotY = d.y + d.sizeY / 2f;
        ModelPart.Polygon[] top = segment(d, false), bottom = segment(d, true);
        this.fixed = torso ? bottom : top;
        this.moving = torso ? top : bottom;
    }

    /**
     * Builds one half of the cuboid as a cube of height sizeY/2; the lower half starts half the
     * height further down in both position and texture V.
     */
    private static ModelPart.Polygon[] segment(ICuboidBuilder.Data d, boolean lower) {
        float half = d.sizeY / 2f;
        var cube = new ModelPart.Cube(
                d.u,
                d.v + (lower ? (int) half : 0),
                d.x,
                d.y + (lower ? half : 0),
                d.z,
                d.sizeX,
                half,
                d.sizeZ,
                d.extraX,
                d.extraY,
                d.extraZ,
                d.mirror,
                d.textureWidth,
                d.textureHeight,
                EnumSet.allOf(Direction.class)
        );
        var quads = ((CuboidSideAccessor) cube).getSides();
        // Shift the V coordinate of the lower half's top and bottom faces
        if (lower) for (var quad : quads) {
            // Quads whose vector has a Y component of at most 0.5 in magnitude are skipped, so
            // only the top and bottom faces are shifted.
            if (Math.abs(quad.f_104360_.y) <= 0.5f) continue;
            for (int i = 0; i < quad.f_104359_.length; i++) {
                var vertex = quad.f_104359_[i];
                // The shift is half the height in texture space; e.g. half 6 on a 64-pixel-high
                // texture subtracts 0.09375.
                quad.f_104359_[i] = vertex.m_104384_(vertex.f_104372_, vertex.f_104373_ - half / d.textureHeight);
            }
        }
        return quads;
    }

    public void pose(Vec3f rotation, Vec3f position, Vec3f scale, Vec3f parentRotation) {
        // Matrix steps apply to vertices in reverse order: move the pivot to the origin, scale,
        // apply this part's rotation, undo the parent's rotation, then move to the pivot plus the
        // position offset.
        this.transform.identity()
                .translate(position.getX(), this.pivotY + position.getY(), position.getZ())
                .rotate(new Quaternionf().rotationZYX(parentRotation.getZ(), parentRotation.getY(), parentRotation.getX()).invert())
                .rotateZYX(rotation.getZ(), rotation.getY(), rotation.getX())
                .scale(scale.getX(), scale.getY(), scale.getZ())
                .translate(0, -this.pivotY, 0);
    }

    public List<ModelPart.Polygon> getQuads() {
        // A new list is built on each call, holding the fixed quads unchanged and fresh copies of
        // the moving quads; 12 is the capacity for two six-face halves.
        var quads = new ArrayList<ModelPart.Polygon>(12);
        Collections.addAll(quads, this.fixed);
        for (var quad : this.moving) {
            var transformed = new ModelPart.Vertex[quad.f_104359_.length];
            for (int i = 0; i < transformed.length; i++) {
                var vertex = quad.f_104359_[i];
                var position = this.transform.transformPosition(new Vector3f(vertex.f_104371_));
                transformed[i] = new ModelPart.Vertex(
                        position.x,
                        position.y,
                        position.z,
                        vertex.f_104372_,
                        vertex.f_104373_
                );
            }
            // The constructor gets a clone and placeholder UV bounds; copying the transformed
            // vertices over its array afterwards keeps the UVs taken from the source quads.
            var newQuad = new ModelPart.Polygon(
                    transformed.clone(),
                    0,
                    0,
                    1,
                    1,
                    1,
                    1,
                    false,
                    Direction.UP
            );
            System.arraycopy(transformed, 0, newQuad.f_104359_, 0, transformed.length);
            // The quad's vector goes through the inverse transpose of the matrix's linear part and
            // is then normalized, the usual way to keep normals correct under non-uniform scale.
            new Matrix3f(this.transform)
                    .invert()
                    .transpose()
                    .transform(quad.f_104360_, newQuad.f_104360_)
                    .normalize();
            quads.add(newQuad);
        }
        return quads;
    }

    public void render(PoseStack.Pose entry, VertexConsumer vertices, float r, float g, float b, float a, int light, int overlay) {
        for (var quad : getQuads()) {
            Vector3f normal = entry.m_252943_().transform(new Vector3f(quad.f_104360_));
            for (var vertex : quad.f_104359_) {
                // Vertex positions are in model pixels, so they are divided by 16 before the entry
                // matrix is applied.
                Vector3f pos = entry.m_252922_().transformPosition(new Vector3f(vertex.f_104371_).div(16));
                vertices.m_5954_(
                        pos.x,
                        pos.y,
                        pos.z,
                        r,
                        g,
                        b,
                        a,
                        vertex.f_104372_,
                        vertex.f_104373_,
                        overlay,
                        light,
                        normal.x,
                        normal.y,
                        normal.z
                );
            }
        }
    }

    @Override
    public void copyState(ICuboid source) {
        // Only another PalBendCuboid can supply a matrix; for any other source this cuboid keeps
        // its own.
        if (source instanceof PalBendCuboid bendable) this.transform.set(bendable.transform);
    }

    void surfaceSegment(Vec3 start, Vec3 end, BiConsumer<Vec3, Vec3> emit) {
        // The pivot is passed in block units (pixels divided by 16), together with the torso flag
        // that decides which half moves.
        PalBendRendering.deformSegment(start, end, this.pivotY / 16.0, this.torso, this.transform, emit);
    }

    void transformHand(PoseStack pose) {
        PalBendRendering.applyPixelTransform(pose, this.transform);
    }

    public boolean disableAfterDraw() {
        return false;
    }
}
