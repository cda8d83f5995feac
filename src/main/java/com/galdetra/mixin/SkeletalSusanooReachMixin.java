/*
 * While SusanooPunches.active reports a player as active, Better Combat's current attack is
 * rebuilt. The hand, combo, item and weapon attributes stay the same, except that the attack range
 * is raised by 3.0.
 */
package com.galdetra.mixin;

import com.galdetra.SusanooPunches;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerAttackHelper.class, remap = false)
public abstract class SkeletalSusanooReachMixin {
  @Inject(method = "getCurrentAttack", at = @At("RETURN"), cancellable = true)
  private static void galdetra$extendedReach(
      Player player, int combo, CallbackInfoReturnable<AttackHand> callback) {
    AttackHand hand = callback.getReturnValue();
    // A null hand means there is no attack, so there is nothing to extend.
    if (hand == null || !SusanooPunches.active(player)) return;
    WeaponAttributes original = hand.attributes();
    // WeaponAttributes is rebuilt rather than changed in place; for example, an attack range of
    // 2.5 becomes 5.5.
    WeaponAttributes extended = new WeaponAttributes(
        original.attackRange() + 3.0D, original.pose(), original.offHandPose(),
        original.two_handed(), original.category(), original.attacks());
    callback.setReturnValue(new AttackHand(
        hand.attack(), hand.combo(), hand.isOffHand(), extended, hand.itemStack()));
  }
}
