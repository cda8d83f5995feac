/*
 * Runs hand-sign casting on the server, keeping at most one pending cast per player in CASTS.
 * intercept sees each ability key event and either lets it through (false), swallows it (true), or
 * starts a cast through start and startProfile, which store a Cast and broadcast the mode's packet
 * number. At the START phase of each player tick, tick drops the cast if its conditions have
 * changed. Once the duration has passed, it removes the cast and runs the stored action with
 * replaying set, so the re-fired key press passes straight through intercept. Every removal goes
 * through cancel, which runs the finished callback and broadcasts 101.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HandSignCasting {
    /**
     * Same value as NORMAL's duration.
     */
    public static final int DURATION = 49;
    /**
     * duration is compared in tick against the difference between m_46467_ readings, and packet is
     * the number sent to clients when a cast starts or is tracked.
     */
    public enum Mode {
        SUMMONING(16, 1.0, 114), NORMAL(49, 1.0, 100), FAST(25, 2.0, 102), SINGLE(5, 1.0, 103), CHIDORI(10, 1.0, 105), ONYX_CHIDORI(10, 1.0, 111);
        public final int duration; public final double speed; public final int packet;
        Mode(int duration, double speed, int packet) { this.duration = duration; this.speed = speed; this.packet = packet; }
    }
    /**
     * single_handsign is checked first, so a player with both unlocks gets SINGLE (5) rather than
     * FAST (25).
     */
    public static Mode mode(Player player) {
        if (ChakraBodyEnhancementEvents.isUnlocked(player, "single_handsign")) return Mode.SINGLE;
        if (ChakraBodyEnhancementEvents.isUnlocked(player, "faster_handsigns")) return Mode.FAST;
        return Mode.NORMAL;
    }
    /**
     * Snapshot taken at start: dimension and started anchor the timer, and slot, main and offhand
     * are compared only for strict casts. action runs once on completion, while finished runs on
     * every removal, whether completed or cancelled.
     */
    private record Cast(ServerPlayer player, AbilityInstance ability, ResourceLocation dimension, long started, Mode mode, int duration, int slot, ItemStack main, ItemStack offhand, boolean strict, Runnable action, Runnable finished) {}
    /**
     * Keyed by player UUID, so a second startProfile for the same player is refused while an entry
     * exists.
     */
    private static final java.util.Map<UUID, Cast> CASTS = new HashMap<>();
    // Ability being fired by a finished cast; its key press is let through instead of starting a new cast.
    private static AbilityInstance replaying;
    private HandSignCasting() {}
    /**
     * Returns true only while demon mode is active and the ability needs a key. Abilities from
     * other namespaces pass. visit_inner_world passes only inside BeastBond.WORLD. The four beast
     * attacks pass only in their matching form. Bombs pass only when their power path equals
     * bombPower. Under NormalChakra only charge_chakra passes.
     */
    public static boolean blockedByDemonForm(Player player, AbilityInstance ability) {
        if (!ability.getConfiguration().needsKey() || !ChakraModeEvents.demonActive(player)) return false;
        var reference = ability.getReference();
        if (!reference.powerId().m_135827_().equals("galdetra")) return false;
        if (reference.abilityId().equals("visit_inner_world") && player.m_9236_().m_46472_().equals(BeastBond.WORLD)) return false;
        if (reference.powerId().equals(JinchurikiPowerProvider.DRAGON) && reference.abilityId().equals("dragon_fireball")) return !ChakraModeEvents.isJeanForm(ChakraModeEvents.mode(player));
        if (reference.powerId().equals(JinchurikiPowerProvider.WITHER) && reference.abilityId().equals("wither_skull")) return !ChakraModeEvents.isWitherForm(ChakraModeEvents.mode(player));
        if (reference.powerId().equals(JinchurikiPowerProvider.ELDER_GUARDIAN) && reference.abilityId().equals("guardian_beam")) return !ChakraModeEvents.isElderGuardianForm(ChakraModeEvents.mode(player));
        if (reference.powerId().equals(JinchurikiPowerProvider.WARDEN) && reference.abilityId().equals("warden_sonic_boom")) return !ChakraModeEvents.isWardenForm(ChakraModeEvents.mode(player));
        if (BeastRasenganAccess.isBomb(reference.abilityId())) return !reference.powerId().m_135815_().equals(BeastRasenganAccess.bombPower(player));
        if (reference.powerId().equals(NormalChakra.POWER)) return !reference.abilityId().equals("charge_chakra");
        // Anything else is blocked unless it is a jinchuriki-form ability that is also either a
        // demonic-form ability or a bijuu-mode binding.
        return !ChakraModeEvents.isJinchurikiForm(reference.powerId(), reference.abilityId()) || (!ChakraModeEvents.isDemonicFormAbility(reference.abilityId()) && !ChakraModeEvents.isBijuuModeBinding(reference.abilityId()));
    }
    /**
     * interrupt runs first, so the pending cast's finished callback and the 101 broadcast happen
     * before the other techniques are cleared.
     */
    static void cancelForDemonForm(ServerPlayer player) {
        interrupt(player);
        FireBreathingCasting.clear(player);
        HandJutsuDash.finish(player);
        RasenganCharge.clear(player);
        if (TaijutsuEvents.active(player)) TaijutsuEvents.clear(player);
    }
    /**
     * true means the key event is consumed here. false means the ability handles it normally.
     */
    public static boolean intercept(ServerPlayer player, AbilityInstance ability, boolean pressed) {
        // This is an identity comparison. The action replayed from tick carries the same instance,
        // so it is not intercepted again.
        if (replaying == ability) return false;
        Cast cast = CASTS.get(player.m_20148_());
        String id = ability.getConfiguration().getId();
        ResourceLocation power = ability.getHolder().getPower().getId();
        // A release matters only for the ability being cast. Releasing a HOLD ability cancels the
        // cast, and any release of the casting ability is swallowed.
        if (!pressed) {
            if (cast == null || cast.ability != ability) return false;
            if (ability.getConfiguration().getKeyPressType() == AbilityConfiguration.KeyPressType.HOLD) cancel(player);
            return true;
        }
        // Sage-bound chakra abilities are swallowed while locked or while the required effect is
        // missing, in which case an action-bar hint is shown. Nature-energy abilities and the five
        // listed ids fire directly (false) unless another cast or fire breath is pending.
        if (power.equals(NormalChakra.POWER)) {
            SageModeNetwork.Mode required = SageModeNetwork.requiredMode(id);
            if (required != null && !ability.isUnlocked()) return true;
            if (required != null && !player.m_21023_(required.effect())) { player.m_5661_(Component.m_237113_("Activate ").m_7220_(required.effect().m_19482_()).m_130946_(" first."), true); return true; }
            if (required != null && required.usesNatureEnergy(id)) return cast != null || FireBreathingCasting.pending(player);
            if (required != null) { switch (id) { case "sage_frog_kumite","sage_six_paths_magnet_seal","sage_six_paths_boiling_strike","sage_serpent_sensing","sage_six_paths_limbo_sense": return cast != null || FireBreathingCasting.pending(player); default: break; } }
        }
        // Only this mod's plain jutsu go through hand signs; dojutsu, modes and special techniques fire directly.
        if (!power.m_135827_().equals("galdetra") || power.m_135815_().equals("byakugan") || power.m_135815_().endsWith("sharingan") || power.m_135815_().endsWith("rinnegan") || power.equals(KokuganTechniques.POWER) || power.equals(TenseiganEvents.POWER) || power.equals(KaguyaKarma.POWER) || power.equals(KaguyaKarma.MOMOSHIKI_POWER) || power.equals(SusanooPower.ID) || power.m_135815_().endsWith("_jinchuriki") || power.equals(SageModeNetwork.TRUTH_SEEKING_ORBS) || power.m_135815_().equals("chakra") && TaijutsuEvents.isTaijutsu(id) || id.equals("cursed_seal_heaven") || power.equals(NormalChakra.POWER) && SageModeNetwork.isModeAbility(id) || id.equals("hundred_healings") || id.equals("creation_rebirth") || id.startsWith("flying_raijin") || id.equals("body_flicker") || id.equals("charge_chakra") || id.equals("chakra_disruption") || id.contains("rasengan") || id.contains("rasenshuriken") || id.equals("halo_hurricane_arrow") || KuramaRasengan.fromId(id) != null || ability.isEnabled()) return false;
        // A failed gate swallows the press instead of passing it on, so a sign-gated jutsu never
        // fires without signs.
        if (!player.m_6084_() || player.m_5833_() || !ability.isUnlocked() || ShinobiFieldArts.restrained(player)) return true;
        if (cast != null || FireBreathingCasting.pending(player)) return true;
        if (ability.isOnCooldown() || ability.getConfiguration().needsEmptyHand() && !player.m_21205_().m_41619_()) return true;
        // The action replays the key press. When tick runs it, replaying equals this ability, so
        // the call goes straight through.
        start(player, ability, () -> ability.keyPressed(player, true));
        return true;
    }
    public static void start(ServerPlayer player, AbilityInstance ability, Runnable action) {
        String id = ability.getConfiguration().getId();
        // onyx_chidori is tested before contains("chidori"), since it contains that text too.
        // Summoning and reverse summoning always take 16 ticks, whatever the player's unlocks.
        Mode mode = id.startsWith("summoning_") || id.startsWith("reverse_summoning_") ? Mode.SUMMONING : id.equals("onyx_chidori") ? Mode.ONYX_CHIDORI : id.contains("chidori") ? Mode.CHIDORI : mode(player);
        startProfile(player, ability, mode, mode.duration, false, action, () -> {});
    }
    /**
     * Returns false without storing anything when a check fails. The duration is clamped to at
     * least 1, so 0 or a negative value still waits for one later tick.
     */
    public static boolean startProfile(ServerPlayer player, AbilityInstance ability, Mode mode, int duration, boolean strict, Runnable action, Runnable finished) {
        if (!player.m_6084_() || player.m_5833_() || !ability.isUnlocked() || ShinobiFieldArts.restrained(player) || blockedByDemonForm(player, ability)) return false;
        if (CASTS.containsKey(player.m_20148_()) || FireBreathingCasting.pending(player)) return false;
        if (ability.getConfiguration().needsEmptyHand() && !player.m_21205_().m_41619_()) return false;
        CASTS.put(player.m_20148_(), new Cast(player, ability, player.m_9236_().m_46472_().m_135782_(), player.m_284548_().m_46467_(), mode, Math.max(1, duration), player.m_150109_().f_35977_, player.m_150109_().m_36056_().m_41777_(), player.m_150109_().f_35976_.get(0).m_41777_(), strict, action, finished));
        TaijutsuNetwork.broadcast(player, mode.packet);
        return true;
    }
    public static boolean pending(ServerPlayer player) {
        return CASTS.containsKey(player.m_20148_());
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the START phase for server players, so each cast is checked once per tick.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
        Cast cast = CASTS.get(player.m_20148_());
        if (cast == null) return;
        // A strict cast also breaks when the held items or selected slot change.
        if (cast.player != player || !player.m_6084_() || player.m_5833_() || ShinobiFieldArts.restrained(player) || !cast.dimension.equals(player.m_9236_().m_46472_().m_135782_()) || cast.ability.getReference().getEntry(player) != cast.ability || !cast.ability.isUnlocked() || cast.ability.getConfiguration().needsEmptyHand() && !player.m_21205_().m_41619_() || cast.strict && (cast.slot != player.m_150109_().f_35977_ || !ItemStack.m_41728_(cast.main, player.m_150109_().m_36056_()) || !ItemStack.m_41728_(cast.offhand, player.m_150109_().f_35976_.get(0)))) { cancel(player); return; }
        // Example: started at 1000 with duration 49, so each tick until game time 1049 returns
        // here, and the action fires on the first tick at or after 1049.
        if (player.m_284548_().m_46467_() - cast.started < cast.duration) return;
        // Removal comes before the action, so CASTS is empty when the action re-enters intercept
        // or startProfile. The clients also get 101 before the ability fires.
        cancel(player);
        replaying = cast.ability;
        // finally clears replaying even if the action throws, so later presses of that ability are
        // still intercepted.
        try { cast.action.run(); } finally { replaying = null; }
    }
    /**
     * Does nothing when there is no cast, so the death, logout and stop handlers can call it
     * without checking.
     */
    private static void cancel(ServerPlayer player) {
        Cast cast = CASTS.remove(player.m_20148_());
        if (cast != null) { cast.finished.run(); TaijutsuNetwork.broadcast(player, 101); }
    }
    static void interrupt(ServerPlayer player) {
        cancel(player);
    }
    /**
     * LOWEST priority means the handler reads the amount after other listeners have changed it.
     * Only positive damage interrupts, and only strict casts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void injured(LivingHurtEvent event) {
        if (event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer player)) return;
        Cast cast = CASTS.get(player.m_20148_());
        if (cast != null && cast.strict) cancel(player);
    }
    @SubscribeEvent
    public static void died(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) cancel(player); }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) cancel(player); }
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer) || !(event.getTarget() instanceof ServerPlayer player)) return;
        Cast cast = CASTS.get(player.m_20148_());
        // The elapsed tick count lets a player who starts watching mid-cast line up with its
        // progress.
        if (cast != null) TaijutsuNetwork.send(observer, player, cast.mode.packet, (int) (player.m_284548_().m_46467_() - cast.started));
    }
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) { for (Cast cast : List.copyOf(CASTS.values())) cancel(cast.player); replaying = null; }
}
