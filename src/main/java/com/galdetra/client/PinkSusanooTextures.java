/*
 * Makes pink-tinted copies of textures on demand and caches one copy per source. pink reads the
 * source image, scales each pixel's green and blue down, registers the result as a DynamicTexture
 * and caches the returned location; when reading fails it caches the source itself instead. A
 * client reload listener hands the generated locations back to the texture manager and empties the
 * cache, so later calls rebuild from the reloaded resources.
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
public final class PinkSusanooTextures {
    /**
     * Maps each source texture to its pink copy; a source mapped to itself marks a failed load,
     * which stays cached until the next reload.
     */
    private static final Map<ResourceLocation, ResourceLocation> TEXTURES = new HashMap<>();

    private PinkSusanooTextures() {
    }

    public static ResourceLocation pink(ResourceLocation base) {
        return TEXTURES.computeIfAbsent(base, source -> {
            Minecraft client = Minecraft.m_91087_();
            try (InputStream stream = client.m_91098_().m_215595_(source)) {
                NativeImage image = NativeImage.m_85058_(stream);
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        // Pixels are ABGR: scale down green and blue, keep red and alpha
                        int abgr = image.m_84985_(x, y);
                        // Green keeps 105/255 of its value and blue keeps 180/255, with integer
                        // truncation: a green of 128 becomes 52 and a blue of 128 becomes 90.
                        int green = ((abgr >>> 8) & 0xFF) * 105 / 255;
                        int blue = ((abgr >>> 16) & 0xFF) * 180 / 255;
                        image.m_84988_(x, y, (abgr & ~0xFFFF00) | (green << 8) | (blue << 16));
                    }
                }
                return client.m_91097_().m_118490_("galdetra/pink_susanoo/" + source.m_135815_(), new DynamicTexture(image));
            } catch (IOException exception) {
                LogUtils.getLogger().error("Cannot load pink Susanoo palette for {}", source, exception);
                // Falling back to the source still gives the caller a texture to bind, the
                // unmodified one.
                return source;
            }
        });
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            TEXTURES.forEach((source, generated) -> {
                // Failed entries point at their source, which this cache never registered, so only
                // generated copies are handed to the texture manager.
                if (!source.equals(generated)) {
                    textures.m_118513_(generated);
                }
            });
            TEXTURES.clear();
        });
    }
}
