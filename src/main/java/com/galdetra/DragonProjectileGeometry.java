/*
 * Models a segmented dragon projectile as ten axis-aligned boxes, a head plus nine body segments,
 * laid along its velocity and bent by a wiggle that depends on time. sweep merges each box with
 * its shape one tick later, casts it along the current movement against blocks and records the
 * nearest blocking fraction. targets then takes that Flight and keeps the living entities that any
 * box touches before that fraction, so sweep must run first with the same movement.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DragonProjectileGeometry {
    private DragonProjectileGeometry() {}

    /**
     * Wiggle angles in radians: yaw swings by up to 0.12 and pitch by up to 0.04, with each
     * segment lagging the previous one by 0.65 and 0.5 in phase, so a wave travels down the body.
     */
    public static float yaw(float time, int segment) {
        return (float) Math.sin(time * 0.22 - segment * 0.65) * 0.12F;
    }

    public static float pitch(float time, int segment) {
        return (float) Math.cos(time * 0.16 - segment * 0.5) * 0.04F;
    }

    /**
     * wall is null and blockedAt is positive infinity when no box hits a block; otherwise
     * blockedAt is the smallest clamped fraction of the movement, between 0 and 1.
     */
    public record Flight(List<AABB> boxes, BlockHitResult wall, double blockedAt) {}

    public static Flight sweep(Entity dragon) {
        List<AABB> boxes = boxes(dragon, dragon.f_19797_);
        List<AABB> next = boxes(dragon, dragon.f_19797_ + 1);
        Vec3 movement = dragon.m_20184_();
        double length = movement.m_82556_();
        double nearest = Double.POSITIVE_INFINITY;
        BlockHitResult wall = null;
        for (int i = 0; i < boxes.size(); i++) {
            // Merging this tick's box with next tick's box covers the wiggle between the two
            // poses; the merged boxes replace the originals in the returned list.
            AABB box = boxes.get(i).m_82367_(next.get(i));
            boxes.set(i, box);
            Vec3 centre = box.m_82399_();
            // The filter rejects every entity, so only blocks can stop the sweep.
            HitResult hit = AbilityCollision.sweep(dragon.m_9236_(), dragon, centre, centre.m_82549_(movement), half(box), entity -> false);
            if (hit instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK) {
                // The hit offset is projected onto movement, divided by m_82556_ and clamped to
                // 0..1, and near-zero movement gives 0. For movement (0,0,1) and a hit 0.4 ahead
                // of the centre, the fraction is 0.4.
                double fraction = length < 1.0e-12 ? 0.0
                        : Math.max(0.0, Math.min(1.0, block.m_82450_().m_82546_(centre).m_82526_(movement) / length));
                if (fraction < nearest) {
                    nearest = fraction;
                    // The wall point is set along the dragon's own position rather than the box
                    // centre, and keeps the face and block of the hit.
                    wall = new BlockHitResult(dragon.m_20182_().m_82549_(movement.m_82490_(fraction)),
                            block.m_82434_(), block.m_82425_(), block.m_82436_());
                }
            }
        }
        return new Flight(boxes, wall, nearest);
    }

    public static List<LivingEntity> targets(Projectile dragon, Flight flight) {
        Vec3 movement = dragon.m_20184_();
        // Broad phase: the union of all boxes, stretched along movement with m_82369_.
        AABB broad = flight.boxes.get(0);
        for (AABB box : flight.boxes) broad = broad.m_82367_(box);
        broad = broad.m_82369_(movement);
        List<LivingEntity> hits = new ArrayList<>();
        // Excludes the owner and entities that are not m_6084_; with a living owner only
        // WaterReleaseJutsus enemies of that owner pass, otherwise every other living entity does.
        for (LivingEntity target : dragon.m_9236_().m_6443_(LivingEntity.class, broad,
                entity -> entity != dragon.m_19749_() && entity.m_6084_()
                        && (!(dragon.m_19749_() instanceof LivingEntity owner)
                        || WaterReleaseJutsus.enemy(owner, entity)))) {
            for (AABB box : flight.boxes) {
                Vec3 centre = box.m_82399_();
                Vec3 half = half(box);
                // Growing the target by the part's half extents turns the box-against-box test
                // into a point or segment test from the part centre.
                AABB expanded = target.m_20191_().m_82377_(half.f_82479_, half.f_82480_, half.f_82481_);
                // A part already overlapping the target counts as contact at the start of the move;
                // otherwise the swept path is tested. Contact must come before any wall hit.
                Optional<Vec3> contact = expanded.m_82390_(centre) ? Optional.of(centre)
                        : expanded.m_82371_(centre, centre.m_82549_(movement));
                if (contact.isEmpty()) continue;
                double length = movement.m_82556_();
                double fraction = length < 1.0e-12 ? 0.0 : contact.get().m_82546_(centre).m_82526_(movement) / length;
                // Unlike in sweep, this fraction is not clamped, and the 1e-7 margin drops
                // contacts that tie with the wall. One accepted part is enough, so each target is
                // listed once.
                if (fraction >= flight.blockedAt - 1.0e-7) continue;
                hits.add(target);
                break;
            }
        }
        return hits;
    }

    /**
     * Boxes are in model units scaled by 0.045 and turned by yaw and pitch taken from the
     * movement; zero movement gives yaw and pitch of 0. The head spans 22 by 25 by 29 units, about
     * 0.99 by 1.13 by 1.31 blocks before rotation.
     */
    public static List<AABB> boxes(Entity dragon, float time) {
        List<AABB> result = new ArrayList<>(10);
        Vec3 movement = dragon.m_20184_();
        float yaw = (float) Math.atan2(-movement.f_82479_, -movement.f_82481_);
        float pitch = (float) Math.atan2(movement.f_82480_, movement.m_165924_());
        float scale = 0.045F;
        Matrix4f matrix = new Matrix4f().rotateY(yaw).rotateX(pitch).scale(scale);
        result.add(transform(new AABB(-11, -6, -26, 11, 19, 3), matrix).m_82383_(dragon.m_20182_()));
        Matrix4f transform = new Matrix4f(matrix);
        // transform is reused, so each segment's rotation about its pivot stacks on all earlier
        // ones and the body bends as a chain. Pivots run 2, 14, ..., 98, half-sizes shrink from 7
        // to 3 units, and each segment is 14 units long.
        for (int i = 0; i < 9; i++) {
            float pivot = 2 + i * 12;
            float radius = 7.0F - i * 0.5F;
            transform.translate(0, 0, pivot)
                    .rotateY(yaw(time, i))
                    .rotateX(pitch(time, i))
                    .translate(0, 0, -pivot);
            result.add(transform(new AABB(-radius, -radius, pivot, radius, radius, pivot + 14),
                    transform).m_82383_(dragon.m_20182_()));
        }
        return result;
    }

    private static Vec3 half(AABB box) {
        return new Vec3(box.m_82362_() * 0.5, box.m_82376_() * 0.5, box.m_82385_() * 0.5);
    }

    /**
     * Transforms all eight corners, picked by bits 0 to 2 of i, and returns their bounds, so a
     * rotated box grows to enclose the turned shape.
     */
    private static AABB transform(AABB box, Matrix4f matrix) {
        double lowX = Double.POSITIVE_INFINITY, lowY = lowX, lowZ = lowX;
        double highX = Double.NEGATIVE_INFINITY, highY = highX, highZ = highX;
        for (int i = 0; i < 8; i++) {
            Vector3f point = new Vector3f(
                    (float) ((i & 1) == 0 ? box.f_82288_ : box.f_82291_),
                    (float) ((i & 2) == 0 ? box.f_82289_ : box.f_82292_),
                    (float) ((i & 4) == 0 ? box.f_82290_ : box.f_82293_));
            matrix.transformPosition(point);
            lowX = Math.min(lowX, point.x); highX = Math.max(highX, point.x);
            lowY = Math.min(lowY, point.y); highY = Math.max(highY, point.y);
            lowZ = Math.min(lowZ, point.z); highZ = Math.max(highZ, point.z);
        }
        return new AABB(lowX, lowY, lowZ, highX, highY, highZ);
    }
}
