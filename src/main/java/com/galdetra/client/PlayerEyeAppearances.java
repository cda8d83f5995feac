/*
 * Client-side cache of each player's eye appearance, keyed by UUID. The update overloads store a
 * Pair holding both eyes' appearances, power ids, Susanoo palette and colors. The getters read one
 * field by slot, 0 for left and any other value for right, and fall back to NONE, null or -1 for
 * unknown players. Entries are dropped on logout and when a level passing m_5776_ unloads.
 */
package com.galdetra.client;

import com.galdetra.PlayerEyeAppearance;
import com.galdetra.SusanooPalette;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class PlayerEyeAppearances {
    private static final Map<UUID, Pair> EYES = new HashMap<>();

    /**
     * Stores the stage count in the local player's persistent data rather than in EYES. The mask
     * keeps bits 1 to 4, so 7 is stored as 6 and 33 as 0. Does nothing when there is no local
     * player.
     */
    public static void susanooProgress(int stages) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128405_("galdetra:menu_susanoo_stages", stages & 0x1E);
    }

    public static void update(UUID player, PlayerEyeAppearance left, PlayerEyeAppearance right,
                              ResourceLocation leftPower, ResourceLocation rightPower,
                              SusanooPalette palette) {
        // Passing -1 for both colors matches what susanooEyeColor returns for an unknown player.
        update(player, left, right, leftPower, rightPower, palette, -1, -1);
    }

    public static void update(UUID player, PlayerEyeAppearance left, PlayerEyeAppearance right,
                              ResourceLocation leftPower, ResourceLocation rightPower,
                              SusanooPalette palette, int leftColor, int rightColor) {
        EYES.put(player, new Pair(left, right, leftPower, rightPower, palette, leftColor, rightColor));
    }

    public static int susanooEyeColor(UUID player, int slot) {
        Pair pair = EYES.get(player);
        return pair == null ? -1 : (slot == 0 ? pair.leftColor : pair.rightColor);
    }

    public static SusanooPalette palette(UUID player) {
        Pair pair = EYES.get(player);
        return pair == null ? SusanooPalette.NONE : pair.palette;
    }

    public static ResourceLocation power(UUID player, int slot) {
        Pair pair = EYES.get(player);
        return pair == null ? null : (slot == 0 ? pair.leftPower : pair.rightPower);
    }

    public static void update(UUID player, PlayerEyeAppearance appearance) {
        // Puts the same appearance on both eyes, with no powers, no palette and -1 colors.
        update(player, appearance, appearance, null, null, SusanooPalette.NONE);
    }

    public static PlayerEyeAppearance get(UUID player, int slot) {
        Pair pair = EYES.get(player);
        return pair == null ? PlayerEyeAppearance.NONE : (slot == 0 ? pair.left : pair.right);
    }

    public static PlayerEyeAppearance get(UUID player) {
        // The left eye wins unless it is NONE, in which case the right eye is returned; that is
        // also NONE for unknown players.
        return get(player, 0) != PlayerEyeAppearance.NONE ? get(player, 0) : get(player, 1);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            EYES.clear();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        EYES.clear();
    }

    /**
     * Holds one player's full eye state, which each update call replaces as a whole.
     */
    private record Pair(PlayerEyeAppearance left, PlayerEyeAppearance right,
                        ResourceLocation leftPower, ResourceLocation rightPower,
                        SusanooPalette palette, int leftColor, int rightColor) {
    }
}
