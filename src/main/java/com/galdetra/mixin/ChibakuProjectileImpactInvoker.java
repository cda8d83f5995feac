/*
 * Exposes Projectile's onHit as galdetra$impact, so other code can force a projectile's impact by
 * casting it to this interface.
 */
package com.galdetra.mixin;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface ChibakuProjectileImpactInvoker {
    @Invoker("onHit")
    void galdetra$impact(HitResult result);
}
