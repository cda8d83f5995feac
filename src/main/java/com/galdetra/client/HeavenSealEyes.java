/*
 * Draws snake-style eyes on a player's head while the Heaven Seal stage is nonzero, covering only
 * eyes with no appearance texture of their own. Headband rows stay hidden because drawing goes
 * through `HeadbandFaceMask`. The texture for each layout, normal or compact, is built lazily from
 * a packaged overlay image: only the eye areas are copied and near-white pixels are darkened, then
 * the result is registered as a dynamic texture. A load failure is remembered so the file is not
 * read again. A resource reload listener releases both textures and clears their failure flags, so
 * the next render rebuilds them.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.galdetra.EyePositionSettings;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HeavenSealEyes {
    /**
     * Slot 0 holds the normal layout and slot 1 the compact one; `FAILED` is indexed the same way.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[2];
    private static final boolean[] FAILED = new boolean[2];

    private HeavenSealEyes() {}

    /**
     * Returns false without drawing when the stage is 0, `m_20145_` is true, face overlays are
     * disallowed, both eyes have their own textures, or the texture is unavailable.
     */
    static boolean render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart head) {
        if (HeavenSealAppearance.stage(player) == 0 || player.m_20145_()
                || !PlayerTransformationSkinLayer.allowsFaceOverlays(player)) return false;
        EyePositionSettings offsets = PlayerEyePositions.get(player.m_20148_());
        // Only eyes without their own appearance texture get the snake eyes
        boolean leftEye = PlayerEyeAppearances.get(player.m_20148_(), 0)
                .texture(offsets.compactEyes()) == null;
        boolean rightEye = PlayerEyeAppearances.get(player.m_20148_(), 1)
                .texture(offsets.compactEyes()) == null;
        if (leftEye || rightEye) {
            ResourceLocation texture = texture(offsets.compactEyes());
            if (texture == null) return false;
            // The push is matched by the pop below, so the head part's `m_104299_` transform only
            // affects these eyes.
            pose.m_85836_();
            head.m_104299_(pose);
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(texture));
            boolean covered = HeadbandFaceMask.covered(player);
            // The left eye samples from u 45 and the right from u 41; `compactTexture` is always
            // true here and only matters on the compact path.
            for (boolean left : new boolean[] { true, false }) {
                if (left ? leftEye : rightEye) {
                    HeadbandFaceMask.eye(covered, vertices, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(),
                            left ? 45.0F : 41.0F, light, left ? offsets.leftX() : offsets.rightX(),
                            left ? offsets.leftY() : offsets.rightY(), offsets.compactEyes(), true,
                            left ? offsets.leftRotation() : offsets.rightRotation());
                }
            }
            pose.m_85849_();
            return true;
        }
        return false;
    }

    static ResourceLocation texture(boolean compact) {
        int index = compact ? 1 : 0;
        // Loading is attempted only while the slot is empty and has not failed since the last
        // reload.
        if (TEXTURES[index] == null && !FAILED[index]) {
            Minecraft client = Minecraft.m_91087_();
            ResourceLocation source = new ResourceLocation("galdetra",
                    "textures/entity/" + (compact ? "compact/" : "") + "snake_sage_mode_overlay.png");
            try (InputStream stream = client.m_91098_().m_215595_(source);
                 NativeImage artwork = NativeImage.m_85058_(stream)) {
                // The new image is the same size as the artwork; only the eye rectangles are
                // written into it.
                NativeImage eyes = new NativeImage(artwork.m_84982_(), artwork.m_85084_(), true);
                // These rows match the V ranges used by `HeadbandFaceMask` for compact and normal
                // eyes.
                int top = compact ? 12 : 13;
                int bottom = compact ? 13 : 15;
                // Copy only the two eye areas, darkening their near-white, unsaturated pixels
                for (int start : new int[] { 41, 45 }) {
                    // Bounds scale from a 64-pixel layout to the real size, e.g. a 128-pixel image
                    // turns rows 13 to 15 into 26 to 30 and columns 41 to 43 into 82 to 86.
                    for (int y = top * eyes.m_85084_() / 64; y < bottom * eyes.m_85084_() / 64; y++) {
                        for (int x = start * eyes.m_84982_() / 64; x < (start + 2) * eyes.m_84982_() / 64; x++) {
                            int pixel = artwork.m_84985_(x, y);
                            // The lowest byte is read as red, the next as green and the third as
                            // blue; the top byte is alpha.
                            int red = pixel & 255;
                            int green = (pixel >>> 8) & 255;
                            int blue = (pixel >>> 16) & 255;
                            int min = Math.min(red, Math.min(green, blue));
                            int max = Math.max(red, Math.max(green, blue));
                            // Bright and nearly grey pixels are replaced while their alpha is
                            // kept, e.g. (200, 190, 185) has min 185 and spread 15 and is
                            // replaced, while (250, 200, 180) has spread 70 and is kept.
                            if (min > 160 && max - min < 30) {
                                pixel = (pixel & 0xFF000000) | 0xB0808;
                            }
                            eyes.m_84988_(x, y, pixel);
                        }
                    }
                }
                // Registered under a name that is separate for each slot.
                TEXTURES[index] = client.m_91097_().m_118490_("galdetra/heaven_seal_eyes_" + index,
                        new DynamicTexture(eyes));
            } catch (IOException error) {
                // After a failure, later calls return null without rereading the file until the
                // next reload.
                FAILED[index] = true;
                LogUtils.getLogger().warn("Cannot load Heaven Seal snake eyes", error);
            }
            return TEXTURES[index];
        }
        return TEXTURES[index];
    }

    @SubscribeEvent
    public static void reloadHeavenSealEyes(RegisterClientReloadListenersEvent event) {
        // Releases any registered texture and clears both slots and failure flags, so both layouts
        // are rebuilt from the reloaded resources on demand.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            for (int i = 0; i < TEXTURES.length; i++) {
                if (TEXTURES[i] != null) Minecraft.m_91087_().m_91097_().m_118513_(TEXTURES[i]);
                TEXTURES[i] = null;
                FAILED[i] = false;
            }
        });
    }
}
