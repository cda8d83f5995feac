/*
 * Hooks the end of every LivingEntityRenderer constructor, so the layer is added once per renderer
 * instance, after the renderer's own setup.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.NpcWingsLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the cosmetic wings layer to every living-entity renderer with a humanoid model.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class NpcWingsLayerMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void galdetra$cosmeticWings(CallbackInfo callback) {
        LivingEntityRenderer renderer = (LivingEntityRenderer) (Object) this;
        // The check runs when construction is finished. Renderers whose model is not humanoid get
        // no wings layer.
        if (renderer.m_7200_() instanceof HumanoidModel) {
            renderer.m_115326_(new NpcWingsLayer(renderer));
        }
    }
}
