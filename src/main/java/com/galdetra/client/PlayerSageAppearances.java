/*
 * Client-side per-player sage state held in four UUID-keyed maps: appearance mode, orb count,
 * shield flag and Eight Gates level. update writes all four together, and the getters fall back to
 * -1, 0 and false. Every map is cleared on logout or when a level passing m_5776_ unloads.
 */
package com.galdetra.client;

import com.galdetra.EightGates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class PlayerSageAppearances {
    private static final Map<UUID, Integer> MODES = new HashMap<>();
    private static final Map<UUID, Integer> ORBS = new HashMap<>();
    private static final Map<UUID, Boolean> SHIELDS = new HashMap<>();
    private static final Map<UUID, Integer> GATES = new HashMap<>();

    public static int gateSkinTint(Player player) {
        // The fallback EightGates.active(player) is evaluated on every call, even when a stored
        // gate exists.
        int gate = GATES.getOrDefault(player.m_20148_(), EightGates.active(player));
        // A transformation layer drawn without the player's skin gets 0xFFFFFF, meaning no tint,
        // instead of the gate tint.
        return PlayerTransformationSkinLayer.isActive(player) && !PlayerTransformationSkinLayer.usesPlayerSkin(player)
                ? 0xFFFFFF : EightGates.skinTint(gate);
    }

    public static boolean shield(UUID player) {
        return SHIELDS.getOrDefault(player, false);
    }

    public static void update(UUID player, Integer appearance, int orbs, boolean shield, int gate) {
        MODES.put(player, appearance);
        SHIELDS.put(player, shield);
        // Orbs are clamped to 0..28, so 35 is stored as 28 and -3 as 0.
        ORBS.put(player, Math.max(0, Math.min(28, orbs)));
        GATES.put(player, gate);
    }

    public static int orbs(UUID player) {
        return ORBS.getOrDefault(player, 0);
    }

    public static Integer get(UUID player) {
        // A null appearance passed to update is stored, so HashMap returns null here rather than
        // -1.
        return MODES.getOrDefault(player, -1);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            MODES.clear();
            ORBS.clear();
            SHIELDS.clear();
            GATES.clear();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MODES.clear();
        ORBS.clear();
        SHIELDS.clear();
        GATES.clear();
    }
}
