/*
 * Hooks the lambda in Palladium's ProjectileAbility.tick that returns the spawned projectile. Each
 * spawned projectile is tagged with its shooter, power id and ability id for JutsuMastery. Spawns
 * that JutsuMastery counts as native casts are also reported to SharinganJutsuCopying as ninjutsu.
 */
package com.galdetra.mixin;

import com.galdetra.JutsuMastery;
import com.galdetra.SharinganJutsuCopying;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ProjectileAbility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProjectileAbility.class, remap = false)
public abstract class SharinganProjectileCopyMixin {
  @Inject(
      method = "lambda$tick$0",
      at = @At("RETURN"))
  private static void galdetra$performed(
      LivingEntity entity,
      AbilityInstance instance,
      ServerLevel level,
      Entity projectile,
      CallbackInfoReturnable<Entity> callback) {
    // A null return means no projectile was spawned, so nothing is tagged or reported.
    if (callback.getReturnValue() != null) {
      JutsuMastery.tagProjectile(callback.getReturnValue(), entity,
          instance.getHolder().getPower().getId().toString(),
          instance.getConfiguration().getId());
    }
    // Tagging happens for every projectile, but only native casts feed Sharingan copying.
    if (callback.getReturnValue() != null && JutsuMastery.nativeCast(instance)) {
      SharinganJutsuCopying.performed(entity,
          instance.getHolder().getPower().getId(),
          instance.getConfiguration().getId(), SharinganJutsuCopying.Category.NINJUTSU);
    }
  }
}
