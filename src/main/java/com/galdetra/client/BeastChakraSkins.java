/*
 * Builds and caches client-side recolored textures for chakra modes: per-beast skins, a Tenseigan
 * cloak and accent overlay, 1x1 flat tail colors, a recolored wing membrane and repainted dragon
 * appendages. Most builders read the base skin or another resource, upscale or sample its pixels,
 * pass them through ChakraSkinPalette and register the result as a dynamic texture whose location
 * is cached in a static field, array or map. tailTexture fills TAIL_COLORS as a side effect, so
 * cloakColor and chomeiWingTexture must call it before reading that map. The reload listener
 * releases every generated texture and nulls or clears the caches, so the next call rebuilds from
 * fresh resources.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.galdetra.ChakraModeEvents;
import com.galdetra.ChakraSkinPalette;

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

/**
 * Subscribed on the MOD bus for the client only, so that reload() receives the
 * listener-registration event.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BeastChakraSkins {
    private static final ResourceLocation BASE = new ResourceLocation("galdetra", "textures/entity/kurama_chakra_mode_player.png");
    private static final ResourceLocation WITHER_CLOAK =
            new ResourceLocation("galdetra", "textures/entity/wither_chakra_mode_player.png");
    private static final ResourceLocation ELDER_GUARDIAN_CLOAK =
            new ResourceLocation("galdetra", "textures/entity/elder_guardian_chakra_mode_player.png");
    private static final ResourceLocation WARDEN_CLOAK =
            new ResourceLocation("galdetra", "textures/entity/warden_chakra_mode_player.png");

    /**
     * Palette targets indexed by beast 0..7; cloakTexture and tailTexture map modes 3..10 onto
     * these indices by subtracting 3.
     */
    private static final int[] COLORS = {
            0xD8B16C, 0x268BFA, 0x929BA5, 0xC72D25, 0xF0F1F4, 0xE4E9F4, 0x415C8C, 0xA16AC4
    };
    /**
     * Parallel to COLORS; null means not built yet, and a failed build stores BASE so later calls
     * do not retry the load.
     */
    private static final ResourceLocation[] SKINS = new ResourceLocation[COLORS.length];
    /**
     * Keyed by the normalized mode key, where every base mode of 1 or less becomes 0; TAIL_COLORS
     * gets the same keys with opaque ABGR colors, written only inside tailTexture's builder.
     */
    private static final Map<Integer, ResourceLocation> TAILS = new HashMap<>();
    private static final Map<Integer, Integer> TAIL_COLORS = new HashMap<>();
    /**
     * Lazily built caches; on a failed load they may hold a fallback resource location, which
     * reload checks for and does not release.
     */
    private static ResourceLocation chomeiMembrane;
    private static ResourceLocation jeanDemonAppendages;
    private static ResourceLocation tenseiganSkin;
    private static ResourceLocation tenseiganAccents;
    // Palette target for the Tenseigan chakra cloak.
    public static final int TENSEIGAN_COLOR = 0x39E6D0;

    private BeastChakraSkins() {}

    /**
     * Clamps the index into 0..7, so -2 reads COLORS[0] and 12 reads COLORS[7], then forces full
     * alpha; the RGB order is kept as stored.
     */
    public static int color(int beast) {
        return 0xFF000000 | COLORS[Math.max(0, Math.min(COLORS.length - 1, beast))];
    }

    // Base chakra skin upscaled 4x, shifted into the beast's palette and given its eyes.
    public static ResourceLocation texture(int beast) {
        // Out-of-range beasts get the untinted BASE without touching the cache.
        if (beast < 0 || beast >= SKINS.length) return BASE;
        if (SKINS[beast] != null) return SKINS[beast];
        Minecraft client = Minecraft.m_91087_();
        try (InputStream stream = client.m_91098_().m_215595_(BASE)) {
            NativeImage source;
            // The decoded original is closed on leaving this block; source stays open because it
            // is handed to the DynamicTexture.
            try (NativeImage original = NativeImage.m_85058_(stream)) {
                // Nearest-neighbour 4x upscale: destination (x, y) reads source (x/4, y/4), so a
                // 64x64 skin becomes 256x256 with each pixel repeated as a 4x4 block.
                source = new NativeImage(original.m_84982_() * 4, original.m_85084_() * 4, false);
                for (int y = 0; y < source.m_85084_(); y++) {
                    for (int x = 0; x < source.m_84982_(); x++) source.m_84988_(x, y, original.m_84985_(x / 4, y / 4));
                }
            }
            // Every pixel is shifted into the beast palette before the eyes are drawn, so the eye
            // colors themselves stay unshifted.
            ChakraSkinPalette palette = new ChakraSkinPalette(COLORS[beast]);
            for (int y = 0; y < source.m_85084_(); y++) for (int x = 0; x < source.m_84982_(); x++) {
                source.m_84988_(x, y, palette.shift(source.m_84985_(x, y)));
            }
            applyEyes(source, beast);
            // The name carries the beast index, so each beast gets its own texture id.
            SKINS[beast] = client.m_91097_().m_118490_("galdetra/beast_chakra_" + beast, new DynamicTexture(source));
        } catch (IOException e) {
            LogUtils.getLogger().error("Cannot load chakra-mode palette {}", beast, e);
            // Caching BASE on failure stops the stream from being reopened on every call.
            SKINS[beast] = BASE;
        }
        return SKINS[beast];
    }

    public static int cloakColor(int mode) {
        int key = ChakraModeEvents.baseMode(mode);
        // Matches tailTexture's key normalization, so modes 0 and 1 share key 0.
        if (key <= 1) key = 0;
        // Called for its side effect of filling TAIL_COLORS for this key; without it the get
        // returns null and unboxing throws.
        tailTexture(key);
        // Stored colors are ABGR; swap red and blue to get RGB.
        int abgr = TAIL_COLORS.get(key);
        // Example: ABGR 0xFF112233 gives red 0x33, green 0x22, blue 0x11, so the result is
        // 0x332211 with alpha dropped.
        return (abgr & 0xFF) << 16 | (abgr & 0xFF00) | (abgr >>> 16 & 0xFF);
    }

    public static ResourceLocation cloakTexture(int mode) {
        // Special modes are checked first and map to fixed files, so they win even if their values
        // fall in 3..10.
        if (mode == ChakraModeEvents.WITHER_CHAKRA_MODE) return WITHER_CLOAK;
        if (mode == ChakraModeEvents.ELDER_GUARDIAN_CHAKRA_MODE) return ELDER_GUARDIAN_CLOAK;
        if (mode == ChakraModeEvents.WARDEN_CHAKRA_MODE) return WARDEN_CLOAK;
        if (mode == ChakraModeEvents.TENSEIGAN_MODE) return tenseiganTexture();
        // Modes 3..10 map to beasts 0..7, e.g. mode 5 gives beast 2; any other mode gets BASE.
        return mode >= 3 && mode <= 10 ? texture(mode - 3) : BASE;
    }

    // Base chakra skin upscaled 4x, repainted in the Tenseigan palette with chest markings.
    public static ResourceLocation tenseiganTexture() {
        // Same load, upscale and shift pipeline as texture(), but with TENSEIGAN_COLOR and chest
        // markings instead of eyes.
        if (tenseiganSkin != null) return tenseiganSkin;
        Minecraft client = Minecraft.m_91087_();
        try (InputStream stream = client.m_91098_().m_215595_(BASE)) {
            NativeImage source;
            try (NativeImage original = NativeImage.m_85058_(stream)) {
                source = new NativeImage(original.m_84982_() * 4, original.m_85084_() * 4, false);
                for (int y = 0; y < source.m_85084_(); y++) {
                    for (int x = 0; x < source.m_84982_(); x++) source.m_84988_(x, y, original.m_84985_(x / 4, y / 4));
                }
            }
            ChakraSkinPalette palette = new ChakraSkinPalette(TENSEIGAN_COLOR);
            for (int y = 0; y < source.m_85084_(); y++) for (int x = 0; x < source.m_84982_(); x++) {
                source.m_84988_(x, y, palette.shift(source.m_84985_(x, y)));
            }
            // Markings are drawn after the shift so their dark ink is not recolored.
            tenseiganMarkings(source);
            tenseiganSkin = client.m_91097_().m_118490_("galdetra/tenseigan_chakra_cloak", new DynamicTexture(source));
        } catch (IOException e) {
            LogUtils.getLogger().warn("Cannot load Tenseigan chakra cloak", e);
            tenseiganSkin = BASE;
        }
        return tenseiganSkin;
    }

    // Collar, back, cuff and chest accents painted onto a transparent 256x256 overlay.
    public static ResourceLocation tenseiganAccentTexture() {
        if (tenseiganAccents != null) return tenseiganAccents;
        // Only pixels hit by one of the shapes below are written; all others keep the image's
        // initial contents.
        NativeImage image = new NativeImage(256, 256, true);
        // TENSEIGAN_COLOR with its red and blue bytes swapped, matching the image's ABGR layout.
        int pigment = 0xFFD0E639;
        for (int y = 0; y < image.m_85084_(); y++) for (int x = 0; x < image.m_84982_(); x++) {
            // Pixel centres divided by 4 give coordinates in 64-unit skin space, so the overlay
            // lines up with a 4x upscaled skin; x = 81 gives u = 20.375.
            double u = (x + 0.5) / 4.0;
            double v = (y + 0.5) / 4.0;
            // Two diagonal strokes starting at u 20.5 and 27.5 that move 0.7 units toward each
            // other per unit of v, each 0.23 wide on either side; at v = 21.25 their centres are
            // 21.2 and 26.8.
            boolean collar = v >= 20.25 && v < 22.5
                    && (Math.abs(u - (20.5 + (v - 20.25) * 0.7)) < 0.23 || Math.abs(u - (27.5 - (v - 20.25) * 0.7)) < 0.23);
            boolean back = v >= 20.5 && v < 21.0 && u >= 32.5 && u < 39.5;
            // Thin half-unit bands at v 29.5 and 45.5 over u 40..56, plus one at v 61.5 across u
            // 32..64.
            boolean cuff = (u >= 40 && u < 56 && ((v >= 29.5 && v < 30) || (v >= 45.5 && v < 46)))
                    || (u >= 32 && u < 64 && v >= 61.5 && v < 62);
            boolean chest = false;
            // Six marks in three columns 2.25 apart and two rows 2.5 apart starting at (21.75,
            // 23.0); each is a dot of radius 0.19 (0.19 squared is 0.0361) plus a short up-right
            // hook, and the loop stops at the first mark hit.
            for (int mark = 0; mark < 6 && !chest; mark++) {
                double dx = u - (21.75 + mark % 3 * 2.25), dy = v - (23.0 + mark / 3 * 2.5);
                chest = dx * dx + dy * dy < 0.0361 || (dx > 0 && dx < 0.35 && dy < 0 && dy > -0.45 && Math.abs(dx + dy) < 0.12);
            }
            if (collar || back || cuff || chest) image.m_84988_(x, y, pigment);
        }
        tenseiganAccents = Minecraft.m_91087_().m_91097_()
                .m_118490_("galdetra/tenseigan_beast_accents", new DynamicTexture(image));
        return tenseiganAccents;
    }

    // Six chest marks, each a dot with a hook, scaled to the image width; alpha is kept.
    private static void tenseiganMarkings(NativeImage image) {
        // Pixels per skin unit, so a 256-wide image gives 4 and a 64-wide one gives 1.
        double unit = image.m_84982_() / 64.0;
        for (int mark = 0; mark < 6; mark++) {
            // Centres in skin units are columns 21.5, 24.0 and 26.5 and rows 22.0 and 24.3, with
            // radius 0.43 units.
            double cx = (21.5 + mark % 3 * 2.5) * unit, cy = (22.0 + mark / 3 * 2.3) * unit, radius = 0.43 * unit;
            // The box reaches two radii up and to the right because the hook extends up to 1.6
            // radii right and 1.65 radii above the centre.
            for (int y = (int) (cy - radius * 2.0); y <= cy + radius; y++) {
                for (int x = (int) (cx - radius); x <= cx + radius * 2.0; x++) {
                    double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                    boolean round = dx * dx + dy * dy <= radius * radius;
                    boolean hook = dx > 0 && dx < radius * 1.6 && dy < 0 && dy > -radius * 1.65
                            && Math.abs(dx + dy) < radius * 0.45;
                    // The bounds check keeps marks near the edge of a small image from writing
                    // outside it.
                    if ((round || hook) && x >= 0 && y >= 0 && x < image.m_84982_() && y < image.m_85084_()) {
                        int ink = 0x101B18;
                        // Existing alpha is kept, so transparent pixels inside a mark stay
                        // transparent.
                        int alpha = image.m_84985_(x, y) & 0xFF000000;
                        image.m_84988_(x, y, alpha | ink);
                    }
                }
            }
        }
    }

    // The giant form uses the same flat color texture as the tails.
    public static ResourceLocation giantFormTexture(int mode) {
        // Shares tailTexture's key normalization and cache, so the giant form and the tails of one
        // mode get the same texture.
        return tailTexture(mode);
    }

    // A 1x1 texture holding the most frequent opaque pixel of the base skin that passes
    // the channel test, shifted into the mode's palette.
    public static ResourceLocation tailTexture(int mode) {
        int baseMode = ChakraModeEvents.baseMode(mode);
        // Modes of 1 or less share key 0; the builder below uses this key, not its argument.
        int key = baseMode <= 1 ? 0 : baseMode;
        // Runs the builder once per key; it also writes TAIL_COLORS, so both maps always hold the
        // same keys.
        return TAILS.computeIfAbsent(key, ignored -> {
            // Default color kept if no pixel passes the test or the base skin fails to load.
            int sample = 0xFF7AFDFF;
            Minecraft client = Minecraft.m_91087_();
            try (InputStream stream = client.m_91098_().m_215595_(BASE); NativeImage image = NativeImage.m_85058_(stream)) {
                HashMap<Integer, Integer> counts = new HashMap<>();
                for (int y = 0; y < image.m_85084_(); y++) for (int x = 0; x < image.m_84982_(); x++) {
                    int pixel = image.m_84985_(x, y);
                    // In ABGR the low byte is red and bits 16..23 are blue: fully opaque pixels
                    // with red above 80 and more than 20 above blue pass; 0xFF3050A0 passes with
                    // red 160 and blue 48.
                    if (pixel >>> 24 == 255 && (pixel & 255) > 80 && (pixel & 255) > ((pixel >>> 16) & 255) + 20) {
                        counts.merge(pixel, 1, Integer::sum);
                    }
                }
                // Picks the color seen most often; ties go to whichever entry the stream's max
                // returns.
                sample = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(sample);
            } catch (IOException exception) {
                LogUtils.getLogger().warn("Cannot sample chakra skin for tails", exception);
            }
            // Keys 3..10 are shifted into the beast's palette, key 2 is forced to black, and key 0
            // and other keys keep the raw sample.
            if (key >= 3 && key <= 10) sample = new ChakraSkinPalette(COLORS[key - 3]).shift(sample);
            if (key == 2) sample = 0xFF000000;
            NativeImage color = new NativeImage(1, 1, false);
            // Alpha is forced even if the default sample was used, so every stored tail color is
            // opaque.
            int opaque = sample | 0xFF000000;
            TAIL_COLORS.put(key, opaque);
            color.m_84988_(0, 0, opaque);
            return client.m_91097_().m_118490_("galdetra/chakra_tail_" + key, new DynamicTexture(color));
        });
    }

    // The monarch butterfly wing texture of the wings mod, recolored to Chomei's tail color
    // while keeping its alpha.
    public static ResourceLocation chomeiWingTexture() {
        if (chomeiMembrane != null) return chomeiMembrane;
        // Ensures TAIL_COLORS holds key 9, which is beast 6's palette color.
        tailTexture(9);
        // Both the stored color and the membrane are ABGR, so the channels line up without
        // swapping.
        int rgb = TAIL_COLORS.get(9) & 0xFFFFFF;
        Minecraft client = Minecraft.m_91087_();
        ResourceLocation original = new ResourceLocation("wings", "textures/entity/monarch_butterfly_wings.png");
        try (InputStream stream = client.m_91098_().m_215595_(original)) {
            // Not closed here because the image is handed to the DynamicTexture below.
            NativeImage membrane = NativeImage.m_85058_(stream);
            for (int y = 0; y < membrane.m_85084_(); y++) {
                for (int x = 0; x < membrane.m_84982_(); x++) membrane.m_84988_(x, y, (membrane.m_84985_(x, y) & 0xFF000000) | rgb);
            }
            chomeiMembrane = client.m_91097_().m_118490_("galdetra/chomei_chakra_membrane", new DynamicTexture(membrane));
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Cannot load Chomei wing membrane", exception);
            // Falls back to the unrecolored wing file; reload compares against it so it is never
            // released.
            chomeiMembrane = original;
        }
        return chomeiMembrane;
    }

    // Repaints the dragon appendage texture with pigment sampled from a tiled region of the demon
    // cloak, keeping the dragon's alpha and using its brightness as shading.
    static ResourceLocation jeanDemonAppendages() {
        if (jeanDemonAppendages != null) return jeanDemonAppendages;
        Minecraft client = Minecraft.m_91087_();
        ResourceLocation dragonSkin = JeanDragonAppendages.DRAGON_TEXTURE;
        // Both streams and the cloak image close automatically; the dragon image stays open for
        // the DynamicTexture.
        try (InputStream dragonStream = client.m_91098_().m_215595_(dragonSkin);
                InputStream cloakStream = client.m_91098_().m_215595_(SusanooRigRenderer.JEAN_DEMON_TEXTURE);
                NativeImage cloak = NativeImage.m_85058_(cloakStream)) {
            NativeImage dragon = NativeImage.m_85058_(dragonStream);
            for (int y = 0; y < dragon.m_85084_(); y++) {
                // y is mapped into 256-unit space, wrapped every 36 units and divided by 3, giving
                // 0..12 and cloak rows 20..32; with a 64-tall dragon, y = 10 gives 42 % 36 = 6, so
                // v = 2 and the row sits at 22/256 of the cloak's height.
                float v = ((y + 0.5F) * 256.0F / dragon.m_85084_() % 36.0F) / 3.0F;
                int cloakY = (int) ((20.0F + v) * cloak.m_85084_() / 256.0F);
                for (int x = 0; x < dragon.m_84982_(); x++) {
                    int source = dragon.m_84985_(x, y);
                    // Fully transparent dragon pixels are skipped and keep their original values.
                    if (source >>> 24 == 0) continue;
                    // Same mapping across: wrap every 24 units, divide by 3, giving cloak columns
                    // 20..28 in 256-unit space.
                    float u = ((x + 0.5F) * 256.0F / dragon.m_84982_() % 24.0F) / 3.0F;
                    int cloakX = (int) ((20.0F + u) * cloak.m_84982_() / 256.0F);
                    int pigment = cloak.m_84985_(cloakX, cloakY);
                    int luma = ((source & 0xFF) + (source >> 8 & 0xFF) + (source >> 16 & 0xFF)) / 3;
                    // Shade runs from 0.78 for black to 1.26 once luma reaches 144; luma 72 gives
                    // 0.78 + 0.24 = 1.02.
                    float shade = 0.78F + 0.48F * Math.min(1.0F, luma / 144.0F);
                    // The clamps are needed because a shade above 1 can push a channel past 255.
                    int red = Math.min(255, Math.round((pigment & 0xFF) * shade));
                    int green = Math.min(255, Math.round((pigment >> 8 & 0xFF) * shade));
                    int blue = Math.min(255, Math.round((pigment >> 16 & 0xFF) * shade));
                    // Reassembled in ABGR order with the dragon's own alpha.
                    dragon.m_84988_(x, y, (source & 0xFF000000) | blue << 16 | green << 8 | red);
                }
            }
            jeanDemonAppendages = client.m_91097_().m_118490_("galdetra/jean_demon_appendages", new DynamicTexture(dragon));
        } catch (IOException error) {
            LogUtils.getLogger().warn("Cannot load Jean's demon cloak for the dragon appendages", error);
            jeanDemonAppendages = dragonSkin;
        }
        return jeanDemonAppendages;
    }

    private static void applyEyes(NativeImage skin, int beast) {
        // Eyes sit at skin row 13 and are two units tall, so the image must be at least 64 wide
        // and 16 units high.
        int unit = skin.m_84982_() / 64;
        if (unit < 1 || skin.m_85084_() < 16 * unit) return;
        for (boolean left : new boolean[]{true, false}) {
            // Eyes start at skin columns 9 and 13 and cover 2x2 units each.
            int originX = (left ? 9 : 13) * unit;
            for (int y = 0; y < 2 * unit; y++) for (int x = 0; x < 2 * unit; x++) {
                // Maps the eye block onto an 8x8 grid; with unit 4 the block is 8 pixels, so u
                // equals x.
                int u = x * 8 / (2 * unit);
                int v = y * 8 / (2 * unit);
                int eye = switch (beast) {
                    case 0 -> 0xE9C44A;
                    case 1 -> left ? 0xFBE843 : 0x68CE61;
                    case 2 -> 0xDF7445;
                    case 3 -> 0xE6B940;
                    case 4 -> 0x37A4BC;
                    case 5 -> 0x1E202A;
                    case 6 -> 0xF49C35;
                    default -> 0xF0ECE7;
                };
                // Beast 0 gets a dark cross through grid rows and columns 3..4.
                if (beast == 0 && ((u >= 3 && u <= 4) || (v >= 3 && v <= 4))) eye = 0x141820;
                // Beast 2 gets a vertical slit on the left eye and a horizontal slit on the right,
                // whose other cells take the beast's palette color instead of the eye color.
                if (beast == 2) eye = left ? ((u == 3 || u == 4) ? 0x171921 : eye) : ((v == 3 || v == 4) ? 0x20232B : COLORS[beast]);
                // Beasts 3 and 4 get a vertical slit over columns 3..4.
                if ((beast == 3 || beast == 4) && (u == 3 || u == 4)) eye = 0x172029;
                // Convert RGB to the image's ABGR layout.
                int argb = 0xFF000000 | (eye & 255) << 16 | (eye & 65280) | (eye >>> 16 & 255);
                int px = originX + x, py = 13 * unit + y;
                int alpha = skin.m_84985_(px, py) & 0xFF000000;
                // Only the color changes; the skin's alpha at the pixel is kept.
                skin.m_84988_(px, py, alpha | (argb & 0x00FFFFFF));
            }
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Runs on every resource reload so cached textures are rebuilt from the new resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            // Tail textures are released before the maps are cleared, because the locations are
            // lost afterwards.
            for (ResourceLocation tail : TAILS.values()) textures.m_118513_(tail);
            TAILS.clear();
            TAIL_COLORS.clear();
            // The fallback is the wings mod's own file, not a generated texture, so it is not
            // released.
            if (chomeiMembrane != null && !chomeiMembrane.equals(new ResourceLocation("wings", "textures/entity/monarch_butterfly_wings.png"))) {
                textures.m_118513_(chomeiMembrane);
            }
            chomeiMembrane = null;
            if (jeanDemonAppendages != null && !jeanDemonAppendages.equals(JeanDragonAppendages.DRAGON_TEXTURE)) {
                textures.m_118513_(jeanDemonAppendages);
            }
            jeanDemonAppendages = null;
            if (tenseiganSkin != null && !tenseiganSkin.equals(BASE)) textures.m_118513_(tenseiganSkin);
            tenseiganSkin = null;
            // The accent overlay never loads a file, so whenever it is set it is a generated
            // texture and is released.
            if (tenseiganAccents != null) textures.m_118513_(tenseiganAccents);
            tenseiganAccents = null;
            for (int i = 0; i < SKINS.length; i++) {
                // Slots holding BASE after a failed build are only nulled, not released.
                if (SKINS[i] != null && !SKINS[i].equals(BASE)) textures.m_118513_(SKINS[i]);
                SKINS[i] = null;
            }
        });
    }
}
