/*
 * Builds and caches modified player skin textures and one composed Kaguya base skin. For a player,
 * skin() works out the seal stage and karma variant, copies the current skin back out of its GPU
 * texture, then greys it or alpha-blends marking images onto it. It registers the result as a
 * dynamic texture keyed by that combination. Three pieces of static state are shared: the SKINS
 * map, the lazily loaded marking images with their failure flags, and kaguyaSkin. skinUploaded
 * marks entries stale by source texture, and every resource reload empties all caches through
 * clearSkins. The code calls GL directly, so it must run on the thread that holds the GL context.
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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HeavenSealTextures {
    /**
     * Cache key for one prepared skin. Record equality means two requests with the same original,
     * stage, arm model and karma variant share one texture.
     */
    private record SkinKey(
            ResourceLocation original,
            int stage,
            boolean slim,
            boolean karma,
            boolean momoshiki
    ) {}

    /**
     * Holds the texture object the skin was read from and that object's GL id at build time.
     * skin() reuses the entry only while both still match, and skinUploaded sets sourceId to -1 to
     * force a rebuild.
     */
    private record PreparedSkin(AbstractTexture source, int sourceId, ResourceLocation texture) {}

    private static final ResourceLocation MARKS = texture("markings");
    private static final ResourceLocation SLIM_MARKS = texture("markings_slim");
    private static final ResourceLocation KARMA_MARKS = new ResourceLocation(
            "galdetra",
            "textures/entity/kaguya_karma/markings.png"
    );
    private static final ResourceLocation MOMOSHIKI_MARKS = new ResourceLocation(
            "galdetra",
            "textures/entity/momoshiki_karma/markings.png"
    );
    private static final Map<SkinKey, PreparedSkin> SKINS = new HashMap<>();
    /**
     * Slots follow the calls below: 0 for default markings, 1 for slim, 2 for karma and 3 for the
     * momoshiki variant. A set MARKING_FAILED flag stops retries until clearSkins resets it.
     */
    private static final NativeImage[] MARKING_PIXELS = new NativeImage[4];
    private static final boolean[] MARKING_FAILED = new boolean[4];
    /**
     * Null until the first successful composition. Once set, it is returned for every later call
     * whatever skin is passed in.
     */
    private static ResourceLocation kaguyaSkin;

    private HeavenSealTextures() {}

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("galdetra", "textures/entity/heaven_seal/" + name + ".png");
    }

    public static ResourceLocation markings(boolean slim) {
        return slim ? SLIM_MARKS : MARKS;
    }

    /**
     * Composes Kaguya's forehead mark and byakugan irises onto the base skin layer.
     * The result is cached until the next resource reload.
     */
    public static ResourceLocation kaguyaSkin(ResourceLocation original) {
        if (kaguyaSkin != null) {
            return kaguyaSkin;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager resources = minecraft.m_91098_();
        try (InputStream input = resources.m_215595_(original);
                InputStream eyeInput = resources.m_215595_(
                        new ResourceLocation("galdetra", "textures/entity/byakugan_eyes.png")
                );
                InputStream foreheadInput = resources.m_215595_(
                        RinneSharinganCurioRenderer.TEXTURE
                );
                NativeImage image = NativeImage.m_85058_(input);
                NativeImage eyes = NativeImage.m_85058_(eyeInput);
                NativeImage forehead = NativeImage.m_85058_(foreheadInput)) {
            // The canvas takes the largest width and height of the three images, so no input is
            // shrunk. For example, a 64x64 skin with a 128x128 eye texture gives a 128x128 canvas,
            // and each skin texel fills a 2x2 block because x*64/128 repeats every index twice.
            int width = Math.max(
                    image.m_84982_(),
                    Math.max(eyes.m_84982_(), forehead.m_84982_())
            );
            int height = Math.max(
                    image.m_85084_(),
                    Math.max(eyes.m_85084_(), forehead.m_85084_())
            );
            NativeImage composed = new NativeImage(width, height, false);
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    composed.m_84988_(
                            x,
                            y,
                            image.m_84985_(
                                    x * image.m_84982_() / width,
                                    y * image.m_85084_() / height
                            )
                    );
                }
            }

            // Coordinates are on a 64-unit skin grid: the 8x8 block at (40,8) of the forehead
            // texture lands at (8,8). The two iris calls then copy 2x2 blocks to (9,12) and
            // (13,12).
            bakeFaceRegion(composed, forehead, 40, 8, 48, 16, 8, 8);
            // Both irises are copied from the eye texture into the face of the base layer.
            bakeFaceRegion(composed, eyes, 41, 13, 43, 15, 9, 12);
            bakeFaceRegion(composed, eyes, 45, 13, 47, 15, 13, 12);
            DynamicTexture texture = new DynamicTexture(composed);
            kaguyaSkin = minecraft.m_91097_().m_118490_(
                    "kaguya_base_dojutsu",
                    texture
            );
            return kaguyaSkin;
        } catch (IOException exception) {
            LogUtils.getLogger().error("Could not compose Kaguya base-layer eyes", exception);
            // On a read failure nothing is cached, so the next call tries the composition again.
            return original;
        }
    }

    /**
     * Scales the 64-unit rectangle by the target's size divided by 64 and samples the source in
     * proportion to its own size. Each texel is alpha-over blended with the destination's alpha
     * kept. A target narrower than 64 gives a scale of 0, and the loops then do nothing.
     */
    private static void bakeFaceRegion(
            NativeImage target,
            NativeImage source,
            int sourceX0,
            int sourceY0,
            int sourceX1,
            int sourceY1,
            int targetX,
            int targetY
    ) {
        int scaleX = target.m_84982_() / 64;
        int scaleY = target.m_85084_() / 64;
        for (int y = 0; y < (sourceY1 - sourceY0) * scaleY; ++y) {
            for (int x = 0; x < (sourceX1 - sourceX0) * scaleX; ++x) {
                int sourceColor = source.m_84985_(
                        (sourceX0 * scaleX + x) * source.m_84982_() / target.m_84982_(),
                        (sourceY0 * scaleY + y) * source.m_85084_() / target.m_85084_()
                );
                int alpha = sourceColor >>> 24;
                // Fully transparent source texels are skipped, so neither the face texel nor the
                // hat texel above it changes there.
                if (alpha == 0) {
                    continue;
                }
                int px = targetX * scaleX + x;
                int py = targetY * scaleY + y;
                int destination = target.m_84985_(px, py);
                int inverse = 255 - alpha;
                // Adding 127 before dividing by 255 rounds to nearest. With destination red 200,
                // source red 0 and alpha 128: (200*127 + 127) / 255 = 100. The shifts show red in
                // the low byte and blue in bits 16 to 23.
                int red = ((destination & 255) * inverse
                        + (sourceColor & 255) * alpha + 127) / 255;
                int green = (((destination >>> 8) & 255) * inverse
                        + ((sourceColor >>> 8) & 255) * alpha + 127) / 255;
                int blue = (((destination >>> 16) & 255) * inverse
                        + ((sourceColor >>> 16) & 255) * alpha + 127) / 255;
                target.m_84988_(
                        px,
                        py,
                        (destination & 0xff000000)
                                | (blue << 16) | (green << 8) | red
                );
                // Clear the matching hat-layer texel so it does not cover the baked ink.
                target.m_84988_(px + 32 * scaleX, py, 0);
            }
        }
    }

    /**
     * Returns the original location when there is no seal stage and no karma. Otherwise it returns
     * a cached texture if its source is unchanged, and builds a new one if not.
     */
    public static ResourceLocation skin(AbstractClientPlayer player) {
        ResourceLocation original = player.m_108560_();
        int stage = HeavenSealAppearance.stage(player);
        // Karma applies only with a positive karma stage and when both player-state checks on the
        // entity pass.
        boolean karma = KaguyaKarmaClient.stage(player.m_20148_()) > 0
                && player.m_6084_() && !player.m_5833_();
        if (stage == 0 && !karma) return original;

        boolean slim = "slim".equals(player.m_108564_());
        boolean momoshiki = karma && KaguyaKarmaClient.momoshiki(player.m_20148_());
        SkinKey key = new SkinKey(original, stage, slim, karma, momoshiki);
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        // currentSource may be null if the skin has no registered texture yet. The cache check
        // below then fails, because stored sources are never null.
        AbstractTexture currentSource = manager.m_174786_(original, null);
        PreparedSkin prepared = SKINS.get(key);
        if (prepared != null && prepared.source() == currentSource
                && prepared.sourceId() == currentSource.m_117963_()) {
            // skinFrame is called on both the cached path and the freshly built path whenever
            // karma applies.
            if (karma) KaguyaKarmaClient.skinFrame();
            return prepared.texture();
        }

        NativeImage markings = stage == 1 ? markingPixels(slim) : null;
        // If the needed marking image failed to load, the untouched original is used rather than a
        // partial result. The same holds for karma markings below.
        if (stage == 1 && markings == null) return original;
        NativeImage karmaMarkings = karma
                ? markingPixels(momoshiki ? MOMOSHIKI_MARKS : KARMA_MARKS, momoshiki ? 3 : 2)
                : null;
        if (karma && karmaMarkings == null) return original;
        // Binding the source texture changes the 2D binding, so the previous binding is saved for
        // the finally block to restore.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        NativeImage tinted = null;
        try {
            if (prepared != null) {
                SKINS.remove(key);
                int preparedGlId = manager.m_118506_(prepared.texture()).m_117963_();
                // A stale texture that is currently bound is about to be released. Resetting
                // previousTexture to 0 keeps the finally block from rebinding a released id.
                if (preparedGlId == previousTexture) {
                    previousTexture = 0;
                }
                manager.m_118513_(prepared.texture());
            }
            if (currentSource == null) currentSource = manager.m_118506_(original);
            // Binds the source so the size queries and the pixel copy below read from it.
            currentSource.m_117966_();
            int width = GL11.glGetTexLevelParameteri(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL11.GL_TEXTURE_WIDTH
            );
            int height = GL11.glGetTexLevelParameteri(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL11.GL_TEXTURE_HEIGHT
            );
            // This early return still runs the finally block, which restores the binding. tinted
            // is still null here, so nothing is closed.
            if (width <= 0 || height <= 0) return original;
            tinted = new NativeImage(width, height, false);
            // Fills the image from level 0 of the bound texture, whose size was just queried.
            tinted.m_85045_(0, false);
            // Stage 1 swaps in a new blended image and closes the old one, while stage 2 greys in
            // place. Any other stage, such as stage 0 with karma, keeps the copied pixels as they
            // are.
            if (stage == 1) {
                NativeImage markedImage = applyMarkings(tinted, markings);
                tinted.close();
                tinted = markedImage;
            } else if (stage == 2) {
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        int color = tinted.m_84985_(x, y);
                        int red = color & 255;
                        int green = (color >>> 8) & 255;
                        int blue = (color >>> 16) & 255;
                        // The weights 54 + 183 + 19 add up to 256, so the shift by 8 normalises
                        // and the 128 rounds. White gives (255*256 + 128) >> 8 = 255. Multiplying
                        // by 0x010101 copies the grey into all three colour bytes and leaves alpha
                        // alone.
                        int gray = (red * 54 + green * 183 + blue * 19 + 128) >> 8;
                        tinted.m_84988_(x, y, (color & 0xff000000) | gray * 0x010101);
                    }
                }
            }
            if (karma) {
                NativeImage markedImage = applyKarmaMarkings(tinted, karmaMarkings, slim);
                tinted.close();
                tinted = markedImage;
            }
            // The path is built from the stage, the karma variant, the arm model and the
            // original's two parts, so each key gets its own texture location.
            String folder = "dynamic/heaven_seal/stage_" + stage
                    + (karma ? momoshiki ? "/momoshiki_karma" : "/karma" : "")
                    + (slim ? "/slim/" : "/default/")
                    + original.m_135827_() + "/" + original.m_135815_();
            ResourceLocation texture = new ResourceLocation("galdetra", folder);
            DynamicTexture dynamic = new DynamicTexture(tinted);
            // The dynamic texture now holds the image, so tinted is cleared to keep the finally
            // block from closing it.
            tinted = null;
            manager.m_118495_(texture, dynamic);
            // Records the source object and its current GL id so later calls can tell when the
            // skin was replaced or re-uploaded.
            SKINS.put(key, new PreparedSkin(currentSource, currentSource.m_117963_(), texture));
            if (karma) KaguyaKarmaClient.skinFrame();
            return texture;
        } finally {
            if (tinted != null) tinted.close();
            GlStateManager._bindTexture(previousTexture);
        }
    }

    private static NativeImage markingPixels(boolean slim) {
        return markingPixels(markings(slim), slim ? 1 : 0);
    }

    /**
     * Loads the image on first use and then keeps it. A failed load is flagged and returns null
     * until clearSkins.
     */
    private static NativeImage markingPixels(
            ResourceLocation location,
            int index
    ) {
        if (MARKING_PIXELS[index] == null && !MARKING_FAILED[index]) {
            try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(location)) {
                MARKING_PIXELS[index] = NativeImage.m_85058_(input);
            } catch (IOException exception) {
                MARKING_FAILED[index] = true;
                LogUtils.getLogger().warn("Cannot load player skin markings {}", location, exception);
            }
        }
        return MARKING_PIXELS[index];
    }

    /**
     * Both images are sampled nearest-neighbour onto the larger size. Marking texels are blended
     * only inside base-layer cells of the 64-unit grid: rows 0-15 at columns 0-31, rows 16-31 at
     * columns 0-55, and rows 48 and up at columns 16-47. All other cells copy the skin unchanged.
     * A marking alpha of 0 also leaves a texel as it was, because (s*255 + 127) / 255 = s.
     */
    private static NativeImage applyMarkings(NativeImage original, NativeImage markings) {
        int width = Math.max(original.m_84982_(), markings.m_84982_());
        int height = Math.max(original.m_85084_(), markings.m_85084_());
        NativeImage target = new NativeImage(width, height, false);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int source = original.m_84985_(
                        x * original.m_84982_() / width,
                        y * original.m_85084_() / height
                );
                int u = x * 64 / width;
                int v = y * 64 / height;
                boolean baseLayer = v < 16 && u < 32
                        || v >= 16 && v < 32 && u < 56
                        || v >= 48 && u >= 16 && u < 48;
                if (baseLayer) {
                    int marking = markings.m_84985_(
                            x * markings.m_84982_() / width,
                            y * markings.m_85084_() / height
                    );
                    int alpha = marking >>> 24;
                    int inverse = 255 - alpha;
                    int red = ((source & 255) * inverse
                            + (marking & 255) * alpha + 127) / 255;
                    int green = (((source >>> 8) & 255) * inverse
                            + ((marking >>> 8) & 255) * alpha + 127) / 255;
                    int blue = (((source >>> 16) & 255) * inverse
                            + ((marking >>> 16) & 255) * alpha + 127) / 255;
                    source = (source & 0xff000000) | (blue << 16) | (green << 8) | red;
                }
                target.m_84988_(x, y, source);
            }
        }
        return target;
    }

    private static NativeImage applyKarmaMarkings(
            NativeImage original,
            NativeImage markings,
            boolean slim
    ) {
        // For slim skins, 4/3 of the marking size is used, rounded to nearest, so 64 becomes (256
        // + 2) / 3 = 86. The output is then at least 86 on each side.
        int outputWidth = slim ? (markings.m_84982_() * 4 + 2) / 3 : markings.m_84982_();
        int outputHeight = slim ? (markings.m_85084_() * 4 + 2) / 3 : markings.m_85084_();
        int width = Math.max(original.m_84982_(), outputWidth);
        int height = Math.max(original.m_85084_(), outputHeight);
        NativeImage target = new NativeImage(width, height, false);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int source = original.m_84985_(
                        x * original.m_84982_() / width,
                        y * original.m_85084_() / height
                );
                // Overlay regions reuse the marking of the base part beneath them.
                double u = x * 64.0D / width;
                double v = y * 64.0D / height;
                // For example, u=40 with v=8 is remapped to u=8, and u=20 with v=40 is remapped to
                // v=24.
                if (v < 16.0D && u >= 32.0D) {
                    u -= 32.0D;
                } else if (v >= 32.0D && v < 48.0D && u < 56.0D) {
                    v -= 16.0D;
                } else if (v >= 48.0D && u >= 48.0D) {
                    u -= 16.0D;
                } else if (v >= 48.0D && u < 16.0D) {
                    u += 16.0D;
                }
                boolean rightArm = v >= 16.0D && v < 32.0D && u >= 40.0D && u < 56.0D;
                if (slim && (rightArm || v >= 48.0D && u >= 32.0D && u < 48.0D)) {
                    // Stretch the narrower slim arm columns onto the wide marking layout.
                    double base = rightArm ? 40.0D : 32.0D;
                    double local = u - base;
                    // Worked values: in the upper band, local 5.5 maps to base + 4 + 1.5*4/3 =
                    // base + 6. In the lower band, local 12.5 maps to base + 12 + 2 = base + 14,
                    // and columns 7-10 only shift by one.
                    if (v < (rightArm ? 20.0D : 52.0D)) {
                        if (local >= 4.0D && local < 7.0D) {
                            u = base + 4.0D + (local - 4.0D) * 4.0D / 3.0D;
                        } else if (local >= 7.0D && local < 10.0D) {
                            u = base + 8.0D + (local - 7.0D) * 4.0D / 3.0D;
                        }
                    } else {
                        if (local >= 4.0D && local < 7.0D) {
                            u = base + 4.0D + (local - 4.0D) * 4.0D / 3.0D;
                        } else if (local >= 7.0D && local < 11.0D) {
                            u = base + 8.0D + local - 7.0D;
                        } else if (local >= 11.0D && local < 14.0D) {
                            u = base + 12.0D + (local - 11.0D) * 4.0D / 3.0D;
                        }
                    }
                }
                // The clamp keeps the sample index inside the marking image if floating-point
                // rounding reaches its full width or height.
                int marking = markings.m_84985_(
                        Math.min(markings.m_84982_() - 1, (int) (u * markings.m_84982_() / 64.0D)),
                        Math.min(markings.m_85084_() - 1, (int) (v * markings.m_85084_() / 64.0D))
                );
                int alpha = marking >>> 24;
                int inverse = 255 - alpha;
                // Every texel is blended here, with no region test as in applyMarkings. Remapped
                // overlay texels therefore get the marking of the part beneath them.
                int red = ((source & 255) * inverse + (marking & 255) * alpha + 127) / 255;
                int green = (((source >>> 8) & 255) * inverse
                        + ((marking >>> 8) & 255) * alpha + 127) / 255;
                int blue = (((source >>> 16) & 255) * inverse
                        + ((marking >>> 16) & 255) * alpha + 127) / 255;
                target.m_84988_(
                        x,
                        y,
                        (source & 0xff000000) | (blue << 16) | (green << 8) | red
                );
            }
        }
        return target;
    }

    /** Marks every cached skin built from the given source texture as stale. */
    public static void skinUploaded(AbstractTexture source) {
        // Entries are matched by object identity. The -1 id no longer matches the live id, so the
        // next skin() request rebuilds that texture.
        SKINS.replaceAll((ignored, prepared) ->
                prepared.source() == source
                        ? new PreparedSkin(source, -1, prepared.texture())
                        : prepared);
    }

    /**
     * Releases the Kaguya texture and every cached skin texture from the manager and closes the
     * marking images. Resetting the failure flags lets failed images load again.
     */
    static void clearSkins() {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        if (kaguyaSkin != null) {
            manager.m_118513_(kaguyaSkin);
            kaguyaSkin = null;
        }
        SKINS.values().forEach(prepared -> manager.m_118513_(prepared.texture()));
        SKINS.clear();
        for (int i = 0; i < MARKING_PIXELS.length; ++i) {
            if (MARKING_PIXELS[i] != null) {
                MARKING_PIXELS[i].close();
            }
            MARKING_PIXELS[i] = null;
            MARKING_FAILED[i] = false;
        }
    }

    /** A resource reload discards every tinted skin and cached marking. */
    @SubscribeEvent
    public static void reloadHeavenSealTint(RegisterClientReloadListenersEvent event) {
        // Each reload runs clearSkins, so every texture is rebuilt from freshly loaded resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clearSkins());
    }
}
