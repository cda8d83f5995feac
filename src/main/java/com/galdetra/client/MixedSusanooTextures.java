/*
 * Builds and caches recoloured copies of a white base texture for a given palette, keeping at most
 * 16 at a time. skin() first checks the cache. On a miss it loads the base image and tints each
 * pixel with the palette colour of the side that leftPixel() assigns it to. It then registers the
 * result as a dynamic texture and evicts the least recently used entry once the cache passes 16.
 * The reload listener registered on the mod bus releases every cached texture and empties the
 * cache, so later calls rebuild from the reloaded resources.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.galdetra.SusanooPalette;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
public final class MixedSusanooTextures {
    // Access-ordered, so the first entry is always the least recently used one.
    private static final Map<Key, ResourceLocation> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    private MixedSusanooTextures() {
    }

    /**
     * The same base and palette produce equal Keys, because record equality compares both
     * components, so repeated calls reuse one texture. On an IOException the error is logged and
     * white itself is returned uncached, so the next call tries again.
     */
    public static ResourceLocation skin(ResourceLocation white, SusanooPalette palette) {
        Key key = new Key(white, palette);
        ResourceLocation existing = CACHE.get(key);
        if (existing != null) return existing;

        Minecraft minecraft = Minecraft.m_91087_();
        try (InputStream stream = minecraft.m_91098_().m_215595_(white)) {
            NativeImage image = NativeImage.m_85058_(stream);
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    // The pixel is read with red in the lowest byte and alpha in the top byte,
                    // while the palette colour below keeps red in its high byte.
                    int pixel = image.m_84985_(x, y);
                    int red = pixel & 0xFF;
                    int green = pixel >>> 8 & 0xFF;
                    int blue = pixel >>> 16 & 0xFF;
                    // Yellowish pixels (strong red and green, low blue) are not tinted. They stay
                    // as they are, except that when that side's palette value is 23 they are
                    // replaced by a fixed colour that keeps the original alpha.
                    if (red > 160 && green > 140 && blue < 100) {
                        // Coordinates are rescaled to a 64x64 layout, so x=100 in a 128-pixel-wide
                        // image becomes u=50.
                        boolean left = leftPixel(x * 64F / image.m_84982_(), y * 64F / image.m_85084_());
                        int eye = left ? palette.left() : palette.right();
                        if (eye == 23) image.m_84988_(x, y, pixel & 0xFF000000 | 0xFF55AA);
                        continue;
                    }
                    boolean left = leftPixel(x * 64F / image.m_84982_(), y * 64F / image.m_85084_());
                    int color = SusanooPalette.color(left ? palette.left() : palette.right());
                    // Each channel is scaled by the matching palette channel over 255, so a white
                    // base takes exactly the palette colour. For example, red 200 with palette red
                    // 128 gives 200*128/255 = 100.
                    image.m_84988_(x, y, pixel & 0xFF000000
                                    | (red * (color >> 16 & 0xFF) / 255)
                                    | (green * (color >> 8 & 0xFF) / 255) << 8
                                    | (blue * (color & 0xFF) / 255) << 16
                    );
                }
            }
            // The dynamic texture is registered under a name built from the base path and both
            // palette values.
            ResourceLocation texture = minecraft.m_91097_().m_118490_(
                    "galdetra/mixed_susanoo/" + white.m_135815_() + "/" + palette.left() + "_" + palette.right(),
                    new DynamicTexture(image));
            CACHE.put(key, texture);
            // Once a 17th entry arrives, the first entry is evicted. Its texture is released from
            // derived caches and from the texture manager before the map entry is removed.
            if (CACHE.size() > 16) {
                Iterator<Map.Entry<Key, ResourceLocation>> entries = CACHE.entrySet().iterator();
                Map.Entry<Key, ResourceLocation> evicted = entries.next();
                ResourceLocation old = evicted.getValue();
                SageSusanooFlames.releaseDerived(old);
                minecraft.m_91097_().m_118513_(old);
                entries.remove();
            }
            return texture;
        } catch (IOException error) {
            LogUtils.getLogger().error("Cannot create mixed Susanoo skin", error);
            return white;
        }
    }

    /**
     * Tests whether a point in 64x64 coordinates belongs to the left side. The first 16 rows are
     * folded with u % 32, so u=50, v=10 becomes 18 and lands in a left column. Rows 48 and below
     * are all left. In rows 16..47, only columns 16..39 are tested, as an 8-wide, 4-deep net
     * repeated every 16 rows.
     */
    public static boolean leftPixel(float u, float v) {
        if (v < 16) {
            float x = u % 32;
            return cubeLeft(x, v, 8, 8);
        }
        if (v >= 48) return true;
        if (u < 16 || u >= 40) return false;
        return cubeLeft(u - 16, (v - 16) % 16, 8, 4);
    }

    /**
     * In the first depth rows, each width-wide face is left in its second half; columns before
     * depth give a negative remainder and count as right. Below that, the columns run depth,
     * width, depth, width: the first narrow face is right, the first wide face is left in its
     * second half, the second narrow face is left, and the last wide face is left in its first
     * half.
     */
    private static boolean cubeLeft(float u, float v, int width, int depth) {
        if (v < depth) return (u - depth) % width >= width / 2F;
        if (u < depth) return false;
        if (u < depth + width) return u - depth >= width / 2F;
        if (u < 2 * depth + width) return true;
        return u - (2 * depth + width) < width / 2F;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Every cached texture is released before clearing, so none stays registered after a
            // resource reload.
            CACHE.values().forEach(Minecraft.m_91087_().m_91097_()::m_118513_);
            CACHE.clear();
        });
    }

    private record Key(ResourceLocation base, SusanooPalette palette) {
    }
}
