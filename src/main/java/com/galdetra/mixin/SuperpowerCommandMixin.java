/*
 * Reroutes Palladium's superpower command through CommandPowerRemoval. Removal and replacement use
 * CommandPowerRemoval.remove instead of SuperpowerUtil's removal, and adding and setting clear the
 * power's removal marker afterwards. The query and the owned-power suggestions list
 * CommandPowerRemoval.visibleIds. That marker is what the PowerHandler and PowerCollector hooks
 * check.
 */
package com.galdetra.mixin;

import com.galdetra.CommandPowerRemoval;

import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.command.SuperpowerCommand;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.util.property.PalladiumProperty;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SuperpowerCommand.class, remap = false)
public abstract class SuperpowerCommandMixin {
  @Redirect(
      method = { "removeSuperpower", "replaceSuperpower" },
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/threetag/palladium/power/SuperpowerUtil;"
                      + "removeSuperpowersByIds(Lnet/minecraft/world/entity/LivingEntity;"
                      + "Ljava/util/function/Predicate;)I"))
  private static int galdetra$removePowers(
      LivingEntity entity, Predicate<ResourceLocation> predicate) {
    // The returned count stands in for the removal count the command would otherwise have used.
    return CommandPowerRemoval.remove(entity, predicate);
  }

  @Redirect(
      method = { "addSuperpower", "replaceSuperpower" },
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/threetag/palladium/power/SuperpowerUtil;"
                      + "addSuperpower(Lnet/minecraft/world/entity/LivingEntity;"
                      + "Lnet/threetag/palladium/power/Power;)Z"))
  private static boolean galdetra$addPower(LivingEntity entity, Power power) {
    // addSuperpower always runs first. A failure still counts as success when the power is marked
    // removed yet still held, such as a power removed by this command and then added again; the
    // marker is then cleared.
    if (SuperpowerUtil.addSuperpower(entity, power)
        || (CommandPowerRemoval.isRemoved(entity, power.getId())
            && SuperpowerUtil.hasSuperpower(entity, power))) {
      CommandPowerRemoval.restore(entity, power.getId());
      return true;
    }
    return false;
  }

  @Redirect(
      method = "setSuperpower",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/threetag/palladium/power/SuperpowerUtil;"
                      + "setSuperpower(Lnet/minecraft/world/entity/LivingEntity;"
                      + "Lnet/threetag/palladium/power/Power;)V"))
  private static void galdetra$setPower(LivingEntity entity, Power power) {
    SuperpowerUtil.setSuperpower(entity, power);
    // The marker is cleared after setting, so the power is no longer treated as removed.
    CommandPowerRemoval.restore(entity, power.getId());
  }

  @Redirect(
      method = "querySuperpowers",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/threetag/palladium/power/SuperpowerUtil;"
                      + "getSuperpowerIds(Lnet/minecraft/world/entity/LivingEntity;)"
                      + "Ljava/util/Collection;"))
  private static Collection<ResourceLocation> galdetra$queryPowers(
      LivingEntity entity) {
    // The query lists whatever visibleIds returns for the entity instead of every superpower id.
    return CommandPowerRemoval.visibleIds(entity);
  }

  @ModifyConstant(
      method = "lambda$querySuperpowers$21",
      constant = @Constant(intValue = 3))
  private static int galdetra$querySeparatorLength(int vanilla) {
    // The constant 3 in the query's lambda becomes 2, the length of the comma-and-space separator.
    return ", ".length();
  }

  @Redirect(
      method = "lambda$static$1",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/threetag/palladium/util/property/PalladiumProperty;get(Lnet/minecraft/world/entity/Entity;)Ljava/lang/Object;"))
  private static Object galdetra$suggestOwnedPowers(PalladiumProperty<?> property, Entity entity) {
    // Suggestions for living entities come from visibleIds; other entities still get the property
    // value.
    return entity instanceof LivingEntity living
        ? CommandPowerRemoval.visibleIds(living)
        : property.get(entity);
  }
}
