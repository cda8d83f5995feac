/*
 * Registers a client key mapping that defaults to K. At the end phase of each client tick it loops
 * on CYCLE.m_90859_, and for each true result calls SharinganNetwork.requestCycle, but only while
 * f_91074_ is set and f_91080_ is null.
 */
package com.galdetra.client;

import com.galdetra.SharinganNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class SharinganKeyHandler {
	
	public static final KeyMapping CYCLE = new KeyMapping(
			"key.galdetra.sharingan", GLFW.GLFW_KEY_K,
			"key.categories.galdetra");
	
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		
		var minecraft = Minecraft.m_91087_();
		while (CYCLE.m_90859_()) {
			if (minecraft.f_91074_ != null && minecraft.f_91080_ == null)
				SharinganNetwork.requestCycle();
		}
	}
}
