/*
 * Runs a two-stage transformation for server players, held as a mob effect whose amplifier sets
 * the stage. A rising edge of the ability's enabled flag calls cycle, which pays chakra and starts
 * or raises the stage, or ends it. Each end-of-tick pass then drains chakra once per second and
 * can force the seal off. A weakly keyed State per player holds the edge flag, action and drain
 * times, and the last broadcast stage. sync compares against that stage so stat refreshes and
 * network broadcasts happen only on change. Death, logout, dimension change and server stop each
 * reset or clean this state.
 */
package com.galdetra;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class CursedSealHeaven {
    /**
     * Key of the ability inside the NormalChakra.POWER holder; learned and the tick handler both
     * look it up there.
     */
    public static final String ABILITY = "cursed_seal_heaven";

    /**
     * Ticks each activation lasts: 1200 ticks is 60 seconds at 20 ticks per second. When it runs
     * out, stage drops to 0 and the per-tick sync notices.
     */
    public static final int DURATION = 1200;
    /**
     * Fraction applied through the MULTIPLY_TOTAL modifiers below.
     */
    public static final double STAT_BOOST = 0.20D;

    /**
     * Weak keys let a player's State go once the player object is unreachable; logout also removes
     * it explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private CursedSealHeaven() { }

    /**
     * Stage is the amplifier plus one, capped at 2, and 0 when there is no effect or either entity
     * check fails. Amplifier 0 gives 1, 1 gives 2, and 4 also gives 2.
     */
    public static int stage(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(GaldeTra.CURSED_SEAL_HEAVEN.get());
        return effect != null && entity.m_6084_() && !entity.m_5833_() ? Math.min(2, effect.m_19564_() + 1) : 0;
    }

    /**
     * Walks the power handler, the holder and the ability; any missing link yields false.
     */
    static boolean learned(ServerPlayer player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(NormalChakra.POWER))
                .map(holder -> holder.getAbilities().get(ABILITY))
                .map(ability -> ability.isUnlocked()).orElse(false);
    }

    /**
     * Stage 2 always turns the seal off. Stage 1 turns off only when player.m_6144_() holds, and
     * otherwise advances to stage 2. Stage 0 starts stage 1. Returns true when something changed.
     */
    public static boolean cycle(ServerPlayer player) {
        int current = stage(player);
        if (current > 0 && (current == 2 || player.m_6144_())) {
            stop(player);
            player.m_5661_(Component.m_237115_("message.galdetra.heaven_seal.off"), true);
            return true;
        }

        // Checked after the off branch, so a suppressed player can still end the seal but cannot
        // start or raise it.
        if (YinYangReleaseJutsus.suppressed(player)) {
            player.m_5661_(Component.m_237113_("The Evil Sealing Method is suppressing your curse mark."), true);
            return false;
        }

        State state = STATES.computeIfAbsent(player, value -> new State());
        // nextAction throttles activations to one per 10 ticks of the player's tick counter.
        if (!player.m_6084_() || player.m_5833_() || !learned(player) || player.f_19797_ < state.nextAction) return false;
        // Entering stage 1 costs 100 and raising to stage 2 costs 200, matching the stage number
        // shown in the message below.
        int cost = current == 0 ? 100 : 200;
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() < cost) {
            player.m_5661_(Component.m_237110_("message.galdetra.heaven_seal.chakra", cost), true);
            return false;
        }
        // Chakra is taken before the transition runs and is not returned if anything later fails.
        chakra.set(chakra.get() - cost);
        TransformationStats.transition(player, () -> {
            // The old instance is removed first so the new one carries amplifier current, giving
            // stage current + 1, with a full DURATION.
            player.m_21195_(GaldeTra.CURSED_SEAL_HEAVEN.get());
            player.m_7292_(new MobEffectInstance(GaldeTra.CURSED_SEAL_HEAVEN.get(), DURATION, current, false, false, true));
            sync(player, state);
        });
        state.nextAction = player.f_19797_ + 10;
        // The first drain comes 20 ticks after activation, not on the same tick.
        state.nextDrain = player.f_19797_ + 20;

        player.m_5661_(Component.m_237110_("message.galdetra.heaven_seal.stage", current + 1), true);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11867_, SoundSource.PLAYERS,
                0.55F, current == 0 ? 1.15F : 0.70F);
        player.m_284548_().m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                current == 0 ? 18 : 40, 0.4D, 0.65D, 0.4D, 0.025D);
        return true;
    }

    /**
     * computeIfAbsent makes sure a State exists, so sync always has a lastStage to compare with.
     */
    public static void stop(ServerPlayer player) {
        player.m_21195_(GaldeTra.CURSED_SEAL_HEAVEN.get());
        sync(player, STATES.computeIfAbsent(player, value -> new State()));
    }

    /** Ends a second-stage Heaven Seal when another transformation takes over. */
    static void stopForOtherTransformation(Player player) {
        if (player instanceof ServerPlayer server && stage(player) == 2) stop(server);
    }

    /**
     * Flight is refreshed on every call. Stats and the broadcast run only when the stage differs
     * from lastStage. Its start value of -1 forces the first call, even at stage 0, to broadcast.
     */
    private static void sync(ServerPlayer player, State state) {
        int stage = stage(player);
        SixPathsFlight.refresh(player);
        if (state.lastStage != stage) {
            state.lastStage = stage;
            TransformationStats.refresh(player);
            HeavenSealNetwork.broadcast(player, stage);
        }
    }

    @SubscribeEvent
    public static void tickHeavenSeal(TickEvent.PlayerTickEvent event) {
        // Works only once per tick, in the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        State state = STATES.computeIfAbsent(player, value -> new State());

        AbilityInstance ability = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(NormalChakra.POWER))
                .map(holder -> holder.getAbilities().get(ABILITY))
                .orElse(null);
        boolean learned = ability != null && ability.isUnlocked();
        boolean pressed = learned && ability.isEnabled();
        // cycle runs only on a false-to-true change of the enabled flag, so holding the ability on
        // does not keep cycling.
        if (pressed && !state.pressed) cycle(player);
        state.pressed = pressed;
        // Forces the effect off when the ability is no longer unlocked or either entity check
        // fails, whatever the remaining duration.
        if (player.m_21023_(GaldeTra.CURSED_SEAL_HEAVEN.get()) && (!learned || !player.m_6084_() || player.m_5833_())) {
            stop(player);
        }

        int stage = stage(player);
        // Drains once per 20 ticks: 15 at stage 1 and 35 at stage 2. With 40 chakra at stage 2,
        // the first drain leaves 5, and the next finds 5 < 35 and ends the seal.
        if (stage > 0 && player.f_19797_ >= state.nextDrain) {
            state.nextDrain = player.f_19797_ + 20;
            EnergyBar chakra = NormalChakra.get(player);
            int cost = stage == 1 ? 15 : 35;
            if (chakra == null || chakra.get() < cost) {
                stop(player);
                player.m_5661_(Component.m_237115_("message.galdetra.heaven_seal.exhausted"), true);
                // Returning here skips the final sync, because stop has already synced.
                return;
            }
            chakra.set(chakra.get() - cost);
        }
        // Syncing every tick is what catches a natural expiry of the effect.
        sync(player, state);
    }

    @SubscribeEvent
    public static void onHeavenSealDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    @SubscribeEvent
    public static void onHeavenSealLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
            // Stopping first broadcasts stage 0 before the State is thrown away.
            STATES.remove(player);
        }
    }

    @SubscribeEvent
    public static void onHeavenSealDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.computeIfAbsent(player, value -> new State());
            // Resetting lastStage makes sync refresh stats and broadcast again after the dimension
            // change, even when the stage is the same.
            state.lastStage = -1;
            sync(player, state);
        }
    }

    @SubscribeEvent
    public static void onHeavenSealServerStop(ServerStoppedEvent event) { STATES.clear(); }

    @SubscribeEvent
    public static void boostHeavenSealHealing(LivingHealEvent event) {
        // Server side only, positive amounts only, while any stage is active: healing of 5 becomes
        // 6.
        if (!event.getEntity().m_9236_().f_46443_ && event.getAmount() > 0.0F && stage(event.getEntity()) > 0) {
            event.setAmount(event.getAmount() * 1.20F);
        }
    }

    private static final class State {
        /**
         * Last seen enabled flag, used for edge detection.
         */
        boolean pressed;
        /**
         * Tick counter values before which no new action or drain happens.
         */
        int nextAction;
        int nextDrain;
        int lastStage = -1;
    }

    /**
     * Effect registered as the seal: two MULTIPLY_TOTAL modifiers of STAT_BOOST and one ADDITION
     * modifier of 3.0.
     */
    public static final class Effect extends PlayerTransformationEffect {
        public Effect() {
            super(MobEffectCategory.BENEFICIAL, 0x715583);
            m_19472_(Attributes.f_22281_,
                    "b1111ab7-5019-462c-90d9-87ad63978f75", STAT_BOOST, AttributeModifier.Operation.MULTIPLY_TOTAL);
            m_19472_(Attributes.f_22279_,
                    "ba008cff-dc44-4d37-9cc8-70a32b5b351a", STAT_BOOST, AttributeModifier.Operation.MULTIPLY_TOTAL);
            m_19472_(Attributes.f_22284_,
                    "a867637b-375a-4c6a-a3d7-56cd404de747", 3.0D, AttributeModifier.Operation.ADDITION);
        }

        @Override
        public double m_7048_(int amplifier, AttributeModifier modifier) {
            return modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
                    ? modifier.m_22218_() : super.m_7048_(amplifier, modifier);
        }
    }
}
