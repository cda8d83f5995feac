/*
 * At the end of each client tick, drains every queued press of the GATES key. For each press, it
 * sends SageModeNetwork.requestGateToggle only while f_91074_ is set and f_91080_ is null.
 */
package com.galdetra.client;

import com.galdetra.SageModeNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sends a gate toggle request for each press of the key while in game with no screen open. */
@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class ToadSageModeKeyHandler {
    public static final KeyMapping GATES = new KeyMapping(
            "key.galdetra.eight_gates", 73, "key.categories.galdetra");

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // The loop consumes queued presses even when no request is sent, so presses made while a
        // screen is open are dropped rather than replayed later.
        while (GATES.m_90859_()) {
            if (client.f_91074_ != null && client.f_91080_ == null) {
                SageModeNetwork.requestGateToggle();
            }
        }
    }
}
