/*
 * Hides any player who has the chameleon cloak effect. Their third-person rendering and the local
 * first-person hands are cancelled at highest priority, before other listeners draw anything.
 */
package com.galdetra.client;

import com.galdetra.GaldeTra;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class ChameleonCloakRenderer {
    private static boolean concealed(Player player) {
        return player.m_21023_(GaldeTra.CHAMELEON_CLOAK.get());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void player(RenderPlayerEvent.Pre event) {
        if (concealed(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        // Hand rendering concerns only the local player, who is null before a world is joined.
        var player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null && concealed(player)) event.setCanceled(true);
    }
}
