/*
 * Accumulates an awakening-pressure score in a player's persistent data during hostile combat and
 * rolls for an eye awakening once the score is high enough. The damage handler awards points to a
 * player hit by a hostile mob, to a player hitting a large hostile mob, and to the owner of a
 * companion whose health crosses a low threshold; companionDeath adds a large bonus. add() caps
 * the score, rolls a chance that rises with pressure, then clears or halves it and sets a
 * cooldown. Pressure is dropped once COMBAT_TIMEOUT ticks pass without combat; login, logout and
 * respawn clear the combat keys but carry NEXT_CHECK over.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SharinganAwakeningPressure {
    /**
     * Persistent-data keys; the NEXT_* and LAST_COMBAT keys hold absolute game times compared
     * against now(), and a missing key reads as 0, so its gate is already open.
     */
    static final String PRESSURE = "galdetra:sharinganAwakeningPressure";
    static final String LAST_COMBAT = "galdetra:sharingan_last_combat";
    static final String NEXT_CHECK = "galdetra:sharingan_next_check";
    private static final String NEXT_DAMAGE  = "galdetra:sharingan_next_damage";
    private static final String NEXT_ATTACK  = "galdetra:sharingan_next_attack";
    private static final String NEXT_CRITICAL = "galdetra:sharingan_next_critical";
    static final int COMBAT_TIMEOUT = 400;   // 20 seconds expressed in ticks
    static final int DAMAGE_INTERVAL = 20;   // 1 second between pressure-earning hits
    static final int CRITICAL_INTERVAL = 200; // 10 seconds between health-crossing bonuses
    static final int FAILURE_COOLDOWN = 200;
    static final int SUCCESS_COOLDOWN = 1200;
    /**
     * Below MIN_PRESSURE add() only stores the score; from here on every accepted award triggers a
     * roll.
     */
    static final int MIN_PRESSURE = 40;
    static final int SEVERE_PRESSURE = 80;
    static final int EXTREME_PRESSURE = 160;
    static final int MAX_PRESSURE = 200;
    static final int NORMAL_DAMAGE = 10;
    static final int HEAVY_HIT = 20;
    static final int LOW_HEALTH = 25;
    static final int CRITICAL_HEALTH = 50;
    static final int DANGEROUS_ATTACK = 4;
    static final int DANGEROUS_HIT = 10;
    static final int COMPANION_CRITICAL = 80;
    static final int COMPANION_DEATH = 200;
    static final float MIN_DAMAGE = 2.0F;
    static final float HEAVY_FRACTION = .25F;
    static final float DANGEROUS_HEALTH = 100.0F;
    /**
     * Chance is BASE_CHANCE at MIN_PRESSURE and grows per point, e.g. pressure 80 gives 0.25 + 40
     * * 0.004 = 0.41 and the capped 200 gives 0.89.
     */
    static final float BASE_CHANCE = .25F;
    static final float CHANCE_PER_PRESSURE = .004F;
    static final float MAX_CHANCE = .9F;
    private SharinganAwakeningPressure() {}
    /**
     * Reads the game time from the server's overworld level, so a deadline stored in one dimension
     * still compares correctly after the player moves to another.
     */
    static long now(ServerPlayer player) {
        return player.m_284548_().m_7654_().m_129783_().m_46467_();
    }
    /**
     * True only for a living Mob other than the victim that is not allied with it in either
     * direction, is not a friendly NPC or a tamed animal, and is either an Enemy or currently
     * targeting the victim.
     */
    static boolean hostile(LivingEntity attacker, LivingEntity victim) {
        return attacker != victim
                && attacker instanceof Mob
                && attacker.m_6084_()
                && !attacker.m_7307_(victim)
                && !victim.m_7307_(attacker)
                && !ShindoNpcRelations.isFriendlyNpc(attacker)
                && !(attacker instanceof TamableAnimal tame && tame.m_21824_())
                && (attacker instanceof Enemy || ((Mob) attacker).m_5448_() == victim);
    }
    /**
     * LOWEST priority lets this handler see the final amount after other handlers adjust or cancel
     * it; client-side, cancelled and zero-damage events are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        float amount = event.getAmount();
        // Only hits that leave the player alive (amount below current health) earn pressure.
        if (victim instanceof ServerPlayer player && hostile(attacker, victim) && amount < player.m_21223_()) {
            combat(player);
            long time = now(player);
            // NEXT_DAMAGE limits awards to one per DAMAGE_INTERVAL; it is set only when points are
            // actually awarded, so a hit under MIN_DAMAGE does not start the interval.
            if (time >= player.getPersistentData().m_128454_(NEXT_DAMAGE)) {
                int points = 0;
                if (amount >= MIN_DAMAGE) {
                    points += NORMAL_DAMAGE;
                }
                // Example: with max health 20 the heavy threshold is 5, so a 6-damage hit from a
                // mob with 100 max health earns 10 + 20 + 10 = 40 points before any crossing
                // bonus.
                if (amount >= player.m_21233_() * HEAVY_FRACTION) {
                    points += HEAVY_HIT;
                }
                if (amount >= MIN_DAMAGE && attacker.m_21233_() >= DANGEROUS_HEALTH) {
                    points += DANGEROUS_HIT;
                }
                // The health-crossing bonus has its own longer cooldown, which starts only when
                // the crossing returns points.
                if (time >= player.getPersistentData().m_128454_(NEXT_CRITICAL)) {
                    int critical = crossing(player, amount);
                    if (critical > 0) {
                        points += critical;
                        player.getPersistentData().m_128356_(NEXT_CRITICAL, time + CRITICAL_INTERVAL);
                    }
                }
                if (points > 0) {
                    player.getPersistentData().m_128356_(NEXT_DAMAGE, time + DAMAGE_INTERVAL);
                    add(player, points);
                }
            }
        }
        // Reverse case: the player is the attacker and the victim counts as hostile toward that
        // player.
        if (attacker instanceof ServerPlayer attackerPlayer && hostile(victim, attackerPlayer)) {
            combat(attackerPlayer);
            if (amount >= MIN_DAMAGE && victim.m_21233_() >= DANGEROUS_HEALTH
                    && now(attackerPlayer)
                    >= attackerPlayer.getPersistentData().m_128454_(NEXT_ATTACK)) {
                attackerPlayer.getPersistentData()
                        .m_128356_(NEXT_ATTACK, now(attackerPlayer) + DAMAGE_INTERVAL);
                add(attackerPlayer, DANGEROUS_ATTACK);
            }
        }
        // Companion cooldown is stored on the companion's own data but measured on the owner's
        // clock; the owner gains pressure only when the hit is non-lethal and crosses a health
        // threshold.
        ServerPlayer owner = NpcCompanionEvents.companionOwner(victim);
        if (owner != null
                && hostile(attacker, victim)
                && amount < victim.m_21223_()
                && crossing(victim, amount) > 0
                && now(owner)
                >= victim.getPersistentData().m_128454_(NEXT_CRITICAL)) {
            victim.getPersistentData().m_128356_(NEXT_CRITICAL, now(owner) + CRITICAL_INTERVAL);
            add(owner, COMPANION_CRITICAL);
        }
    }
    /**
     * Returns the bonus for dropping below 25% and/or 10% health; e.g. max 20, health 6 (0.30) and
     * a 5-damage hit (after 0.05) cross both, giving 25 + 50 = 75.
     */
    private static int crossing(LivingEntity entity, float amount) {
        float before = entity.m_21223_() / entity.m_21233_();
        float after = (entity.m_21223_() - amount) / entity.m_21233_();
        int points = before >= HEAVY_FRACTION && after < HEAVY_FRACTION ? LOW_HEALTH : 0;
        return points + (before >= .1F && after < .1F ? CRITICAL_HEALTH : 0);
    }
    /**
     * The bonus is skipped for a dead, spectating or creative owner, or when awakenMangekyo(owner)
     * returns true.
     */
    static void companionDeath(ServerPlayer owner) {
        if (!owner.m_6084_() || owner.m_5833_() || owner.m_7500_()
                || NpcCompanionEvents.awakenMangekyo(owner)) {
            return;
        }
        add(owner, COMPANION_DEATH);
    }
    /**
     * Expiring before refreshing the timestamp drops pressure left over from a fight that already
     * timed out.
     */
    private static void combat(ServerPlayer player) {
        expire(player);
        player.getPersistentData().m_128356_(LAST_COMBAT, now(player));
    }
    /**
     * Only players with a tomoe count of 0 to 2 gain pressure; during the NEXT_CHECK cooldown
     * awards are discarded, although the combat timestamp is still refreshed.
     */
    static void add(ServerPlayer player, int points) {
        if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
            return;
        }
        int current = NpcCompanionEvents.currentTomoe(player);
        if (current < 0 || current >= 3) {
            return;
        }
        combat(player);
        CompoundTag data = player.getPersistentData();
        long time = now(player);
        if (time < data.m_128454_(NEXT_CHECK)) {
            return;
        }
        // Negative points are treated as zero. Example: 70 stored + 20 = 90 gives SEVERE and
        // chance 0.25 + 50 * 0.004 = 0.45; a failed roll stores 45 and waits FAILURE_COOLDOWN
        // ticks.
        int pressure = Math.min(MAX_PRESSURE, data.m_128451_(PRESSURE) + Math.max(0, points));
        data.m_128405_(PRESSURE, pressure);
        if (pressure < MIN_PRESSURE) {
            return;
        }
        NpcCompanionEvents.Severity severity = pressure >= EXTREME_PRESSURE
                ? NpcCompanionEvents.Severity.EXTREME
                : pressure >= SEVERE_PRESSURE
                ? NpcCompanionEvents.Severity.SEVERE
                : NpcCompanionEvents.Severity.MODERATE;
        float chance = Math.min(MAX_CHANCE, BASE_CHANCE + (pressure - MIN_PRESSURE) * CHANCE_PER_PRESSURE);
        // awakenEyes is called only when the random roll passes, and success also requires it to
        // return true.
        boolean success = player.m_217043_().m_188501_() < chance
                && NpcCompanionEvents.awakenEyes(player, severity);
        data.m_128405_(PRESSURE, success ? 0 : pressure / 2);
        data.m_128356_(NEXT_CHECK, time + (success ? SUCCESS_COOLDOWN : FAILURE_COOLDOWN));
    }
    /**
     * Clears pressure and the combat timestamp when the player is dead, has no combat recorded, or
     * has been out of combat for COMBAT_TIMEOUT ticks.
     */
    static void expire(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!player.m_6084_()
                || !data.m_128441_(LAST_COMBAT)
                || now(player) - data.m_128454_(LAST_COMBAT) >= COMBAT_TIMEOUT) {
            data.m_128473_(PRESSURE);
            data.m_128473_(LAST_COMBAT);
        }
    }
    /**
     * Runs on the server at the end of every 20th player tick, so idle pressure expires at most a
     * second late.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20 == 0) {
            expire(player);
        }
    }
    /**
     * NEXT_CHECK is deliberately left out, so the awakening cooldown survives these resets.
     */
    private static void resetCombat(Player player) {
        CompoundTag data = player.getPersistentData();
        for (String tag : new String[] {PRESSURE, LAST_COMBAT, NEXT_DAMAGE,
                NEXT_ATTACK, NEXT_CRITICAL}) {
            data.m_128473_(tag);
        }
    }
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        resetCombat(event.getEntity());
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        resetCombat(event.getEntity());
    }
    /**
     * The new player entity receives the original's NEXT_CHECK, so dying or changing dimension
     * does not shorten the awakening cooldown.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        resetCombat(event.getEntity());
        event.getEntity().getPersistentData().m_128356_(
                NEXT_CHECK,
                event.getOriginal().getPersistentData().m_128454_(NEXT_CHECK));
    }
}
