/*
 * Turns a client attack key press into a Susanoo punch request for the server.
 */
package com.galdetra.client;

import com.galdetra.SusanooPunchNetwork;
import com.galdetra.SusanooPunches;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class SusanooPunchInput {
    @SubscribeEvent(receiveCanceled = true)
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped for non-attack or cancelled presses, when the combat guard blocks attacks, with
        // no local player or no active punch, or when aiming at a block.
        if (!event.isAttack() || event.isCanceled() || CombatGuardClient.preventsAttacks()
                || mc.f_91074_ == null || !SusanooPunches.active(mc.f_91074_)
                || mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) return;
        SusanooPunchNetwork.request();
    }
}
