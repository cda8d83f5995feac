package com.galdetra.mixin.client;

import com.galdetra.client.RaimeiBodyLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the body lightning layer to every living-entity renderer with a humanoid model.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class RaimeiBodyLayerMixin {

    /**
     * At the end of the base constructor the model is set. Subclass renderers add their own layers
     * after this one.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void galdetra$bodyLightning(CallbackInfo callback) {
        LivingEntityRenderer renderer = (LivingEntityRenderer) (Object) this;
        // Only humanoid models get the layer.
        if (renderer.m_7200_() instanceof HumanoidModel) {
            // Each renderer gets its own layer instance, bound to that renderer.
            renderer.m_115326_(new RaimeiBodyLayer<>(renderer));
        }
    }
}
