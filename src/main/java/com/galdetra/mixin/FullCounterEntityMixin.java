/*
 * While FullCounter.attackSource returns a caster, velocity changes and fire on other entities are
 * intercepted. They are blocked outright when GreenPerfectCube.separates the caster and target.
 * Otherwise FullCounter's capture methods decide, and a true result cancels the vanilla effect.
 */
package com.galdetra.mixin;

import com.galdetra.FullCounter;
import com.galdetra.GreenPerfectCube;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class FullCounterEntityMixin {
    @Inject(method = "setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void galdetra$absorbForce(Vec3 motion, CallbackInfo ci) {
        LivingEntity caster = FullCounter.attackSource();
        // Because of short-circuiting, captureMotion is not called when the cube already separates
        // caster and target.
        if (caster != null && (GreenPerfectCube.separates(caster, (Entity) (Object) this)
                || FullCounter.captureMotion(caster, (Entity) (Object) this, motion))) {
            ci.cancel();
        }
    }

    @Inject(method = "setSecondsOnFire", at = @At("HEAD"), cancellable = true)
    private void galdetra$absorbFire(int seconds, CallbackInfo ci) {
        LivingEntity caster = FullCounter.attackSource();
        // Only living targets are handled. The lambda lets FullCounter reapply the fire later with
        // scaled duration, for example 5 seconds at scale 0.5 rounds to 3.
        if (caster != null && (Object) this instanceof LivingEntity living
                && (GreenPerfectCube.separates(caster, living)
                || FullCounter.captureImpact(caster, living,
                (owner, target, scale) -> target.m_20254_(Math.round(seconds * scale))))) {
            ci.cancel();
        }
    }
}
