/*
 * Keeps at most one running emote per player on the server and ends it when the player moves,
 * acts, gets hurt or leaves. request checks the emote code and a short cooldown, stores a State in
 * the static ACTIVE map keyed by UUID and broadcasts the emote. Most handlers below call stop.
 * logout and shutdown only drop entries. tracking replays a running emote to players who start
 * watching later.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class EmoteEvents {
    /**
     * Valid emote codes run from FIRST to FIRST + COUNT - 1, so 200 and 201; STOP is 202, just
     * past that range.
     */
    public static final int FIRST = 200;
    public static final int COUNT = 2;
    public static final int STOP = 202;
    public static final int DURATION = 600;
    private record State(ServerPlayer player, Vec3 position, int started, int emote) {}
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    public static void request(ServerPlayer p, int emote) {
        if (emote == STOP) {
            stop(p);
            return;
        }
        if (emote < FIRST || emote >= FIRST + COUNT || !p.m_6084_() || p.m_5833_()
                || !p.m_20096_() || p.m_20159_() || p.m_6069_() || p.m_21255_()) {
            return;
        }
        long now = p.m_284548_().m_46467_();
        // A request within 10 of the clock value of the last accepted one is ignored, e.g. one
        // accepted at 500 blocks requests until 510.
        if (now < p.getPersistentData().m_128454_("galdetra:emote_cooldown")) {
            return;
        }
        p.getPersistentData().m_128356_("galdetra:emote_cooldown", now + 10);
        // put replaces any running emote, so a second emote restarts the DURATION count from the
        // new started value.
        ACTIVE.put(p.m_20148_(),
                new State(p, p.m_20182_(), p.f_19797_, emote));
        TaijutsuNetwork.broadcast(p, emote);
    }

    public static void stop(ServerPlayer p) {
        // Broadcasting only on a real removal keeps repeated stops from sending extra STOP
        // messages.
        if (ACTIVE.remove(p.m_20148_()) != null) {
            TaijutsuNetwork.broadcast(p, STOP);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) {
            return;
        }
        State s = ACTIVE.get(p.m_20148_());
        if (s == null) {
            return;
        }
        // s.player != p ends a state recorded for another player object under the same UUID; the
        // emote also ends once DURATION (600) has passed since started, or once m_82557_ to the
        // recorded position exceeds 0.01.
        if (s.player != p || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_6069_()
                || p.m_21255_() || p.m_6144_() || p.f_20911_ || p.m_6117_()
                || p.f_19797_ - s.started >= DURATION
                || p.m_20182_().m_82557_(s.position) > 0.01) {
            stop(p);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer watcher)
                || !(e.getTarget() instanceof ServerPlayer target)) {
            return;
        }
        State s = ACTIVE.get(target.m_20148_());
        if (s != null) {
            // The last argument is how long the emote has already run, so the new watcher can join
            // it part-way.
            TaijutsuNetwork.send(watcher, target, s.emote,
                    target.f_19797_ - s.started);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            stop(p);
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            stop(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            stop(p);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // No STOP broadcast here; the entry and its ServerPlayer reference are only dropped from
        // the map.
        ACTIVE.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppingEvent e) {
        // The static map outlives any one server run, so it is emptied here without broadcasting.
        ACTIVE.clear();
    }
}
