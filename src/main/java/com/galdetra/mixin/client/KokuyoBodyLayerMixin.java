package com.galdetra.mixin.client;

import com.galdetra.client.KokuyoBodyLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the obsidian body layer to every living-entity renderer with a humanoid model.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class KokuyoBodyLayerMixin {

    /**
     * Runs at the end of LivingEntityRenderer's own constructor. The model is already set, and
     * subclass renderers add their layers after this one.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void galdetra$obsidian(CallbackInfo callback) {
        LivingEntityRenderer renderer = (LivingEntityRenderer) (Object) this;
        // Only humanoid models get the layer.
        if (renderer.m_7200_() instanceof HumanoidModel) {
            // A new layer instance is made for each renderer and tied to it.
            renderer.m_115326_(new KokuyoBodyLayer<>(renderer));
        }
    }
}
