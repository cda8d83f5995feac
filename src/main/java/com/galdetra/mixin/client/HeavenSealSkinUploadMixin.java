/*
 * After an HttpTexture finishes uploading its image, passes that texture to both
 * HeavenSealTextures and TenTailsJinchurikiSkin through their skinUploaded hooks.
 */
package com.galdetra.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.galdetra.client.HeavenSealTextures;
import com.galdetra.client.TenTailsJinchurikiSkin;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HttpTexture.class)
public abstract class HeavenSealSkinUploadMixin {

    /**
     * At RETURN the upload has already completed. Only the texture itself is handed on, not the
     * image argument.
     */
    @Inject(method = "upload", at = @At("RETURN"))
    private void galdetra$refreshHeavenSealSkin(NativeImage image, CallbackInfo callback) {
        HeavenSealTextures.skinUploaded((AbstractTexture) (Object) this);
        TenTailsJinchurikiSkin.skinUploaded((AbstractTexture) (Object) this);
    }
}
