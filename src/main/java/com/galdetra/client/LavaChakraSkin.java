/*
 * Swaps a player's skin for an animated one built from the vanilla still-lava texture while that
 * player's entity id is being refreshed. `refresh` records a short expiry in game ticks, `active`
 * checks that record plus the player's state, and `texture` loads the lava strip on first use and
 * copies the current frame into one shared 64×64 texture. The marks reset whenever the client
 * level changes. Every resource reload frees the image and texture through `release`. A load
 * failure makes `texture` return the player's own skin until the next reload.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LavaChakraSkin {
    private static final ResourceLocation LAVA = new ResourceLocation("minecraft", "textures/block/lava_still.png");
    /**
     * Entity id to the last game time at which the lava skin still applies.
     */
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();
    private static ClientLevel world;
    private static NativeImage source;
    private static DynamicTexture skin;
    private static ResourceLocation texture;
    private static int lastFrame = -1;
    private static boolean failed;

    private LavaChakraSkin() {
    }

    /**
     * Compared by identity; leaving or switching levels drops the marks because ids and game times
     * belong to the old level.
     */
    private static void checkWorld() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            ACTIVE.clear();
            world = level;
        }
    }

    public static void refresh(int entityId) {
        checkWorld();
        if (world == null) return;
        long now = world.m_46467_();
        // Each refresh prunes expired marks, so the map holds only ids refreshed within the last
        // few ticks.
        ACTIVE.entrySet().removeIf(entry -> entry.getValue() < now);
        // Example: a refresh at game time 100 keeps the player active through time 104, since
        // active compares with >=.
        ACTIVE.put(entityId, now + 4);
    }

    public static boolean active(AbstractClientPlayer player) {
        checkWorld();
        // Also false for dead or spectating players and while PlayerTransformationSkinLayer
        // reports the player active, so the lava skin yields to that layer.
        return world != null && player.m_9236_() == world && player.m_6084_() && !player.m_5833_()
            && !PlayerTransformationSkinLayer.isActive(player)
            && ACTIVE.getOrDefault(player.m_19879_(), Long.MIN_VALUE) >= world.m_46467_();
    }

    public static ResourceLocation texture(AbstractClientPlayer player) {
        if (failed) return player.m_108560_();
        Minecraft mc = Minecraft.m_91087_();
        if (source == null) {
            try (InputStream stream = mc.m_91098_().m_215595_(LAVA)) {
                source = NativeImage.m_85058_(stream);
                // Sized to the 64×64 player skin layout; registering hands the texture to the
                // texture manager.
                skin = new DynamicTexture(64, 64, false);
                texture = mc.m_91097_().m_118490_("galdetra/lava_chakra_skin", skin);
            } catch (Exception error) {
                // release runs before failed is set because release itself resets failed to false.
                release();
                failed = true;
                LogUtils.getLogger().error("Cannot load Lava Chakra Mode skin", error);
                return player.m_108560_();
            }
        }
        // The lava image is read as a vertical strip of square frames; e.g. 16 wide and 320 tall
        // gives 20 frames, and game time 45 picks frame 45/2 % 20 = 2, so the frame advances every
        // two ticks.
        int tile = source.m_84982_();
        int frames = Math.max(1, source.m_85084_() / tile);
        int frame = (int)(player.m_9236_().m_46467_() / 2 % frames);
        // One shared texture serves every player, so pixels are rewritten only when the frame
        // index changes.
        if (frame != lastFrame) {
            NativeImage pixels = skin.m_117991_();
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Tiles the 16-pixel frame four times each way across the 64×64 skin; the
                    // final modulo keeps the row inside the image.
                    pixels.m_84988_(x, y, source.m_84985_(x % tile, (frame * tile + y % tile) % source.m_85084_()));
                }
            }
            // Uploads the rewritten pixels; lastFrame is updated only after the upload.
            skin.m_117985_();
            lastFrame = frame;
        }
        return texture;
    }

    /**
     * Once registered, the texture is released through the texture manager; an unregistered one is
     * closed directly. Clearing failed lets the next texture call retry the load.
     */
    private static void release() {
        if (source != null) {
            source.close();
            source = null;
        }
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(texture);
        } else if (skin != null) {
            skin.close();
        }
        skin = null;
        texture = null;
        lastFrame = -1;
        failed = false;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Each reload discards the lava data so the next texture call reads it again from the
        // current resource packs.
        event.registerReloadListener((ResourceManagerReloadListener)manager -> release());
    }
}
