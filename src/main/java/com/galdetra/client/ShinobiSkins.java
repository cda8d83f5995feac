/*
 * Supplies Shinobi skin textures for six palette variants. Variant 0 uses the base texture file.
 * Any other variant is built on first request: the base image is read, its greenish pixels are
 * tinted toward that variant's palette colour, and the result is registered as a dynamic texture
 * whose location is cached. A resource reload listener releases those dynamic textures and empties
 * the cache, so each variant is rebuilt from the reloaded base image on next use.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShinobiSkins
{
    private static final ResourceLocation BASE = new ResourceLocation("galdetra",
        "textures/entity/shinobi.png");
    /**
     * Entry 0 is never applied, because texture returns BASE for index 0; the array length sets
     * the number of variants.
     */
    private static final int[] PALETTES = {0x70805A, 0x657EAD, 0x9D665A, 0xB29B64, 0x7C698F, 0x52968F};
    /**
     * Holds the built location for each index: null means not built yet, and BASE marks a failed
     * load.
     */
    private static final ResourceLocation[] CACHE = new ResourceLocation[PALETTES.length];

    // Tints greenish pixels toward the palette colour, scaled by their green brightness.
    static int recolor(int abgr, int palette)
    {
        // Pixels are ABGR: red is the low byte, blue the third byte, and alpha the top byte.
        int r = abgr & 255, g = (abgr >>> 8) & 255, b = (abgr >>> 16) & 255;
        // Pixels that are fully transparent, whose green is not strictly above both red and blue,
        // or whose green exceeds red by less than 3, are returned unchanged.
        if ((abgr >>> 24) == 0 || g <= r || g <= b || g - r < 3) return abgr;
        // Green 128 keeps the palette colour exactly. Green 192 with palette 0x657EAD gives shade
        // 1.5: red 101 becomes 152, green 126 becomes 189, and blue 173 becomes 260, clamped to
        // 255.
        float shade = g / 128.0F;
        int nr = Math.min(255, Math.round(((palette >>> 16) & 255) * shade));
        int ng = Math.min(255, Math.round(((palette >>> 8) & 255) * shade));
        int nb = Math.min(255, Math.round((palette & 255) * shade));
        return (abgr & 0xFF000000) | (nb << 16) | (ng << 8) | nr;
    }

    public static ResourceLocation texture(int variant)
    {
        // floorMod maps any variant, including negatives, into 0..5, so -1 selects index 5.
        int index = Math.floorMod(variant, CACHE.length);
        if (index == 0) return BASE;
        if (CACHE[index] != null) return CACHE[index];
        Minecraft client = Minecraft.m_91087_();
        try (InputStream stream = client.m_91098_().m_215595_(BASE))
        {
            NativeImage image = NativeImage.m_85058_(stream);
            for (int y = 0; y < image.m_85084_(); y++)
            {
                for (int x = 0; x < image.m_84982_(); x++)
                {
                    // Pixels are rewritten in place on the loaded image before it is handed to
                    // DynamicTexture.
                    image.m_84988_(x, y, recolor(image.m_84985_(x, y), PALETTES[index]));
                }
            }
            // The stored location is the one returned for "galdetra_shinobi_<index>".
            return CACHE[index] = client.m_91097_().m_118490_(
                "galdetra_shinobi_" + index, new DynamicTexture(image));
        }
        catch (IOException error)
        {
            LogUtils.getLogger().warn("Cannot load Shinobi skin", error);
            // On a read failure BASE is cached, so the load is not retried until the next reload.
            return CACHE[index] = BASE;
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event)
    {
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
        {
            for (int i = 0; i < CACHE.length; i++)
            {
                // Slots holding BASE (failed loads) are not released, because BASE was never
                // registered here.
                if (CACHE[i] != null && !CACHE[i].equals(BASE))
                {
                    Minecraft.m_91087_().m_91097_().m_118513_(CACHE[i]);
                }
                // Every slot is reset, so the next texture call rebuilds its variant from the
                // reloaded base image.
                CACHE[i] = null;
            }
        });
    }
}
