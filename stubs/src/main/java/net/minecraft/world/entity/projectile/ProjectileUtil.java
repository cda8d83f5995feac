// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ProjectileUtil, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}
    /** The entity (other than the shooter) whose inflated box the segment start-end meets first, within maxDistSqr. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr; Entity found = null; Vec3 at = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB b = e.m_20191_().m_82400_(e.m_6143_());
            Optional<Vec3> clip = b.m_82371_(start, end);
            if (b.m_82390_(start)) { if (best >= 0.0) { found = e; at = clip.orElse(start); best = 0.0; } continue; }
            // Unlike the game, an entity sharing the shooter's root vehicle is not passed over
            // here, so the shooter's mount or a fellow rider can be returned.
            if (clip.isPresent()) { double d = start.m_82557_(clip.get()); if (d < best || best == 0.0) { found = e; at = clip.get(); best = d; } }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE; Entity found = null;
        for (Entity e : level.m_6249_(projectile, box, filter)) {
            AABB b = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> clip = b.m_82371_(start, end);
            if (clip.isPresent()) { double d = start.m_82557_(clip.get()); if (d < best) { found = e; best = d; } }
        }
        return found == null ? null : new EntityHitResult(found);
    }
}
