/*
 * Keeps a client-side record of each player's Heaven Seal stage as received, along with the world
 * game time of the last change. Renderers read the stage and an unfold progress from it. When no
 * record exists, the stage falls back to `CursedSealHeaven.stage`. Records are cleared, together
 * with `HeavenSealTextures` skins, on logout and when a level passing `m_5776_` unloads.
 */
package com.galdetra.client;

import com.galdetra.CursedSealHeaven;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class HeavenSealAppearance {
    private static final Map<UUID, Visual> PLAYERS = new HashMap<>();

    private HeavenSealAppearance() {}

    public static void receive(UUID player, int stage) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Out-of-range stages are clamped, e.g. 5 becomes 2 and -1 becomes 0.
        int clamped = Math.max(0, Math.min(2, stage));
        Visual old = PLAYERS.get(player);
        // A repeated stage keeps the old timestamp, so the unfold animation does not restart.
        if (old == null || old.stage != clamped) {
            PLAYERS.put(player, new Visual(clamped, mc.f_91073_.m_46467_()));
        }
    }

    public static int stage(Player player) {
        // Players failing `m_6084_` or passing `m_5833_` report stage 0 whatever their record
        // says.
        if (!player.m_6084_() || player.m_5833_()) return 0;
        Visual visual = PLAYERS.get(player.m_20148_());
        return visual == null ? CursedSealHeaven.stage(player) : visual.stage;
    }

    public static float unfold(Player player, float partial) {
        Visual visual = PLAYERS.get(player.m_20148_());
        // Without a record the form counts as fully unfolded.
        if (visual == null) return 1.0F;
        // Unfolding takes 16 ticks after the last stage change
        return Mth.m_14036_((player.m_9236_().m_46467_() - visual.changedAt + partial) / 16.0F, 0.0F, 1.0F);
    }

    public static boolean fullForm(Player player) {
        return stage(player) == 2;
    }

    @SubscribeEvent
    public static void forgetHeavenSealWorld(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) { PLAYERS.clear(); HeavenSealTextures.clearSkins(); }
    }

    @SubscribeEvent
    public static void forgetHeavenSealConnection(ClientPlayerNetworkEvent.LoggingOut event) {
        PLAYERS.clear();
        HeavenSealTextures.clearSkins();
    }

    /**
     * `changedAt` is the game time when this stage was first received.
     */
    private record Visual(int stage, long changedAt) {}
}
