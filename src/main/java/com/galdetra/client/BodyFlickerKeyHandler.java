/*
 * Registers a client key mapping (default Z, in the galdetra category) and, at the end phase of
 * each client tick, turns its presses into body-flicker requests through BodyFlickerNetwork.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.galdetra.BodyFlickerNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BodyFlickerKeyHandler {
    public static final KeyMapping BODY_FLICKER = new KeyMapping("key.galdetra.body_flicker",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.galdetra");

    private BodyFlickerKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase gives one pass per tick, and nothing is sent while f_91074_
        // is null.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // Loops while m_90859_ returns true and sends one request for each true result.
        while (BODY_FLICKER.m_90859_()) {
            BodyFlickerNetwork.requestBodyFlicker();
        }
    }
}
