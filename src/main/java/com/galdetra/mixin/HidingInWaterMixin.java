/*
 * Makes isInvisible report true for a player that HidingInWaterJutsu.isConcealed says is
 * concealed. Otherwise vanilla's result stands.
 */
package com.galdetra.mixin;

import com.galdetra.HidingInWaterJutsu;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class HidingInWaterMixin {
    /**
     * At RETURN, this can only turn false into true, never hide an invisibility vanilla already
     * set.
     */
    @Inject(method = "isInvisible", at = @At("RETURN"), cancellable = true)
    private void galdetra$hideInWater(CallbackInfoReturnable<Boolean> callback) {
        if ((Object) this instanceof Player player && HidingInWaterJutsu.isConcealed(player))
            callback.setReturnValue(true);
    }
}
