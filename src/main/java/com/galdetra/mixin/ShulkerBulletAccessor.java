/*
 * Exposes ShulkerBullet's homing state: its target entity and target UUID can be set, and
 * selectNextMoveDirection can be called for a given axis.
 */
package com.galdetra.mixin;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ShulkerBullet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ShulkerBullet.class)
public interface ShulkerBulletAccessor {
  @Accessor("finalTarget")
  void galdetra$setTarget(Entity target);

  @Accessor("targetId")
  void galdetra$setTargetId(UUID targetId);

  @Invoker("selectNextMoveDirection")
  void galdetra$selectDirection(Direction.Axis axis);
}
