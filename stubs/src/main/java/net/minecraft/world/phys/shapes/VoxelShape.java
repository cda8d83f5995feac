// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.VoxelShape, as the mod uses it. Not the real class: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty
    public List<AABB> m_83299_() { return boxes; } // toAabbs
    public AABB m_83215_() { // bounds
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.m_82367_(o);
        return b;
    }
    public double m_83288_(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : m_83215_().m_82340_(axis); } // min
    public double m_83297_(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : m_83215_().m_82374_(axis); } // max
    public VoxelShape m_83216_(double x, double y, double z) { return Shapes.of(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList()); } // move

    // the nearest entry of the segment from->to into this shape placed at pos, or null
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) { // clip
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.m_82338_(pos);
            boolean inside = box.m_82390_(from);
            // A start point inside a box is reported at the start itself; the game's clip reports
            // a point 0.001 of the way along the ray instead, and returns null at once for a
            // segment whose squared length is under 1.0E-7.
            Optional<Vec3> hit = inside ? Optional.of(from) : box.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = hit.get().m_82557_(from);
            if (d < bestDist) { bestDist = d; best = new BlockHitResult(hit.get(), face(box, hit.get(), from, to), pos, inside); }
        }
        return best;
    }
    private static Direction face(AABB box, Vec3 p, Vec3 from, Vec3 to) {
        double e = 1.0E-7;
        Vec3 d = to.m_82546_(from);
        if (Math.abs(p.f_82479_ - box.f_82288_) < e && d.f_82479_ > 0) return Direction.WEST;
        if (Math.abs(p.f_82479_ - box.f_82291_) < e && d.f_82479_ < 0) return Direction.EAST;
        if (Math.abs(p.f_82480_ - box.f_82289_) < e && d.f_82480_ > 0) return Direction.DOWN;
        if (Math.abs(p.f_82480_ - box.f_82292_) < e && d.f_82480_ < 0) return Direction.UP;
        if (Math.abs(p.f_82481_ - box.f_82290_) < e && d.f_82481_ > 0) return Direction.NORTH;
        if (Math.abs(p.f_82481_ - box.f_82293_) < e && d.f_82481_ < 0) return Direction.SOUTH;
        return Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_);
    }
}
