/*
 * Swaps a player's Perfect Susanoo texture for a darkened copy with a flame pattern when the
 * player has that effect, a mode below 0 and a sage appearance. Each copy is made once per source
 * texture through computeIfAbsent and kept in a shared map until releaseDerived drops it or a
 * resource reload drops them all. A failed bake stores the source as its own value, so it is not
 * retried, and both release paths skip that case.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.galdetra.ChakraModeEvents;
import com.galdetra.GaldeTra;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bakes a dark flame pattern into Perfect Susanoo textures of players with a sage appearance.
 * Baked textures are cached per source texture and released on resource reload.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SageSusanooFlames {
    private static final Map<ResourceLocation, ResourceLocation> TEXTURES = new HashMap<>();

    private SageSusanooFlames() {}

    public static ResourceLocation texture(Player player, ResourceLocation base) {
        boolean sage = ChakraModeEvents.mode(player) < 0
                && player.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get())
                && PlayerSageAppearances.get(player.m_20148_()) >= 0;
        return sage ? TEXTURES.computeIfAbsent(base, SageSusanooFlames::bake) : base;
    }

    static void releaseDerived(ResourceLocation source) {
        ResourceLocation baked = TEXTURES.remove(source);
        if (baked != null && !baked.equals(source)) {
            Minecraft.m_91087_().m_91097_().m_118513_(baked);
        }
    }

    private static ResourceLocation bake(ResourceLocation source) {
        Minecraft mc = Minecraft.m_91087_();
        // Pixels of an already loaded dynamic texture are only read here; an image decoded from
        // the resource is closed by the try block.
        if (mc.m_91097_().m_118506_(source) instanceof DynamicTexture dynamic
                && dynamic.m_117991_() != null) {
            return bake(source, dynamic.m_117991_());
        }
        try (InputStream in = mc.m_91098_().m_215595_(source);
             NativeImage texture = NativeImage.m_85058_(in)) {
            return bake(source, texture);
        } catch (IOException ex) {
            LogUtils.getLogger().error("Cannot bake sage Susanoo flames for {}", source, ex);
            // Returning the source makes the player keep the plain texture.
            return source;
        }
    }

    private static ResourceLocation bake(ResourceLocation source, NativeImage original) {
        // Upscales by a whole factor so the larger side reaches about 256 pixels, never below
        // factor 1. Example: 64 by 64 gives 4 and a 256 by 256 image; 512 by 512 gives 0, raised
        // to 1.
        int scale = Math.max(1, 256 / Math.max(original.m_84982_(), original.m_85084_()));
        NativeImage flames = new NativeImage(
                original.m_84982_() * scale, original.m_85084_() * scale, false);
        for (int y = 0; y < flames.m_85084_(); y++) {
            for (int x = 0; x < flames.m_84982_(); x++) {
                // Nearest-neighbour lookup; faceU and faceV place the pixel center on a 0 to 64
                // grid whatever the image size.
                int pixel = original.m_84985_(x / scale, y / scale);
                double faceU = (x + 0.5D) * 64.0D / flames.m_84982_();
                double faceV = (y + 0.5D) * 64.0D / flames.m_85084_();
                double flame = flame(faceU, faceV);
                // Transparent pixels and pixels outside the flame keep their value; red sits in
                // the low byte and blue in bits 16 to 23.
                if (flame > 0.0D && pixel >>> 24 != 0) {
                    int red = pixel & 255;
                    int green = (pixel >>> 8) & 255;
                    int blue = (pixel >>> 16) & 255;
                    // Bright yellow pixels are left untouched.
                    if (red > 180 && green > 150 && blue < 100) {
                        flames.m_84988_(x, y, pixel);
                        continue;
                    }
                    // Blends toward a near-black color, by 96 percent in the flame's strong part
                    // and 65 percent at its edge, keeping alpha. Example: red 200 at 0.96 gives
                    // 200 * 0.04 + 9 * 0.96 = 16.64, stored as 16.
                    double ash = flame > 0.20D ? 0.96D : 0.65D;
                    red = (int) (red * (1.0D - ash) + 9.0D * ash);
                    green = (int) (green * (1.0D - ash) + 4.0D * ash);
                    blue = (int) (blue * (1.0D - ash) + 17.0D * ash);
                    pixel = (pixel & 0xff000000)
                            | (red) | (green << 8) | (blue << 16);
                }
                flames.m_84988_(x, y, pixel);
            }
        }
        return Minecraft.m_91087_().m_91097_().m_118490_(
                "galdetra/sage_flames/" + source.m_135815_(), new DynamicTexture(flames));
    }

    /**
     * Returns a signed flame strength, positive inside. Space is tiled in cells 8 tall and 6 wide,
     * odd rows shifted by 3; each flame rises from y 7.4 to 0.7 in its cell as the larger of a
     * swaying tapered body and a left-offset tongue that ends at 72 percent of the height.
     * Example: u 3, v 4 give x 0, progress 0.507, sway about 0.08, width about 1.02, strength
     * about 0.94.
     */
    private static double flame(double u, double v) {
        int cell = (int) Math.floor(v / 8.0D);
        double shiftedU = u + (cell % 2) * 3.0D;
        double x = shiftedU - Math.floor(shiftedU / 6.0D) * 6.0D - 3.0D;
        double y = v - cell * 8.0D;
        double seed = Math.sin(cell * 13.7D + Math.floor(shiftedU / 6.0D) * 7.3D);
        double progress = (7.4D - y) / 6.7D;
        if (progress < 0.0D || progress > 1.0D) {
            return 0.0D;
        }
        double sway = Math.sin(progress * 6.0D + seed * 2.0D) * progress * 1.6D;
        double width = Math.sin(Math.PI * (0.08D + 0.92D * progress)) * (1.0D - progress) * 2.1D;
        double body = width - Math.abs(x - sway);
        double fork = progress / 0.72D;
        double core = fork > 1.0D ? -1.0D
                : Math.sin(Math.PI * fork) * (1.0D - fork) * 1.3D
                - Math.abs(x + 0.95D - Math.sin(fork * 5.0D + seed) * fork);
        return Math.max(body, core);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Runs on every resource reload, so the next texture call bakes again from the reloaded
        // source.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            TEXTURES.forEach((source, baked) -> {
                if (!source.equals(baked)) {
                    textures.m_118513_(baked);
                }
            });
            TEXTURES.clear();
        });
    }
}
