/*
 * Stops camouflaged players from being drawn for any viewer who cannot see through camouflage, by
 * cancelling their render before it starts. It listens at highest priority on the game event bus
 * so the cancel comes ahead of other listeners.
 */
package com.galdetra.client;

import com.galdetra.ShinobiFieldArts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class ShinobiFieldRendering {
    private ShinobiFieldRendering() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hide(RenderPlayerEvent.Pre event) {
        Player subject = event.getEntity();
        // The viewer is always the local player, so visibility is decided separately on each
        // client.
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        if (ShinobiFieldArts.camouflaged(subject) && !ShinobiFieldArts.canSeeCamouflage(viewer, subject)) {
            event.setCanceled(true);
        }
    }
}
