/*
 * Builds recolored copies of a texture by keeping each pixel's alpha and mapping its brightest
 * color channel onto a blue-violet ramp. An optional variant paints a small eye region a fixed
 * color. Results are registered as dynamic textures and cached per base location and variant. A
 * reload listener releases the generated textures and empties the cache so they are rebuilt from
 * fresh resources.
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
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HikariSusanooTextures {
    private static final Map<Key, ResourceLocation> CACHE = new HashMap<>();

    private HikariSusanooTextures() { }

    /**
     * The variant flag is part of the key so one base can have both a body and a skin version
     * cached.
     */
    private record Key(ResourceLocation base, boolean excludeEyes) { }

    public static ResourceLocation red(ResourceLocation base) {
        return recolor(base, false);
    }

    public static ResourceLocation skin(ResourceLocation base) {
        return recolor(base, true);
    }

    private static ResourceLocation recolor(ResourceLocation base, boolean excludeEyes) {
        // A failed load caches the source itself, so the load is not retried until the next
        // resource reload.
        return CACHE.computeIfAbsent(new Key(base, excludeEyes), key -> {
            ResourceLocation source = key.base;
            Minecraft minecraft = Minecraft.m_91087_();
            try (InputStream stream = minecraft.m_91098_().m_215595_(source)) {
                NativeImage image = NativeImage.m_85058_(stream);
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        int color = image.m_84985_(x, y);
                        // Coordinates are scaled to a 64 by 64 grid so the eye region works at any
                        // resolution. On a 128-wide image, x = 20 gives u = 10.
                        int u = x * 64 / image.m_84982_(), v = y * 64 / image.m_85084_();
                        // Eye pixels of the skin variant get their own fixed color.
                        boolean eye = excludeEyes && v >= 12 && v < 13
                                && ((u >= 9 && u < 11) || (u >= 13 && u < 15));
                        // Luminance is the largest of the three low color bytes.
                        int luminance = Math.max(color & 255, Math.max((color >>> 8) & 255,
                                (color >>> 16) & 255));
                        // Luminance 255 gives (48, 32, 229) and luminance 128 gives (24, 16, 114).
                        int red = eye ? 180 : 48 * luminance / 255;
                        int green = eye ? 105 : 32 * luminance / 255;
                        int blue = eye ? 255 : 229 * luminance / 255;
                        image.m_84988_(x, y, (color & 0xFF000000) | (red << 16) | (green << 8) | blue);
                    }
                }
                String category = excludeEyes ? "skin/" : "body/";
                return minecraft.m_91097_().m_118490_("galdetra/hikari_susanoo/" +
                        category + source.m_135815_(), new DynamicTexture(image));
            } catch (IOException exception) {
                LogUtils.getLogger().error("Cannot load Hikari Susanoo palette for {}", source, exception);
                // Returning the source means callers fall back to the uncolored texture.
                return source;
            }
        });
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            CACHE.forEach((source, generated) -> {
                // Entries that map to their own source came from failed loads, so the original
                // texture is not released.
                if (!source.base.equals(generated))
                    textures.m_118513_(generated);
            });
            // The cache is cleared so the next request rebuilds from the reloaded resources.
            CACHE.clear();
        });
    }
}
