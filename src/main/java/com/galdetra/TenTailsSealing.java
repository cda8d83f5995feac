/*
 * Runs sealing channels against an incapacitated statue-type boss. begin validates the technique,
 * target, ability, timing, inventory, cooldown and chakra, charges the cost, sets the cooldown and
 * stores a Channel in CHANNELS, per server and keyed by boss UUID. At the end of each server tick,
 * tick re-checks every channel, shows progress every 5 world ticks and, once finishAt is reached,
 * turns the boss into a sealed item. Separately, pending items are retried every 20 server ticks,
 * and owners refreshed every 20 of each player's ticks.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Five-second standing channel that seals an incapacitated Ten-Tails or Wither Storm. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenTailsSealing {
    public static final int CHANNEL_TICKS = 100;
    public static final int CHAKRA_COST = 400;
    public static final int COOLDOWN_TICKS = 600;

    /**
     * finishAt is a world time, now + CHANNEL_TICKS at start; player and boss are held by UUID and
     * looked up again every tick.
     */
    private record Channel(UUID player, UUID boss, ResourceKey<Level> dimension,
            long finishAt, BeastSealingTechnique technique) {}
    /**
     * Weak keys let a stopped server's map be collected; the inner map allows one channel per
     * boss.
     */
    private static final Map<MinecraftServer, Map<UUID, Channel>> CHANNELS = new WeakHashMap<>();
    private TenTailsSealing() {}
    /**
     * Maps the flag to a technique and defers to the general overload, which applies every check.
     */
    static boolean begin(ServerPlayer player, TenTailsFirstFormEntity boss, boolean ironArmour) {
        return begin(player, boss, ironArmour ? BeastSealingTechnique.IRON_ARMOUR : BeastSealingTechnique.EIGHT_TRIGRAMS);
    }
    static boolean begin(ServerPlayer player, GedoMazoEntity boss, BeastSealingTechnique technique) {
        boolean storm = boss instanceof WitherStormHuskEntity;
        String name = storm ? "Wither Storm" : "Ten-Tails";
        // Only NAMIKAZE_ZERO passes here, whatever the boss kind.
        if (technique != BeastSealingTechnique.NAMIKAZE_ZERO) return fail(player, "Only Namikaze Zero Style can seal the " + name + ".");
        if (!player.m_6084_() || player.m_5833_() || boss.m_9236_() != player.m_9236_()
                || !boss.isIncapacitated() || !boss.isRegisteredStatue() || EightTrigramsSealing.aimedTarget(player) != boss)
            return fail(player, "Weaken the " + name + " until it is incapacitated, then aim your sealing technique at its body.");
        IPowerHolder holder = PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(NormalChakra.POWER)).orElse(null);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(technique.ability);
        // A missing or locked ability returns false without a message.
        if (ability == null || !ability.isUnlocked()) return false;
        // The boss must stay incapacitated longer than the 100-tick channel; exactly 100 ticks
        // left is refused.
        if (boss.getIncapacitationTicks() <= CHANNEL_TICKS) return fail(player, "The " + name + " is recovering too soon to complete the seal.");
        Map<UUID, Channel> channels = CHANNELS.computeIfAbsent(player.m_20194_(), ignored -> new HashMap<>());
        if (channels.containsKey(boss.m_20148_())) return fail(player, "Another sealing channel already holds this " + name + ".");
        // Checked again at completion, since the inventory can fill during the channel.
        if (player.m_150109_().m_36062_() < 0) return fail(player, "Make room in your inventory for the Sealed " + name + ".");
        long now = player.m_20194_().m_129783_().m_46467_();
        String ready = technique.ready;
        // The cooldown is an absolute world time stored in persistent data under the technique's
        // key; sealing is blocked while it lies ahead.
        if (player.getPersistentData().m_128454_(ready) > now) return fail(player, "Your sealing technique is still recovering.");
        EnergyBar bar = holder.getEnergyBars().get("chakra");
        if (bar == null || bar.get() < technique.chakraCost)
            return fail(player, "This seal requires " + technique.chakraCost + " chakra.");
        // Chakra and cooldown are spent before the channel begins, so a later interruption leaves
        // both spent.
        bar.set(bar.get() - technique.chakraCost);
        player.getPersistentData().m_128356_(ready, now + technique.cooldown);
        channels.put(boss.m_20148_(), new Channel(player.m_20148_(), boss.m_20148_(),
                boss.m_9236_().m_46472_(), now + CHANNEL_TICKS, technique));
        // Starts the effect at progress 0.
        if (technique == BeastSealingTechnique.NAMIKAZE_ZERO) NamikazeZeroStyleSealing.barrage(player, boss, 0.0F, false);
        player.m_5661_(Component.m_237113_(
                "Keep aiming at the " + name + " for five seconds to complete the seal."), true);
        return true;
    }
    private static boolean fail(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
        return false;
    }
    /**
     * A boss with no server is never reported busy.
     */
    static boolean busy(GedoMazoEntity boss) {
        MinecraftServer server = boss.m_20194_();
        return server != null && CHANNELS.getOrDefault(server, Map.of()).containsKey(boss.m_20148_());
    }

    /**
     * Server-side players only, at tick end, every 20 of the player's own ticks.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0)
            TenTailsSourceState.refreshOwner(player);
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        var channels = CHANNELS.get(server);
        // Returning true ends the channel, whether it succeeded, failed or was interrupted.
        if (channels != null) channels.values().removeIf(channel -> {
            ServerPlayer player = server.m_6846_().m_11259_(channel.player);
            ServerLevel level = server.m_129880_(channel.dimension);
            Entity entity = level == null ? null : level.m_8791_(channel.boss);
            // Checked every tick: a missing or non-statue boss, a missing player or one failing
            // the state checks or outside the boss's level, a boss no longer incapacitated or
            // registered, or a lost aim interrupts the seal.
            if (!(entity instanceof GedoMazoEntity boss)
                    || player == null || !player.m_6084_() || player.m_5833_() || player.m_9236_() != level
                    || !boss.isIncapacitated() || !boss.isRegisteredStatue() || EightTrigramsSealing.aimedTarget(player) != boss) {
                if (player != null) player.m_5661_(Component.m_237113_("The sealing channel was interrupted."), true);
                return true;
            }
            long now = server.m_129783_().m_46467_();
            // Every 5 world ticks the progress is 1 minus the remaining share of CHANNEL_TICKS:
            // with 40 ticks left, 1 - 40/100 = 0.6; Math.min keeps it at most 1.
            if (now % 5L == 0L) {
                if (channel.technique == BeastSealingTechnique.NAMIKAZE_ZERO)
                    NamikazeZeroStyleSealing.barrage(player, boss, Math.min(1.0F,
                            1.0F - (channel.finishAt - now) / (float) CHANNEL_TICKS), false);
                // Boss particles spread over half its width, capped at 6 per horizontal axis.
                Vec3 center = boss.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123809_, center.f_82479_, boss.m_20186_() + 1.5,
                        center.f_82481_, 12, Math.min(6.0F, boss.m_20205_() / 2.0F), 1.5, Math.min(6.0F, boss.m_20205_() / 2.0F), 0.15);
                level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0,
                        player.m_20189_(), 3, 0.4, 0.5, 0.4, 0.02);
            }
            // Keeps the channel until finishAt.
            if (now < channel.finishAt) return false;
            if (player.m_150109_().m_36062_() < 0) {
                fail(player, "Make room for the sealed item before another attempt.");
                return true;
            }
            ItemStack seal = TenTailsSourceState.seal(boss, player, channel.technique.ironArmour);
            // An empty stack from seal ends the channel with no further effect.
            if (seal.m_41619_()) return true;
            if (channel.technique == BeastSealingTechnique.NAMIKAZE_ZERO)
                NamikazeZeroStyleSealing.barrage(player, boss, 1.0F, true);
            boss.m_146870_();
            boolean storm = boss instanceof WitherStormHuskEntity;
            // Delivery is attempted at once; sealLocation then reports where the item went, or
            // null while it is still pending.
            TenTailsSourceState.deliverPending(player, storm);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 2.0F, 0.7F);
            String where = TenTailsSourceState.sealLocation(player, storm);
            String message = where == null ? "The seal is saved. Free an inventory slot for delivery."
                    : seal.m_41786_().getString() + " delivered to " + where + ".";
            if (!storm && where != null) message += " Equip it in your Soul slot to perform the Coffin Seal.";
            player.m_5661_(Component.m_237113_(message), false);
            return true;
        });
        // Every 20 server ticks, pending seals and fruit are retried for each listed player, so a
        // saved seal arrives once a slot frees.
        if (server.m_129921_() % 20 == 0) for (ServerPlayer player : server.m_6846_().m_11314_()) {
            TenTailsSourceState.deliverPending(player);
            TenTailsSourceState.deliverPending(player, true);
            TenTailsSourceState.deliverPendingFruit(player);
        }
    }
}
