/*
 * Ties the toad sage mode effect to the player's unlock state. A server-side check at the end of
 * each tick strips the effect from any player who is dead, spectating or lacks the unlock. The
 * login, logout and clone events strip it outright, so it never carries across a session or a
 * respawn copy. Toggling is handed to the shared sage mode network under the toad mode.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ToadSageModeNetwork {
    public final static ResourceLocation POWER = new ResourceLocation("galdetra", "toad_sage_mode");

    static boolean ownsPower(Player player) {
        return SenjutsuProgression.unlocked(player, "toad_sage_mode");
    }

    static void toggle(ServerPlayer player) {
        SageModeNetwork.toggle(player, SageModeNetwork.Mode.TOAD);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Runs only on the server, at the end phase, and only while the effect is present.
        if (event.phase == TickEvent.Phase.END && !player.m_9236_().f_46443_
                && player.m_21023_(GaldeTra.TOAD_SAGE_MODE_EFFECT.get())
                && (!player.m_6084_() || player.m_5833_() || !ownsPower(player)))
            player.m_21195_(GaldeTra.TOAD_SAGE_MODE_EFFECT.get());
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        event.getEntity().m_21195_(GaldeTra.TOAD_SAGE_MODE_EFFECT.get());
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        event.getEntity().m_21195_(GaldeTra.TOAD_SAGE_MODE_EFFECT.get());
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        event.getEntity().m_21195_(GaldeTra.TOAD_SAGE_MODE_EFFECT.get());
    }

}
