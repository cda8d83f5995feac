/*
 * Builds, per player skin, a texture with the robe image blended over the skin and registered
 * under a galdetra dynamic location. texture() returns a cached result until the source texture
 * object or its GL id changes. skinUploaded forces that check to fail, and a resource reload
 * releases every composite and the loaded robe. Building a composite reads the skin back from the
 * GPU, so it changes the bound texture; the previous binding is restored in finally. Only the robe
 * load is caught; on a failed load the plain skin is returned.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

/**
 * Composites the Ten-Tails host robe over a player's current skin texture.  Results are cached per
 * skin location and reused while the source texture object and its OpenGL id are unchanged.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TenTailsJinchurikiSkin {

    public static final ResourceLocation ROBE = new ResourceLocation(
            "galdetra", "textures/entity/ten_tails_jinchuriki_robe.png");

    /**
     * Records the source object and its id at build time, so a re-upload into a new id is
     * detected.
     */
    private record PreparedSkin(AbstractTexture source, int sourceId, ResourceLocation texture) {}

    /**
     * Keyed by the player's original skin location; each entry owns its registered composite
     * texture.
     */
    private static final Map<ResourceLocation, PreparedSkin> SKINS = new HashMap<>();
    /**
     * Loaded lazily on first build and closed on reload; shared by every composite.
     */
    private static NativeImage robe;

    private TenTailsJinchurikiSkin() {}

    public static ResourceLocation texture(AbstractClientPlayer player) {
        ResourceLocation original = player.m_108560_();
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        AbstractTexture source = textures.m_174786_(original, null);
        PreparedSkin cached = SKINS.get(original);
        // A cache hit needs the same texture object and the same GL id; a missing source always
        // rebuilds.
        if (source != null && cached != null && cached.source == source && cached.sourceId == source.m_117963_()) {
            return cached.texture;
        }

        // Saved so the binding changed by source.m_117966_() can be restored in finally.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        NativeImage pixels = null;
        try {
            if (robe == null) {
                try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(ROBE)) {
                    robe = NativeImage.m_85058_(stream);
                }
            }
            // If the skin is not yet registered, the texture manager loads it.
            if (source == null) {
                // The skin is not registered yet; load it through the texture manager.
                source = textures.m_118506_(original);
            }
            source.m_117966_();
            // Size is read from the GPU copy at mip level 0, so the composite matches the uploaded
            // skin exactly.
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // An empty texture yields the bare robe location instead of a zero-sized image.
            if (width <= 0 || height <= 0) return ROBE;
            pixels = new NativeImage(width, height, false);
            // Fills the image with the bound texture's level 0, i.e. the current skin pixels.
            pixels.m_85045_(0, false);
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    int skin = pixels.m_84985_(x, y);
                    // Nearest-neighbour scaling of the robe to the skin size: for a 64-wide skin
                    // and a 128-wide robe, x = 10 samples robe x = 20.
                    int cloth = robe.m_84985_(
                            x * robe.m_84982_() / width, y * robe.m_85084_() / height);
                    pixels.m_84988_(x, y, composite(skin, cloth));
                }
            }
            // One location per original skin, so a rebuild replaces the earlier registration.
            ResourceLocation tinted = new ResourceLocation("galdetra",
                    "dynamic/ten_tails/" + original.m_135827_() + "/" + original.m_135815_());
            if (cached != null) {
                // If the released texture is the one currently bound, do not rebind its id afterwards.
                if (textures.m_118506_(cached.texture).m_117963_() == bound) bound = 0;
                // Releases the outdated composite before its location is reused.
                textures.m_118513_(cached.texture);
            }
            DynamicTexture texture = new DynamicTexture(pixels);
            // The DynamicTexture now owns the image; nulling it stops finally from closing pixels
            // still in use.
            pixels = null;
            textures.m_118495_(tinted, texture);
            SKINS.put(original, new PreparedSkin(source, source.m_117963_(), tinted));
            return tinted;
        } catch (IOException exception) {
            LogUtils.getLogger().error("Cannot load Ten-Tails robe", exception);
            // Falls back to the plain skin if the robe resource cannot be read.
            return original;
        } finally {
            if (pixels != null) pixels.close();
            // Runs on every path, including the cache-miss early return of ROBE.
            GlStateManager._bindTexture(bound);
        }
    }

    static int composite(int skin, int cloth) {
        // Alpha-over blend with the robe on top; alphas are the top bytes.
        int skinO = skin >>> 24, clothO = cloth >>> 24;
        // Combined coverage with rounding: cloth 128 over an opaque skin gives 128 + (255·127 +
        // 127)/255 = 255.
        int a = clothO + (skinO * (255 - clothO) + 127) / 255;
        // Both layers fully transparent yields a transparent pixel and avoids dividing by zero
        // below.
        if (a == 0) return 0;
        int rgb = a << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Skin channels are compressed into 166..255 (0 → 166, 255 → 255), which lightens the
            // skin under the robe.
            int unseparatedSkin = 166 + (((skin >>> shift) & 255) * 89 + 127) / 255;
            int read = (cloth >>> shift) & 255;
            // Alpha-weighted average divided by the combined alpha, rounded; with opaque cloth
            // this reduces to the cloth channel.
            int color = (read * clothO * 255 + unseparatedSkin * skinO * (255 - clothO) + a * 127)
                    / (a * 255);
            // The cap keeps rounding overflow out of the neighbouring channel.
            rgb |= Math.min(255, color) << shift;
        }
        return rgb;
    }

    /** Invalidates cache entries built from the given source texture. */
    public static void skinUploaded(AbstractTexture source) {
        // Setting the id to -1 makes the id comparison in texture() fail for this source, so the
        // next call rebuilds while the entry stays in place.
        SKINS.replaceAll((key, skin) -> skin.source == source
                ? new PreparedSkin(skin.source, -1, skin.texture) : skin);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            // Composites are released before clearing, since the map is their only owner.
            SKINS.values().forEach(skin -> textures.m_118513_(skin.texture));
            SKINS.clear();
            if (robe != null) {
                // Closing the robe makes the next build reload it from the new resources.
                robe.close();
                robe = null;
            }
        });
    }
}
