// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.ProjectileImpactEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

/** Cancelling is the same as ImpactResult.SKIP_ENTITY. */
@net.minecraftforge.eventbus.api.Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult { DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE }
    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) { super(projectile); this.ray = ray; this.projectile = projectile; }
    public HitResult getRayTraceResult() { return ray; }
    public Projectile getProjectile() { return projectile; }
    public ImpactResult getImpactResult() { return isCanceled() ? ImpactResult.SKIP_ENTITY : result; }
    public void setImpactResult(ImpactResult newResult) {
        this.result = newResult;
        if (newResult == ImpactResult.SKIP_ENTITY) setCanceled(true);
    }
    @Override
    public void setCanceled(boolean cancel) {
        super.setCanceled(cancel);
        if (!cancel && result == ImpactResult.SKIP_ENTITY) result = ImpactResult.DEFAULT;
    }
}
