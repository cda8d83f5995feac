/*
 * Builds green-tinted copies of textures on demand and caches the registered location for each
 * pair of base texture and eyes flag. recolor reads the base image, rewrites every pixel and
 * registers the result as a dynamic texture. The reload listener releases those generated textures
 * and empties the cache, so the next call rebuilds them from fresh resources.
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

/** Green-tinted copies of skin textures, cached per base texture until the next resource reload. */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AleSusanooTextures {
	private record Key(ResourceLocation base, boolean eyes) {
	}

	private static final Map<Key, ResourceLocation> TEXTURES = new HashMap<>();

	private AleSusanooTextures() {
	}

	public static ResourceLocation green(ResourceLocation base) {
		return recolor(base, false);
	}

	public static ResourceLocation skin(ResourceLocation base) {
		return recolor(base, true);
	}

	private static ResourceLocation recolor(ResourceLocation base, boolean eyes) {
		return TEXTURES.computeIfAbsent(new Key(base, eyes), key -> {
			ResourceLocation source = key.base();
			Minecraft minecraft = Minecraft.m_91087_();
			try (InputStream input = minecraft.m_91098_().m_215595_(source)) {
				NativeImage image = NativeImage.m_85058_(input);
				for (int y = 0; y < image.m_85084_(); y++) {
					for (int x = 0; x < image.m_84982_(); x++) {
						int abgr = image.m_84985_(x, y);
						// Coordinates are scaled to a 64x64 grid so the marked pixels are found at
						// any resolution. In a 128-wide image, x = 20 maps to 10.
						int canonicalX = x * 64 / image.m_84982_();
						int canonicalY = y * 64 / image.m_85084_();
						// In the eyes variant, grid row 12 at columns 9-10 and 13-14 gets only its
						// low byte set to 255.
						boolean alpacaReference = eyes && canonicalY >= 12 && canonicalY < 13
							&& (canonicalX >= 9 && canonicalX < 11 || canonicalX >= 13 && canonicalX < 15);
						// Brightness is the largest of the three colour bytes, and it scales a
						// fixed dark green. At value 255 the bytes become 45, 77 and 21 from high
						// to low; at 128 they become 22, 38 and 10. Alpha is kept.
						int value = Math.max(abgr & 255, Math.max((abgr >>> 8) & 255, (abgr >>> 16) & 255));
						int color = alpacaReference ? 255 : (45 * value / 255) << 16
							| (77 * value / 255) << 8 | 21 * value / 255;
						image.m_84988_(x, y, (abgr & 0xFF000000) | color);
					}
				}
				// The eyes flag picks a different name prefix, so the two variants of one base
				// never collide.
				return minecraft.m_91097_().m_118490_(
					"galdetra/ale_susanoo/" + (eyes ? "skin/" : "body/") + source.m_135815_(),
					new DynamicTexture(image));
			} catch (IOException e) {
				// On failure the base location is cached as the result, so loading is not retried
				// until the next reload.
				LogUtils.getLogger().error("Cannot load Ale Susanoo palette for {}", source, e);
				return source;
			}
		});
	}

	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener((ResourceManagerReloadListener) manager -> {
			TextureManager textures = Minecraft.m_91087_().m_91097_();
			TEXTURES.forEach((source, generated) -> {
				// Entries that fell back to their base are skipped, because releasing them would
				// release the original texture.
				if (!source.base().equals(generated)) textures.m_118513_(generated);
			});
			TEXTURES.clear();
		});
	}
}
