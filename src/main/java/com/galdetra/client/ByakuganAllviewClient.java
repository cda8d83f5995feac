/*
 * Holds client-side state for two highlight sources. One is a set of runner UUIDs from setRunners
 * that lapses eight game ticks later. The other is an all-view mode tied to the local player by
 * setAllviewActive. shouldHighlight and canSeeThroughHiddenMist read this state, with the all-view
 * range cached per player tick.
 */
package com.galdetra.client;

import com.galdetra.ByakuganEvents;
import com.galdetra.GaldeTra;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public final class ByakuganAllviewClient {
    private static WeakReference<LocalPlayer> allviewViewer = new WeakReference<>(null);
    private static int rangeTick = -1;
    private static double rangeSquared;
    private static Set<UUID> runners = Set.of();
    private static WeakReference<ClientLevel> senseLevel = new WeakReference<>(null);
    private static long expires;

    private ByakuganAllviewClient() {
    }

    public static boolean shouldHighlight(Entity entity) {
        if (runner(entity)) return true;
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        if (entity == viewer || !hasAllview(viewer) || entity.m_9236_() != viewer.m_9236_()) return false;
        // The range is fetched once per player tick and kept squared for m_20280_; a range of 32
        // gives 1024.
        if (rangeTick != viewer.f_19797_) {
            double range = ByakuganEvents.allviewRange(viewer);
            rangeSquared = range * range;
            rangeTick = viewer.f_19797_;
        }
        return entity.m_20280_(viewer) <= rangeSquared;
    }

    public static void setRunners(Set<UUID> ids) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        senseLevel = new WeakReference<>(level);
        runners = ids;
        expires = level == null ? 0L : level.m_46467_() + 8L;
    }

    public static boolean runner(Entity entity) {
        // A runner must be alive, in the level that was current at setRunners, and seen before the
        // stored game time.
        return !runners.isEmpty() && entity.m_9236_() == senseLevel.get() && entity.m_6084_()
                && entity.m_9236_().m_46467_() < expires && runners.contains(entity.m_20148_());
    }

    public static void setAllviewActive(boolean active) {
        allviewViewer = new WeakReference<>(active ? Minecraft.m_91087_().f_91074_ : null);
        // Resetting rangeTick makes the next check fetch the range again.
        rangeTick = -1;
    }

    public static boolean canSeeThroughHiddenMist() {
        return hasAllview(Minecraft.m_91087_().f_91074_);
    }

    private static boolean hasAllview(LocalPlayer viewer) {
        // The weak reference must still hold this very player instance, so a replaced LocalPlayer
        // loses all-view; KOKUGAN_DISRUPTION also cancels it.
        return viewer != null && allviewViewer.get() == viewer && viewer.m_6084_()
                && !viewer.m_21023_(GaldeTra.KOKUGAN_DISRUPTION.get());
    }
}
