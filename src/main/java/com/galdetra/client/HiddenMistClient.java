/*
 * Replaces the world fog with a close, pale blue-grey mist while the local player has the hidden
 * mist effect and ByakuganAllviewClient.canSeeThroughHiddenMist() returns false. Both fog handlers
 * run the same check, so fog distance and fog color switch on and off together.
 */
package com.galdetra.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.galdetra.GaldeTra;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HiddenMistClient {
    private HiddenMistClient() { }

    private static boolean shouldRenderMist() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && minecraft.f_91074_.m_21023_(GaldeTra.HIDDEN_MIST.get())
                && !ByakuganAllviewClient.canSeeThroughHiddenMist();
    }

    @SubscribeEvent
    public static void renderFog(ViewportEvent.RenderFog event) {
        // The check is repeated on every fog event, so the mist ends on the first frame after the
        // effect is gone or the player can see through it.
        if (!shouldRenderMist()) return;
        event.setNearPlaneDistance(0.35F);
        event.setFarPlaneDistance(6.0F);
        event.setFogShape(FogShape.SPHERE);
        // Forge applies the changed fog values only when this event is cancelled. Without this
        // line the mist distances would be ignored.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void colorFog(ViewportEvent.ComputeFogColor event) {
        if (!shouldRenderMist()) return;
        event.setRed(0.78F);
        event.setGreen(0.82F);
        event.setBlue(0.84F);
    }
}
