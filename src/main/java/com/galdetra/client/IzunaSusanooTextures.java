/*
 * Makes gold-tinted copies of textures on demand and caches one per source location. Whenever
 * client resources reload, the cache is emptied and its generated textures released, so later
 * calls rebuild them from fresh images.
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

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class IzunaSusanooTextures {
	private static final Map<ResourceLocation, ResourceLocation> TEXTURES = new HashMap<>();

	private IzunaSusanooTextures() {
	}

	public static ResourceLocation gold(ResourceLocation base) {
		// A failed load caches the source itself, so callers get the untinted texture and the read
		// is not retried until the next reload.
		return TEXTURES.computeIfAbsent(base, source -> {
			Minecraft minecraft = Minecraft.m_91087_();
			try (InputStream stream = minecraft.m_91098_().m_215595_(source)) {
			NativeImage image = NativeImage.m_85058_(stream);
				for (int y = 0; y < image.m_85084_(); y++)
					for (int x = 0; x < image.m_84982_(); x++) {
						// u and v map any resolution onto a 64 by 64 grid, e.g. x=20 on a
						// 128-pixel-wide image gives u=10.
						int pixel = image.m_84985_(x, y), u = x * 64 / image.m_84982_(),
								v = y * 64 / image.m_85084_();
						// Blue eye pixels on the Susanoo skins and the armor's eye area turn red;
						// every other pixel is tinted gold.
						boolean eye = source.m_135815_().equals("textures/entity/perfect_susanoo_player_eternal.png")
								|| source.m_135815_().equals("textures/entity/full_susanoo_player_eternal.png");
						// NativeImage pixels are ABGR, so bits 16–23 are blue; that channel must
						// beat red and green by more than 35, and only in grid rows 11–12, columns
						// 9–10 or 13–14.
						boolean blueEye = eye && (v == 11 || v == 12)
								&& (((u == 9 || u == 10) || (u == 13 || u == 14))) &&
								((pixel >> 16) & 255) > ((pixel >> 0) & 255) + 35 &&
								((pixel >> 16) & 255) > ((pixel >> 8) & 255) + 35;
						boolean itemEye = source.m_135815_().equals("textures/item/armor/susanoo_armor_eternal.png")
								&& u >= 48 && u < 52 && v >= 48 && v < 52;
						if (blueEye || itemEye)
							image.m_84988_(x, y, (pixel & 0xff000000) | 0x2020ff); // red
						else {
							// Red is kept while green is scaled to 211/255 and blue to 77/255, so
							// a white pixel becomes (255, 211, 77).
							int green = ((pixel >> 8) & 255) * 211 / 255;
							int blue = ((pixel >> 16) & 255) * 77 / 255;
							image.m_84988_(x, y, (pixel & ~0xffff00) | (green << 8) | (blue << 16));
						}
					}
				// Each source gets its own dynamic texture, named by its path under
				// galdetra/izuna/.
				return minecraft.m_91097_().m_118490_("galdetra/izuna/" + source.m_135815_(),
					new DynamicTexture(image));
			} catch (IOException exception) {
				LogUtils.getLogger().error("Cannot load Izuna Susanoo palette for {}", source, exception);
				return source;
			}
		});
	}

	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener((ResourceManagerReloadListener) manager -> {
			TextureManager textures = Minecraft.m_91087_().m_91097_();
			TEXTURES.forEach((source, generated) -> {
				// Fallback entries map a source to itself and own no generated texture, so only
				// distinct entries are released.
				if (!source.equals(generated))
					textures.m_118513_(generated);
			});
			TEXTURES.clear();
		});
	}
}
