/*
 * Keeps the latest eye-position settings per player UUID on the client, returns
 * EyePositionSettings.DEFAULT for players never updated, and forgets every player on logout.
 */
package com.galdetra.client;

import com.galdetra.EyePositionSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class PlayerEyePositions {
    private static final Map<UUID, EyePositionSettings> SETTINGS = new HashMap<>();

    public static void update(UUID player, EyePositionSettings settings) {
        SETTINGS.put(player, settings);
    }

    public static EyePositionSettings get(UUID player) {
        // Unknown players get the shared default rather than null, so callers need no null check.
        return SETTINGS.getOrDefault(player, EyePositionSettings.DEFAULT);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SETTINGS.clear();
    }
}
