/*
 * Decides whether a player may use Rinne Sharingan techniques and turns enabled abilities into
 * casts. On each server player tick, input scans every KaguyaTechniques.Move and calls cast once
 * for a move whose ability has just become enabled. PRESSED remembers, per player UUID, which
 * moves are already down, so holding an ability does not repeat the cast. cast runs its gate
 * checks in a fixed order, shows an action-bar message for some failures, and starts the ability
 * cooldown only when KaguyaTechniques.cast succeeds. clear drops the player's PRESSED entry and
 * cancels running techniques when access is lost, on a third_eye Curio change or at logout.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

/** Access checks, input handling and casting for Rinne Sharingan techniques. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class RinneSharinganEvents {
    /**
     * Keyed by player UUID. An entry exists only from the first allowed input tick until the next
     * clear, so a missing entry means no move counts as held.
     */
    private static final Map<java.util.UUID, Set<KaguyaTechniques.Move>> PRESSED = new HashMap<>();

    private RinneSharinganEvents() {}

    /**
     * True only when the Curios third_eye handler exists, has at least one slot, and slot 0 holds
     * the Rinne Sharingan item. A missing inventory or handler gives false.
     */
    public static boolean equipped(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(item -> item.getStacksHandler("third_eye"))
                .map(slot -> slot.getSlots() > 0
                        && slot.getStacks().getStackInSlot(0).m_150930_(GaldeTra.RINNE_SHARINGAN.get()))
                .orElse(false);
    }
    /**
     * && binds tighter than ||, so equipped matters only on the awakened path. A player with the
     * Kaguya karma dojutsu needs no eye in the slot.
     */
    public static boolean available(Player player) {
        return player.m_6084_() && !player.m_5833_()
                && !CommandPowerRemoval.isRemoved(player, RinneSharinganProgression.POWER)
                && (KaguyaKarma.hasDojutsu(player)
                || RinneSharinganProgression.awakened(player) && equipped(player));
    }

    /** Clears input state and cancels running techniques once access is lost. */
    static void refreshAccess(Player player) {
        if (!available(player)) clear(player);
    }

    /**
     * Always returns false so callers can write return fail(...). For example, key "chakra" shows
     * message.galdetra.rinne_sharingan.chakra.
     */
    private static boolean fail(ServerPlayer player, String key) {
        // The true argument sends the message to the action bar rather than chat.
        player.m_5661_(Component.m_237115_("message.galdetra.rinne_sharingan." + key), true);
        return false;
    }

    /** Casts a technique; its cooldown is read from the Kaguya cooldown tag. */
    static boolean cast(ServerPlayer player, KaguyaTechniques.Move move) {
        // These player checks fail silently, before the access check, so no "equip" message
        // appears while they fail.
        if (!player.m_6084_() || player.m_5833_()) return false;
        if (!available(player)) return fail(player, "equip");
        IPowerHolder holder = FiftyJutsuEvents.holder(player, "rinne_sharingan");
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
        // A missing holder or locked ability, or a blocking status from CombatGuard,
        // NeuralDisruption or KokuyoCrystallization, refuses the cast without any message.
        if (ability == null || !ability.isUnlocked() || CombatGuard.preventsAttacks(player)
                || NeuralDisruption.paralyzed(player) || KokuyoCrystallization.immobilized(player)) return false;
        if (KaguyaTechniques.busy(player)) return fail(player, "busy");
        // The per-move cooldown end is stored as a game time. The move is blocked while that
        // stored time is later than the current one.
        if (player.getPersistentData().m_128454_("galdetra:kaguya_cooldown_" + move.id())
                > player.m_9236_().m_46467_()) return false;
        EnergyBar bar = NormalChakra.get(player);
        if (bar == null || YachihokoJutsus.available(player) < move.costFor(player)) return fail(player, "chakra");

        // Eighty Gods Vacuum Attack aims only up to 18 blocks; every other move aims up to 48.
        double range = move == KaguyaTechniques.Move.EIGHTY_GODS_VACUUM_ATTACK ? 18D : 48D;
        LivingEntity target = CanonExpansionEvents.aimed(player, range);
        // A non-enemy aim is dropped, so the move is cast with a null target instead of at an
        // ally.
        if (target != null && !WaterReleaseJutsus.enemy(player, target)) target = null;
        if (!KaguyaTechniques.cast(player, target, move)) {
            // Of all the moves, only this one reports a failed cast, with the "space" message.
            if (move == KaguyaTechniques.Move.EXPANSIVE_TRUTH_SEEKING_BALL) fail(player, "space");
            return false;
        }
        // The cooldown starts only after KaguyaTechniques.cast has returned true.
        ability.startCooldown(player, move.cooldown);
        return true;
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // clear runs on every tick that fails these checks, so losing access also cancels running
        // techniques.
        if (!player.m_6084_() || player.m_5833_() || !available(player)) { clear(player); return; }
        IPowerHolder holder = FiftyJutsuEvents.holder(player, "rinne_sharingan");
        Set<KaguyaTechniques.Move> pressed = PRESSED.computeIfAbsent(player.m_20148_(),
                ignored -> EnumSet.noneOf(KaguyaTechniques.Move.class));
        for (KaguyaTechniques.Move move : KaguyaTechniques.Move.values()) {
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
            // A move counts as down while its ability is unlocked and enabled. With no holder,
            // every move counts as up.
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            // EnumSet.add returns true only on the first down tick, so an ability enabled for 5
            // ticks casts once, on tick 1. A failed cast still leaves the move in pressed, so it
            // is not retried until the ability is disabled and enabled again.
            if (down && pressed.add(move)) cast(player, move);
            if (!down) pressed.remove(move);
        }
    }

    @SubscribeEvent
    public static void equipment(CurioChangeEvent event) {
        // Only changes to the third_eye slot trigger a recheck of access.
        if (event.getEntity() instanceof ServerPlayer player && event.getIdentifier().equals("third_eye"))
            refreshAccess(player);
    }

    private static void clear(Player player) {
        PRESSED.remove(player.m_20148_());
        KaguyaTechniques.cancel(player);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event){ PRESSED.clear(); }
}
