/*
 * Runs at the tail of PlayerAnimator's updatePart, after that method has finished with the part.
 * It hands the applier, part id and part to PalBendRendering.apply.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.PalBendRendering;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the bend after PlayerAnimator has updated a model part.
 */
@Mixin(value = AnimationApplier.class, remap = false)
public abstract class PalBendAnimationApplierMixin {

    @Inject(method = "updatePart", at = @At("TAIL"))
    private void galdetra$palBend(String partId, ModelPart part, CallbackInfo callback) {
        // This fires on every part update, so whatever apply does repeats for each part
        // PlayerAnimator touches.
        PalBendRendering.apply((AnimationApplier) (Object) this, partId, part);
    }
}
