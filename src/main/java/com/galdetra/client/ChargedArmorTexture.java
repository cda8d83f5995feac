/*
 * Builds a greyscale copy of the vanilla creeper armour texture and registers it under a mod
 * location the first time it is asked for. Each pixel's colour is replaced by a grey weighted
 * toward its brightest channel, and the alpha is kept.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads its pixels from the creeper texture but is registered under MASK, so both stay available.
 */
final class ChargedArmorTexture extends SimpleTexture {
    static final ResourceLocation CREEPER = new ResourceLocation("minecraft",
            "textures/entity/creeper/creeper_armor.png");
    private static final ResourceLocation MASK = new ResourceLocation(
            "galdetra", "textures/entity/lightning/charged_armor_mask.png");

    private ChargedArmorTexture() { super(CREEPER); }

    /**
     * Registers only when nothing is yet stored under MASK; later calls reuse the loaded texture.
     */
    static ResourceLocation mask() {
        var textures = Minecraft.m_91087_().m_91097_();
        if (textures.m_174786_(MASK, null) == null)
            textures.m_118495_(MASK, new ChargedArmorTexture());
        return MASK;
    }

    @Override
    protected TextureImage m_6335_(ResourceManager resources) {
        // The loaded image is rewritten in place before upload.
        TextureImage image = super.m_6335_(resources);
        try {
            NativeImage pixels = image.m_118158_();
            for (int y = 0; y < pixels.m_85084_(); y++) {
                for (int x = 0; x < pixels.m_84982_(); x++) {
                    int value = pixels.m_84985_(x, y);
                    // Pixels are packed ABGR, so the low byte is red and the top byte alpha, which
                    // the write keeps.
                    int red = value & 0xFF;
                    int green = value >> 8 & 0xFF;
                    int blue = value >> 16 & 0xFF;
                    int sky = Math.max(red, Math.max(green, blue));
                    // Weighted toward the brightest channel: r=200, g=100, b=50 gives (600 + 350)
                    // / 6 = 158. Pure white stays 255.
                    int white = (sky * 3 + red + green + blue) / 6;
                    pixels.m_84988_(x, y, (value & 0xFF000000) | white * 0x010101);
                }
            }
            return image;
        } catch (IOException exception) {
            // A read failure becomes a texture image carrying the exception instead of
            // propagating.
            return new TextureImage(exception);
        }
    }
}
