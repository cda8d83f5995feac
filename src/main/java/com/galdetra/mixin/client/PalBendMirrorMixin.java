/*
 * While PlayerAnimator's MirrorModifier is enabled, rewrites the part id argument of
 * get3DTransform through PalBendAnimation.mirrorHelper before the method body reads it.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.PalBendAnimation;

import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = MirrorModifier.class, remap = false)
public abstract class PalBendMirrorMixin {

    @Shadow
    public abstract boolean isEnabled();

    @ModifyVariable(method = "get3DTransform", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private String galdetra$mirrorHelper(String partId) {
        // When mirroring is off, the id is returned unchanged.
        return isEnabled() ? PalBendAnimation.mirrorHelper(partId) : partId;
    }
}
