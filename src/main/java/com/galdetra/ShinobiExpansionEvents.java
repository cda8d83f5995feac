/*
 * Casts expansion jutsu on the server for any living caster, and turns each player's enabled
 * ability toggles into one cast per press. cast rejects restrained or inactive casters, locked
 * abilities, moves still cooling down and casters short of chakra, and lets an active toggle end
 * without cost. Otherwise it hands the move to exactly one of four handlers, and chakra is charged
 * and both cooldown stores are started only when that handler succeeds. The player tick polls
 * every move and tracks held moves in PRESSED, which clear, logout, dimension change and server
 * stop empty.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiExpansionEvents {
    /**
     * Prefix for per-move persistent-data keys that hold the level time at which the move may be
     * cast again.
     */
    public static final String READY = "galdetra:shinobi_expansion_ready_";
    /**
     * Moves each player currently has enabled; the map is static and shared across levels, so it
     * is emptied on logout, on dimension change and on server stop.
     */
    private static final Map<UUID, Set<ShinobiExpansionJutsu>> PRESSED = new HashMap<>();

    private ShinobiExpansionEvents() {}

    public static boolean cast(LivingEntity caster, ShinobiExpansionJutsu move) {
        // && binds tighter than ||, so channeling blocks every move except MIND_BODY_SWITCH.
        if (!(caster.m_9236_() instanceof ServerLevel) || !caster.m_6084_() || caster.m_213877_() || caster.m_5833_()
                || NeuralDisruption.paralyzed(caster) || KokuyoCrystallization.immobilized(caster)
                || ShinobiFieldArts.restrained(caster)
                || ShinobiTacticsSupport.channeling(caster)
                        && move != ShinobiExpansionJutsu.MIND_BODY_SWITCH
                || caster instanceof Player player && CombatGuard.preventsAttacks(player)) {
            return false;
        }
        var holder = FiftyJutsuEvents.holder(caster, "chakra");
        var ability = holder == null ? null : holder.getAbilities().get(move.id());
        if (ability == null || !ability.isUnlocked()) return false;
        // A second cast of an active toggle ends it and returns true without checking cooldown or
        // charging chakra.
        if (ShinobiFieldArts.endToggle(caster, move) || ShinobiTacticsSupport.endToggle(caster, move)
                || ShinobiTacticsCombat.endToggle(caster, move)) return true;
        long now = caster.m_9236_().m_46467_();
        // A cast at 1000 with cooldown 200 stores 1200: a try at 1199 fails, and one at 1200
        // passes.
        if (caster.getPersistentData().m_128454_(READY + move.id()) > now) return false;
        var chakra = NormalChakra.get(caster);
        int cost = JutsuMastery.cost(caster, "chakra", move.id(), move.cost);
        if (chakra == null || chakra.get() < cost) {
            if (caster instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237113_("Not enough chakra (" + cost + " required)."), true);
            }
            return false;
        }
        // The first handler that claims the move wins, so battle and field arts only see moves
        // that neither tactics class handles.
        boolean cast = ShinobiTacticsSupport.handles(move)
                ? ShinobiTacticsSupport.cast(caster, move)
                : ShinobiTacticsCombat.handles(move) ? ShinobiTacticsCombat.cast(caster, move)
                : move.battle ? ShinobiBattleArts.cast(caster, move)
                : ShinobiFieldArts.cast(caster, move);
        if (!cast) return false;
        ShinobiFieldArts.revealForJutsu(caster, move.id());
        // chakra is known non-null here, and Math.max stops it from going below zero.
        chakra.set(Math.max(0, chakra.get() - cost));
        caster.getPersistentData().m_128356_(READY + move.id(), now + move.cooldown);
        ability.startCooldown(caster, move.cooldown);
        SharinganJutsuCopying.performed(caster, "chakra", move.id());
        return true;
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Dead players, and players for whom m_5833_ is true, lose their held moves and their
        // per-handler state.
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }
        var holder = FiftyJutsuEvents.holder(player, "chakra");
        var pressed = PRESSED.computeIfAbsent(player.m_20148_(),
                ignored -> EnumSet.noneOf(ShinobiExpansionJutsu.class));
        for (ShinobiExpansionJutsu move : ShinobiExpansionJutsu.values()) {
            var ability = holder == null ? null : holder.getAbilities().get(move.id());
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            // add is true only on the first enabled tick, so holding a toggle casts once; removing
            // the move when it is disabled re-arms it.
            if (down && pressed.add(move)) cast(player, move);
            if (!down) pressed.remove(move);
        }
    }

    public static void clear(LivingEntity caster) {
        PRESSED.remove(caster.m_20148_());
        ShinobiFieldArts.clear(caster);
        ShinobiBattleArts.clear(caster);
        ShinobiTacticsSupport.clear(caster);
        ShinobiTacticsCombat.clear(caster);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { PRESSED.clear(); }
}
