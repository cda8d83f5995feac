/*
 * Runs a client-side lookup chain before each HUD draw. The chain goes from the Palladium power
 * handler to the Eternal Mangekyo holder and then to its ocular_chakra energy, whose value is set
 * to its own maximum.
 */
package com.galdetra.client;

import com.galdetra.SasukePowerAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

/**
 * Keeps the local player's ocular chakra bar of the Eternal Mangekyo power full
 * on the client before the HUD is drawn.
 */
@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class EternalChakraDisplay {
    private static final ResourceLocation ETERNAL_POWER =
            new ResourceLocation("galdetra",
                    "eternal_mangekyo_sharingan");

    private EternalChakraDisplay() {
    }

    /**
     * HIGHEST priority runs this before lower-priority handlers of the same event, so those
     * handlers already see the filled bar in this frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keepEternalBarFull(RenderGuiEvent.Pre event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player there is no power handler to look up, so nothing is filled.
        if (player == null) {
            return;
        }
        // Each step is an Optional map, so a missing handler, or a null from either
        // SasukePowerAccess lookup, ends the chain without setting anything.
        PowerManager.getPowerHandler(player)
                .map(handler -> SasukePowerAccess.holder(handler.getPowerHolders(), ETERNAL_POWER))
                .map(holder -> SasukePowerAccess.energy(holder, ETERNAL_POWER, "ocular_chakra"))
                .ifPresent(bar -> bar.set(bar.getMax()));
    }
}
