/*
 * Hooks the tail of ModelPart.copyFrom, so after the method's own copying, PalBendRendering.copy
 * also carries the bend state from source to this part.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.PalBendRendering;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Copies the bend state along with {@code copyFrom}.
 */
@Mixin(ModelPart.class)
public abstract class PalBendModelPartMixin {

    @Inject(method = "copyFrom", at = @At("TAIL"))
    private void galdetra$copyPalBend(ModelPart source, CallbackInfo callback) {
        // The destination part comes first and the source second.
        PalBendRendering.copy((ModelPart) (Object) this, source);
    }
}
