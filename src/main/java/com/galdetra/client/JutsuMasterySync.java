/*
 * Hands mastery data received on the client to JutsuMasterySync's local player through
 * JutsuMastery.replaceProgress, dropping it while no player exists.
 */
package com.galdetra.client;

import com.galdetra.JutsuMastery;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;

public final class JutsuMasterySync {
    private JutsuMasterySync(){}

    public static void accept(CompoundTag data) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) JutsuMastery.replaceProgress(player, data);
    }
}
