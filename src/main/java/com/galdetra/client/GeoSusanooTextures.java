/*
 * Builds recoloured copies of textures at runtime and caches one copy per source texture. Each
 * texel turns black with its alpha kept, and in the skin variant a small eye area takes a fixed
 * colour instead. black and skin share one loader and differ only in the cache they fill and the
 * eye flag they pass.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GeoSusanooTextures {
    /**
     * Maps a source texture to its generated copy with eye texels, or to the source itself when
     * loading failed.
     */
    private static final Map<ResourceLocation, ResourceLocation> TEXTURES = new HashMap<>();

    /**
     * Same as TEXTURES, but for the recolour without the eye texels.
     */
    private static final Map<ResourceLocation, ResourceLocation> BLACK_TEXTURES = new HashMap<>();

    private GeoSusanooTextures() {
    }

    public static ResourceLocation black(ResourceLocation base) {
        return recolor(base, false);
    }

    /**
     * Black copy of the given texture with the eye texels coloured in.
     */
    public static ResourceLocation skin(ResourceLocation base) {
        return recolor(base, true);
    }

    private static ResourceLocation recolor(ResourceLocation base, boolean eyes) {
        // computeIfAbsent builds each source at most once per cache until the caches are cleared,
        // and a failed load is cached too, so it is not retried.
        return (eyes ? TEXTURES : BLACK_TEXTURES).computeIfAbsent(base, source -> {
            var client = Minecraft.m_91087_();
            try (var stream = client.m_91098_().m_215595_(source)) {
                var image = NativeImage.m_85058_(stream);
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        int abgr = image.m_84985_(x, y);
                        // u and v place each pixel on a 64 by 64 grid so the eye area is the same
                        // for any image size; on a 128 by 128 image, grid row 12 with columns 9 to
                        // 10 or 13 to 14 becomes y 24 to 25 with x 18 to 21 or 26 to 29.
                        int u = x * 64 / image.m_84982_();
                        int v = y * 64 / image.m_85084_();
                        boolean eye = eyes && v >= 12 && v < 13
                                && ((u >= 9 && u < 11) || (u >= 13 && u < 15));
                        int rgb = eye ? 0xff55aa : 0x000000;
                        // Only the top byte of the old pixel survives, so transparency stays as it
                        // was while the colour is replaced.
                        image.m_84988_(x, y, (abgr & 0xff000000) | rgb);
                    }
                }
                return client.m_91097_().m_118490_(
                        "galdetra/geo_susanoo/" + source.m_135815_(), new DynamicTexture(image));
            } catch (IOException exception) {
                LogUtils.getLogger().error("Cannot load Geo Susanoo palette for {}", source,
                        exception);
                // Caching the source itself keeps the original texture in use, and the reload
                // listener compares source and value so it never releases it.
                return source;
            }
        });
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // On reload, generated textures are released and the caches emptied so they are rebuilt
        // from the new resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            var textures = Minecraft.m_91087_().m_91097_();
            for (var cache : List.of(TEXTURES, BLACK_TEXTURES)) {
                cache.forEach((source, generated) -> {
                    if (!source.equals(generated)) {
                        textures.m_118513_(generated);
                    }
                });
                cache.clear();
            }
        });
    }
}
