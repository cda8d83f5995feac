/*
 * Produces and caches darkened copies of textures for a black Susanoo look. black reads the base
 * image, recolors each pixel and registers the result as a dynamic texture keyed by the base
 * location. The reload listener releases every generated texture and empties the cache, so the
 * next call rebuilds from the new resources.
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
public final class BlackSusanooTextures {
    /**
     * Maps a base texture to its generated copy, or to itself when generating failed.
     */
    private static final Map<ResourceLocation, ResourceLocation> TEXTURES = new HashMap<>();

    private BlackSusanooTextures() {
    }

    public static ResourceLocation black(ResourceLocation base) {
        return TEXTURES.computeIfAbsent(base, source -> {
            Minecraft minecraft = Minecraft.m_91087_();
            try (InputStream input = minecraft.m_91098_().m_215595_(source)) {
                NativeImage image = NativeImage.m_85058_(input);
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        int abgr = image.m_84985_(x, y);
                        int red = abgr & 255;
                        int green = (abgr >>> 8) & 255;
                        int blue = (abgr >>> 16) & 255;
                        // Bright yellowish pixels, with red above 160, green above 140 and blue
                        // below 100, stay unchanged.
                        if (red > 160 && green > 140 && blue < 100) continue;
                        int brightness = Math.max(red, Math.max(green, blue));
                        // Maps the brightest channel onto gray 8 to 46 and keeps alpha; red 200,
                        // green 50, blue 50 gives 8 + 7600/255 = 37 in every channel.
                        int palette = 8 + brightness * 38 / 255;
                        image.m_84988_(x, y, abgr & 0xff000000 | palette | palette << 8 | palette << 16);
                    }
                }
                return minecraft.m_91097_()
                    .m_118490_("galdetra/black_susanoo/" + source.m_135815_(), new DynamicTexture(image));
            } catch (IOException exception) {
                LogUtils.getLogger().error("Cannot load black Susanoo palette for {}", source, exception);
                // The base location is cached too, so the plain texture is used and loading is not
                // retried until the next reload.
                return source;
            }
        });
    }

    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            TEXTURES.forEach((source, generated) -> {
                // Only generated entries are released; a base location kept after a failure
                // belongs to the resource pack.
                if (!source.equals(generated)) textures.m_118513_(generated);
            });
            TEXTURES.clear();
        });
    }
}
