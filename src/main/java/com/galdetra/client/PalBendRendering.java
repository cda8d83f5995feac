/*
 * Poses bendylib cuboids with a bend driven by PAL animation data, and reads that bend back for
 * other render code. apply reads the bend channels from an animation source, registers a
 * PalBendCuboid mutator under one key on each cuboid and poses it. copy mirrors that mutator's
 * state onto another part. surfaceBend, transformHand and transformLowerLimb look only at a part's
 * first cuboid and its active mutator. deformSegment and surfacePoint bend line segments with a
 * pose matrix from the caller, splitting each segment where it crosses the pivot.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.Vec3f;

import io.github.kosmx.bendylib.ModelPartAccessor;
import io.github.kosmx.bendylib.MutableCuboid;
import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.accessors.IModelPartAccessor;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PalBendRendering {
    /**
     * One mutator key is used both to register the bend and to recognise it, so copy only
     * transfers state that apply created.
     */
    private static final String MUTATOR = "galdetra:pal_helper_bend";
    private PalBendRendering() {}
    /** Returns the bend cuboid active on the part's first cuboid, or null if there is none. */
    static PalBendCuboid surfaceBend(ModelPart part) {
        // Returns null for parts that are not bendylib accessors or that have no cuboids, before
        // get(0) is reached.
        if (!(part instanceof IModelPartAccessor) || ModelPartAccessor.getCuboids(part).isEmpty()) return null;
        var mutator = ((MutableCuboid) ModelPartAccessor.getCuboids(part).get(0)).getActiveMutator();
        return mutator != null && mutator.m_14419_() instanceof PalBendCuboid cuboid ? cuboid : null;
    }
    /** Splits a segment at the bend pivot; the moving side's endpoints are passed through the bend
     * transform, the other side is handed on unchanged. */
    public static void deformSegment(Vec3 a, Vec3 b, double pivot, boolean upperMoves, Matrix4f pose,
            BiConsumer<Vec3, Vec3> out) {
        // Only a segment that strictly straddles the pivot is split; a segment with an endpoint
        // exactly on the pivot goes on to the side test.
        if ((a.f_82480_ < pivot && b.f_82480_ > pivot) || (b.f_82480_ < pivot && a.f_82480_ > pivot)) {
            // The fraction along the segment where it meets the pivot: with a at 0, b at 1 and the
            // pivot at 0.25, the fraction is 0.25.
            Vec3 crossing = a.m_165921_(b, (pivot - a.f_82480_) / (b.f_82480_ - a.f_82480_));
            // Setting the compared coordinate to exactly the pivot stops rounding from leaving
            // either half straddling it again, so each recursion ends after one split.
            Vec3 split = new Vec3(crossing.f_82479_, pivot, crossing.f_82481_);
            deformSegment(a, split, pivot, upperMoves, pose, out);
            deformSegment(split, b, pivot, upperMoves, pose, out);
            return;
        }
        // After any split, both endpoints lie on one side or on the pivot, so the midpoint decides
        // the side. With upperMoves set, segments whose midpoint is below the pivot are bent;
        // otherwise the segments above it are bent.
        boolean bentSide =
                upperMoves ? (a.f_82480_ + b.f_82480_) * 0.5 < pivot : (a.f_82480_ + b.f_82480_) * 0.5 > pivot;
        if (bentSide) out.accept(surfacePoint(a, pose), surfacePoint(b, pose));
        else out.accept(a, b);
    }
    private static Vec3 surfacePoint(Vec3 point, Matrix4f pose) {
        // The pose works in units sixteen times the Vec3 units, so the point is scaled up,
        // transformed and scaled back down. For example, 0.5 becomes 8 before the transform.
        Vector3f bent = pose.transformPosition(new Vector3f((float) point.f_82479_ * 16, (float) point.f_82480_ * 16,
                (float) point.f_82481_ * 16));
        return new Vec3(bent.x / 16, bent.y / 16, bent.z / 16);
    }
    /** Applies the active bend cuboid's hand transform to the pose, if the arm has one. */
    public static void transformHand(PoseStack pose, ModelPart arm) {
        List<ModelPart.Cube> cubes = ModelPartAccessor.getCuboids(arm);
        if (cubes.isEmpty()) return;
        // Checks only the first cuboid's active mutator, as surfaceBend does, but without the
        // accessor check.
        var mutator = ((MutableCuboid) cubes.get(0)).getActiveMutator();
        if (mutator != null && mutator.m_14419_() instanceof PalBendCuboid bend) bend.transformHand(pose);
    }
    /** Applies the lower-limb transform of either a bend cuboid or a non-zero bendylib bend. */
    static void transformLowerLimb(PoseStack pose, ModelPart limb) {
        // A missing first cuboid gives null here, so limbs with no cuboids return early.
        MutableCuboid cuboid = (MutableCuboid) ModelPartAccessor.optionalGetCuboid(limb, 0).orElse(null);
        var mutator = cuboid == null ? null : cuboid.getActiveMutator();
        if (mutator == null) return;
        // A PalBendCuboid applies its hand transform. A plain bendylib bend is applied only when
        // the bend is non-zero, with a vertex callback that does nothing, so only the returned
        // matrix is used.
        if (mutator.m_14419_() instanceof PalBendCuboid bend) bend.transformHand(pose);
        else if (mutator.m_14419_() instanceof BendableCuboid bendable && bendable.getBend() != 0f)
            applyPixelTransform(pose, bendable.applyBend(bendable.getBendAxis(), bendable.getBend(), p -> {}));
    }
    static void applyPixelTransform(PoseStack pose, Matrix4f matrix4f) {
        // Works on a copy so that rescaling the translation does not change the caller's matrix.
        matrix4f = new Matrix4f(matrix4f);
        // Divides the translation by 16 to convert the bend's pixel units to pose units; rotation
        // and scale are unchanged.
        matrix4f.m30(matrix4f.m30() / 16f).m31(matrix4f.m31() / 16f).m32(matrix4f.m32() / 16f);
        pose.m_252931_(matrix4f);
        // Normals use the inverse transpose of the 3x3 part, so a non-uniform scale still leaves
        // them perpendicular to the surfaces.
        pose.m_85850_().m_252943_().mul(new Matrix3f(matrix4f).invert().transpose());
    }
    public static void apply(AnimationProcessor anim, String limb, ModelPart part) {
        apply(anim::get3DTransform, limb, part);
    }
    /** Reads the PAL bend channels of `limb` and poses a bend cuboid on every cuboid of `part`. */
    static void apply(Transform anim, String limb, ModelPart part) {
        // Limbs not listed in PalBendAnimation.PARTS have no PAL bend and are skipped.
        String palPart = PalBendAnimation.PARTS.get(limb);
        if (palPart == null) return;
        String bone = palPart + "_bend";
        // The X component of this channel acts as an on switch; zero, which is also the fallback,
        // leaves the cuboids unposed.
        if (anim.get3DTransform("galdetra:pal_bend/" + bone, TransformType.POSITION, Vec3f.ZERO).getX() == 0f) return;
        Vec3f angles = anim.get3DTransform(bone, TransformType.ROTATION, Vec3f.ZERO);
        Vec3f onBend = anim.get3DTransform(bone, TransformType.POSITION, Vec3f.ZERO);
        // The scale bias falls back to 1,1,1 when the channel is absent.
        Vec3f bias = anim.get3DTransform("galdetra:pal_scale/" + bone, TransformType.POSITION, new Vec3f(1, 1, 1));
        // When this flag is set, the part's own rotation fields are passed to pose; otherwise zero
        // is passed.
        boolean entityRotation = anim.get3DTransform("galdetra:pal_entity_rotation/" + bone, TransformType.POSITION, Vec3f.ZERO).getX() != 0f;
        for (var cuboid : ModelPartAccessor.getCuboids(part)) {
            MutableCuboid mutable = (MutableCuboid) cuboid;
            // The mutator is registered once per cuboid and then reused; for the torso, a flag is
            // passed to its constructor.
            if (!mutable.hasMutator(MUTATOR))
                mutable.registerMutator(MUTATOR, data -> new PalBendCuboid(data, limb.equals("torso")));
            ((PalBendCuboid) mutable.getAndActivateMutator(MUTATOR)).pose(angles, onBend, bias, entityRotation ?
                    new Vec3f(part.f_104203_, part.f_104204_, part.f_104205_) : Vec3f.ZERO);
        }
    }
    /** Mirrors active bend state from `source` onto the matching cuboids of `target`. */
    public static void copy(ModelPart target, ModelPart source) {
        List<ModelPart.Cube> from = ModelPartAccessor.getCuboids(source), to = ModelPartAccessor.getCuboids(target);
        // Cuboids are paired by index up to the length of the shorter list, so extra cuboids on
        // either part are left alone.
        int count = Math.min(from.size(), to.size());
        for (int i = 0; i < count; i++) {
            var state = ((MutableCuboid) from.get(i)).getActiveMutator();
            // Skips cuboids that have no active mutator or whose active mutator is under another
            // key.
            if (state == null || !MUTATOR.equals(state.m_14418_())) continue;
            MutableCuboid dst = (MutableCuboid) to.get(i);
            // The target reuses the source's builder, so both parts hold the same kind of cuboid
            // before the state is copied.
            if (!dst.hasMutator(MUTATOR)) dst.registerMutator(MUTATOR, ((MutableCuboid) from.get(i)).getCuboidBuilder(MUTATOR));
            dst.getAndActivateMutator(MUTATOR).copyState(state.m_14419_());
        }
    }
    /**
     * A channel lookup with a fallback value, so apply can read from an AnimationProcessor through
     * a method reference or from any other source.
     */
    interface Transform { Vec3f get3DTransform(String channel, TransformType type, Vec3f fallback); }
}
