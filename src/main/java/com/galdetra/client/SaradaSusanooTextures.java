/*
 * Produces recolored copies of textures, cached per base location and mode. maroon and skin both
 * call recolor, which on first request reads the base image, maps each pixel's brightness onto a
 * red-blue ramp and registers the result as a dynamic texture. A client reload listener releases
 * generated textures and empties the cache, so later requests rebuild from reloaded resources.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Recolors textures into a maroon palette by brightness, optionally keeping the eyes white. */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SaradaSusanooTextures {
    private static final Map<Key, ResourceLocation> TEXTURES = new HashMap<>();

    private SaradaSusanooTextures() {}

    public static ResourceLocation maroon(ResourceLocation base) {
        return recolor(base, false);
    }

    public static ResourceLocation skin(ResourceLocation base) {
        return recolor(base, true);
    }

    private static ResourceLocation recolor(ResourceLocation base, boolean preserveFacialFeatures) {
        return TEXTURES.computeIfAbsent(new Key(base, preserveFacialFeatures), key -> {
            ResourceLocation source = key.base();
            final var minecraft = Minecraft.m_91087_();
            try (InputStream stream = minecraft.m_91098_().m_215595_(source)) {
                NativeImage image = NativeImage.m_85058_(stream);
                for (int y = 0; y < image.m_85084_(); y++)
                    for (int x = 0; x < image.m_84982_(); x++) {
                        int abgr = image.m_84985_(x, y);
                        int u64 = x * 64 / image.m_84982_();
                        int v64 = y * 64 / image.m_85084_();
                        // Pixel coordinates are scaled onto a 64 by 64 grid, so with the flag set
                        // the eye cells, row 12 at columns 9–10 and 13–14, are found at any
                        // resolution: on a 128 wide image x 20 is column 10.
                        boolean eye = preserveFacialFeatures && v64 >= 12 && v64 < 13
                            && ((u64 >= 9 && u64 < 11) || (u64 >= 13 && u64 < 15));
                        // Brightness is the largest of the three color bytes; alpha is ignored.
                        int light = Math.max(abgr & 255, Math.max(abgr >>> 8 & 255, abgr >>> 16 & 255));
                        // In ABGR order this sets red to 128·light/255 and blue to 32·light/255
                        // with green zero, so light 255 gives red 128 and blue 32; eye pixels
                        // become white.
                        int byteAbgr = eye ? 0xFF_FF_FF : 32 * light / 255 << 16 | 128 * light / 255;
                        image.m_84988_(x, y, abgr & 0xFF_00_00_00 | byteAbgr);
                    }
                return minecraft.m_91097_().m_118490_("galdetra/sarada_susanoo/"
                    + (preserveFacialFeatures ? "skin/" : "body/") + source.m_135815_(), new DynamicTexture(image));
            } catch (IOException exception) {
                LogUtils.getLogger().error("Cannot load Sarada Susanoo palette for {}", source, exception);
                // The base location itself is cached, so a failing texture is not retried until
                // the next reload.
                return source;
            }
        });
    }

    @SubscribeEvent
    public static void reload(final RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            final var textures = Minecraft.m_91087_().m_91097_();
            TEXTURES.forEach((source, generated) -> {
                // Failed entries map to their own base texture, which must not be released.
                if (!source.base().equals(generated))
                    textures.m_118513_(generated);
            });
            TEXTURES.clear();
        });
    }

    private record Key(ResourceLocation base, boolean skin) {}
}
