/*
 * Tracks a three-step punch combo for each player using the rib cage Susanoo, on the server only.
 * request checks that the player may attack, refuses strikes less than 12 ticks apart, advances
 * the combo index when the previous strike was at most 26 ticks ago, stores the new strike and
 * broadcasts it. advance runs at the end of each player tick and drops the stored strike once it
 * is older than 26 ticks or the player no longer qualifies. Logout, dimension change and server
 * stop remove entries from the shared static map.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SusanooPunches {
    /**
     * Keyed by UUID, but each Strike also keeps the Player object. Lookups compare it by identity,
     * so an entry left by an earlier Player instance with the same UUID counts as absent.
     */
    private static final Map<UUID, Strike> STRIKES = new HashMap<>();

    private static final class Strike {
        final Player player;
        final long start;
        final int combo;
        Strike(Player player, long start, int combo) { this.player = player; this.start = start; this.combo = combo; }
    }

    /**
     * Requires an amplifier above zero, the same threshold at which the rib cage effect's
     * attribute modifiers apply, and demon mode must be off.
     */
    public static boolean active(Player player) {
        MobEffectInstance effect = player.m_21124_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
        return effect != null && effect.m_19564_() > 0 && !ChakraModeEvents.demonActive(player);
    }

    public static boolean request(Player player) {
        if (player.m_9236_().f_46443_ || !active(player) || !player.m_6084_() || player.m_5833_()
                || player.m_5803_() || player.m_6117_() || CombatGuard.preventsAttacks(player)
                || TaijutsuEvents.active(player)) return false;
        long now = player.m_9236_().m_46467_();
        var previous = STRIKES.get(player.m_20148_());
        // Cooldown example: with a strike at tick 100, a request at tick 111 is refused (gap 11)
        // and one at tick 112 is accepted.
        if (previous != null && previous.player == player && now - previous.start < 12) return false;
        // With combo 0 at tick 100, a request at tick 115 gives combo 1. With combo 2, it wraps to
        // 0. Any gap over 26 ticks, or no previous strike, also restarts at 0.
        int combo = previous != null && previous.player == player && now - previous.start <= 26
                ? (previous.combo + 1) % 3 : 0;
        STRIKES.put(player.m_20148_(), new Strike(player, now, combo));
        // Only ServerPlayer instances broadcast; other Player objects still have the strike
        // recorded above.
        if (player instanceof ServerPlayer) SusanooPunchNetwork.broadcast(player, combo);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        advance(event.player);
    }

    static void advance(Player player) {
        Strike strike = STRIKES.get(player.m_20148_());
        if (strike == null) return;
        long age = player.m_9236_().m_46467_() - strike.start;
        // Negative age (clock earlier than the stored start) also ends the strike, as does an age
        // over 26.
        boolean live = strike.player == player && active(player) && player.m_6084_() && !player.m_5833_()
                && !player.m_21254_() && !CombatGuard.preventsAttacks(player) && !TaijutsuEvents.active(player) && age <= 26 && age >= 0;
        if (!live) STRIKES.remove(player.m_20148_());
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { STRIKES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { STRIKES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { STRIKES.clear(); }
}
