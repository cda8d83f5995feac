/*
 * Keeps the latest KaguyaKarmaNetwork.State for each player UUID on the client; receive writes it
 * and the query methods read it. Each of them first calls world(), which drops every stored state
 * once the client level object changes. A state from an earlier level is therefore never reported.
 * A frame counter, raised through skinFrame, is also kept here.
 */
package com.galdetra.client;

import com.galdetra.KaguyaKarmaNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class KaguyaKarmaClient {
    private static final java.util.Map<java.util.UUID, KaguyaKarmaNetwork.State> STATES =
            new java.util.HashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel world;
    private static long bodyMarkFrames;
    public static long bodyMarkFrames() { return bodyMarkFrames; }
    private KaguyaKarmaClient() {}

    private static void world() {
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        // The check is by reference. Moving to another level, or to null, empties the map before
        // the new state is stored or read.
        if (level != world) { STATES.clear(); world = level; }
    }

    public static void receive(KaguyaKarmaNetwork.State state) {
        world();
        // A later state for the same player replaces the earlier one.
        STATES.put(state.player(), state);
    }

    public static int absorption(java.util.UUID player) {
        world();
        var state = STATES.get(player);
        // A player with no stored state reads as absorption 0, just as stage reads 0 for a missing
        // state.
        return state == null ? 0 : state.absorption();
    }
    /** Whether any karma state has been received for the player in the current level. */
    public static boolean hasState(java.util.UUID player) { world(); return STATES.containsKey(player); }

    public static int stage(java.util.UUID player) {
        world();
        var state = STATES.get(player);
        return state == null ? 0 : state.stage();
    }

    public static boolean momoshiki(java.util.UUID player) {
        world();
        var state = STATES.get(player);
        return state != null && state.momoshiki();
    }

    /** Karma stage 2 without the Momoshiki state. */
    public static boolean hasDojutsu(java.util.UUID player) {
        // Only stage 2 counts. For example, stage 2 with momoshiki set gives false.
        return stage(player) == 2 && !momoshiki(player);
    }

    static void skinFrame() { bodyMarkFrames++; }
}
