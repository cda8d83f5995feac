/*
 * Produces Susanoo skin textures whose eye pixels are recolored per side, keyed by source texture,
 * the two colors and the full flag. Bosses use their family color on both sides, players use
 * per-side colors from PlayerEyeAppearances, and other entities keep the source unchanged. Baked
 * images are registered as dynamic textures and held in an access-ordered cache of at most 64
 * entries. Evicted entries are released from the texture manager, and every entry is released on a
 * resource reload.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.galdetra.SusanooPalette;
import com.galdetra.UchihaBossEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SusanooEyeTextures {
    private record Key(ResourceLocation source, int left, int right, boolean full) {}
    /**
     * Access order means iteration starts at the least recently used key, which is the entry
     * evicted first.
     */
    private static final Map<Key, ResourceLocation> CACHE = new LinkedHashMap<>(16, .75f, true);

    private SusanooEyeTextures() {}

    public static ResourceLocation skin(LivingEntity wearer, ResourceLocation source, boolean full) {
        if (wearer instanceof UchihaBossEntity boss) {
            int color = SusanooPalette.familyEyeColor(new ResourceLocation("galdetra", boss.profile().family + "_mangekyo_sharingan"));
            return skin(source, color, color, full);
        }
        if (!(wearer instanceof Player)) return source;
        return skin(source, PlayerEyeAppearances.susanooEyeColor(wearer.m_20148_(), 0),
                PlayerEyeAppearances.susanooEyeColor(wearer.m_20148_(), 1), full);
    }

    static ResourceLocation skin(ResourceLocation source, int left, int right, boolean full) {
        // -1 means no custom color; with no color on either side, the source is returned and
        // nothing is cached.
        if (left < 0 && right < 0) return source;
        ResourceLocation result = CACHE.computeIfAbsent(new Key(source, left, right, full), key -> {
            Minecraft client = Minecraft.m_91087_();
            AbstractTexture texture = client.m_91097_().m_118506_(source);
            // A source already loaded as a dynamic texture has its pixels copied directly;
            // otherwise the image is read from the resource manager.
            if (texture instanceof DynamicTexture dynamic && dynamic.m_117991_() != null) return bake(key, dynamic.m_117991_());
            try (InputStream stream = client.m_91098_().m_215595_(source);
                 NativeImage original = NativeImage.m_85058_(stream)) {
                return bake(key, original);
            } catch (IOException error) {
                LogUtils.getLogger().error("Cannot color Susanoo eyes {}", source, error);
                return source;
            }
        });
        // Each call adds at most one entry, so removing one keeps the cache at 64. An entry whose
        // value is its own source is not released, since it is not a baked texture.
        if (CACHE.size() > 64) {
            Iterator<Map.Entry<Key, ResourceLocation>> oldest = CACHE.entrySet().iterator();
            Map.Entry<Key, ResourceLocation> entry = oldest.next();
            if (!entry.getKey().source().equals(entry.getValue())) {
                Minecraft.m_91087_().m_91097_().m_118513_(entry.getValue());
            }
            oldest.remove();
        }
        return result;
    }

    private static ResourceLocation bake(Key key, NativeImage original) {
        NativeImage image = new NativeImage(original.m_84982_(), original.m_85084_(), false);
        image.m_85054_(original);
        for (int y = 0; y < image.m_85084_(); y++) {
            for (int x = 0; x < image.m_84982_(); x++) {
                // Pixel centers are mapped into 64x64 skin coordinates so any resolution works: on
                // a 128-wide texture, x 26 gives u 13.25, which is slot 0.
                float u = (x + .5f) * 64f / image.m_84982_();
                float v = (y + .5f) * 64f / image.m_85084_();
                int slot = eyeSlot(u, v, key.full());
                int rgb = slot == 0 ? key.left() : key.right();
                // Pixels outside both eye areas, or on a side with no color, keep their copied
                // value.
                if (slot < 0 || rgb < 0) continue;
                int pixel = image.m_84985_(x, y);
                // Only RGB is replaced and the original alpha is kept. For 0xFF8000 the stored
                // pixel has FF in the low byte, 80 for green and 00 in bits 16 to 23.
                int blue = rgb & 255;
                // Pixels are stored as ABGR, so red and blue swap places.
                image.m_84988_(x, y, pixel & 0xFF000000 | (rgb >>> 16 & 255) | (rgb & 0xFF00) | blue << 16);
            }
        }
        // The name encodes both colors, the full flag and the source path, so each key gets its
        // own texture location.
        return Minecraft.m_91087_().m_91097_().m_118490_(
                "galdetra/susanoo_eyes/" + key.left() + "_" + key.right() + "_" + key.full() + "/" + key.source().m_135815_(),
                new DynamicTexture(image));
    }

    static int eyeSlot(float u, float v, boolean full) {
        // Eye rows span v 12 to 13, or 11 to 13 when full. Slot 0 covers u 13 to 15 and slot 1
        // covers u 9 to 11.
        if (v < (full ? 11 : 12) || v >= 13) return -1;
        if (u >= 13 && u < 15) return 0;
        if (u >= 9 && u < 11) return 1;
        return -1;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // On a resource reload, baked textures are released and the cache is emptied so the next
        // call bakes from the reloaded source.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            CACHE.forEach((key, generated) -> {
                if (!key.source().equals(generated)) textures.m_118513_(generated);
            });
            CACHE.clear();
        });
    }
}
