/*
 * Runs a two-phase technique for each server player. Activating costs 100 chakra and opens a
 * marking window in which the player's hits add up to ten marks per enemy; a second press turns
 * those marks into timed slashes. All per-player progress lives in STATES, keyed by player UUID.
 * tickAbilities advances each state once per call: it spots the press edge, expires the window,
 * prunes invalid targets and deals slashes. The damage handler adds marks, and finish removes the
 * state and starts the cooldown, both when slashes run out and on death, logout or level change.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Shared runtime for Ketsudan's enemy marks and spectral slashes. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class KetsudanEvents {
    /**
     * Ability key inside the FugakuMangekyoEvents.POWER power, used for the enable and allow
     * checks and for the cooldown written in finish.
     */
    public static final String ABILITY = "ketsudan";
    /**
     * Persistent key holding the enabled flag seen on the previous call, so only a false-to-true
     * change counts as a press.
     */
    private static final String PRESSED = "galdetra:ketsudan_pressed";
    /**
     * Persistent key holding the game time before which activate refuses to open a new window;
     * finish writes it.
     */
    private static final String READY = "galdetra:ketsudan_ready";
    static final int MAX_MARKS = 10;
    static final int DURATION = 300;
    static final int COOLDOWN = 300;
    /**
     * With DELAY 10 and INTERVAL 3, slash rounds fall at elapsed 10, 13, 16 and so on.
     */
    static final int DELAY = 10;
    static final int INTERVAL = 3;
    static final float DAMAGE = 6.0F;
    /**
     * Holds an entry only while a technique is running; active() reports exactly this, and server
     * stop empties it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static final class State {
        /**
         * level is captured at activation, and a player in any other level ends the technique;
         * marks maps target UUID to a count capped at MAX_MARKS, and slashes maps target UUID to
         * slashes still owed.
         */
        final ServerLevel level; final Map<UUID, Integer> marks = new HashMap<>(); final Map<UUID, Integer> slashes = new HashMap<>();
        /**
         * age counts marking ticks, elapsed counts ticks since release, and released switches
         * between the two phases.
         */
        int age; int elapsed; boolean released;
        State(ServerPlayer player) { this.level = player.m_284548_(); }
    }

    private KetsudanEvents() {}

    private static boolean available(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && MangekyoEyes.allowed(player, FugakuMangekyoEvents.POWER, ABILITY);
    }

    /**
     * Returns 0 both when the owner has no running technique and when the target carries no marks.
     */
    static int marks(ServerPlayer owner, LivingEntity target) {
        State state = STATES.get(owner.m_20148_());
        return state == null ? 0 : state.marks.getOrDefault(target.m_20148_(), 0);
    }

    static boolean active(ServerPlayer player) {
        return STATES.containsKey(player.m_20148_());
    }

    static void tickAbilities(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        // Clearing PRESSED here means that enabling the ability later counts as a fresh press.
        if (!available(player) || state != null && state.level != player.m_284548_()) {
            finish(player); player.getPersistentData().m_128473_(PRESSED); return;
        }
        boolean enabled = SharinganEvents.isAbilityEnabled(player, FugakuMangekyoEvents.POWER, ABILITY);
        boolean previous = player.getPersistentData().m_128471_(PRESSED);
        player.getPersistentData().m_128379_(PRESSED, enabled);
        // activate both starts and releases, so the first press opens the window and the next
        // press releases it.
        if (enabled && !previous) activate(player);
        // Read again because activate may just have created the state or removed it.
        state = STATES.get(player.m_20148_());
        if (state == null) return;
        if (!state.released) {
            // An unreleased window ends after 300 ticks with cooldown, and its marks are dropped
            // without any slashes.
            if (++state.age >= DURATION) { finish(player); return; }
            State current = state;
            // Drops marks whose entity is gone, no longer an enemy, or absorbing.
            state.marks.keySet().removeIf(id -> target(player, current, id) == null);
            if (state.age % 10 == 0) for (UUID id : state.marks.keySet()) {
                LivingEntity victim = target(player, state, id);
                if (victim != null) FugakuVisuals.marks(state.level, victim, state.marks.get(id));
            }
            return;
        }
        // elapsed is incremented before the test: values 1 to 9 return, 10 slashes, 11 and 12
        // return, and 13 slashes.
        if (++state.elapsed < DELAY || ((state.elapsed - DELAY) % INTERVAL) != 0) return;
        // An explicit iterator lets spent entries be removed during the loop.
        Iterator<Map.Entry<UUID, Integer>> iterator = state.slashes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            LivingEntity victim = target(player, state, entry.getKey());
            if (victim == null) { iterator.remove(); continue; }
            slash(player, state.level, victim, entry.getValue(), DAMAGE);
            // Each target takes one slash per round. For 3 marks, slash receives remaining values
            // 3, 2 and 1, and the entry is removed after the third. A victim that dies is removed
            // early.
            if (entry.getValue() > 1 && victim.m_6084_()) entry.setValue(entry.getValue() - 1);
            else iterator.remove();
        }
        // The technique ends and the cooldown starts only after every target is exhausted.
        if (state.slashes.isEmpty()) finish(player);
    }

    static void activate(ServerPlayer player) {
        if (!available(player)) return;
        State state = STATES.get(player.m_20148_());
        if (state != null) {
            // A repeated release is ignored. Moving marks into slashes, together with released,
            // stops the damage handler from adding more.
            if (state.released) return; state.released = true; state.slashes.putAll(state.marks); state.marks.clear();
            for (Map.Entry<UUID, Integer> entry : state.slashes.entrySet()) {
                LivingEntity victim = target(player, state, entry.getKey());
                if (victim != null) FugakuVisuals.blades(state.level, victim, entry.getValue());
            }
            player.m_5661_(Component.m_237113_("Ketsudan: marks released."), true);
            // Releasing with no marks ends the technique at once.
            if (state.slashes.isEmpty()) finish(player);
            return;
        }
        if (player.m_284548_().m_46467_() < player.getPersistentData().m_128454_(READY)) return;
        EnergyBar chakra = NormalChakra.get(player);
        // Chakra is checked and spent only when a window opens, never when releasing.
        if (chakra == null || chakra.get() < 100) {
            player.m_5661_(Component.m_237113_("Ketsudan requires 100 chakra."), true);
            return;
        }
        chakra.set(chakra.get() - 100); STATES.put(player.m_20148_(), new State(player));
        player.m_5661_(Component.m_237113_("Ketsudan: attacks now mark enemies. Press again to release spectral slashes."), true);
    }

    /**
     * Lowest priority means the amount tested is the one left after other handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // The technique's own SpectralSlash is excluded so that slashes never add marks, and the
        // attacker must be an available ServerPlayer.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F
                || event.getSource() instanceof SpectralSlash || !(event.getSource().m_7639_() instanceof ServerPlayer player) || !available(player)) return;
        Entity direct = event.getSource().m_7640_();
        // Only hits of that one damage type, or hits delivered by a Projectile, count.
        if (!event.getSource().m_276093_(DamageTypes.f_268464_) && !(direct instanceof Projectile)) return;
        State state = STATES.get(player.m_20148_());
        if (state == null || state.released || state.level != player.m_284548_() || !enemy(player, event.getEntity())) return;
        LivingEntity victim = event.getEntity(); if (MangekyoAfflictions.isAbsorbing(victim)) return;
        // The first hit stores 1 and each later hit adds 1. The tenth and any later hit give 10,
        // because the result is capped with Math.min.
        int count = state.marks.merge(victim.m_20148_(), 1, (old, added) -> Math.min(MAX_MARKS, old + added));
        player.m_5661_(Component.m_237113_("Ketsudan: ").m_7220_(victim.m_5446_()).m_130946_(" - " + count + "/" + MAX_MARKS + " marks"), true);
        FugakuVisuals.marks(state.level, victim, count);
    }

    private static boolean enemy(ServerPlayer owner, LivingEntity victim) {
        // GreenPerfectCube.separates overrides every other check; the remaining checks need a
        // distinct victim in the owner's level and add rules for TamableAnimal and Player victims.
        if (GreenPerfectCube.separates(owner, victim)) return false;
        return victim != owner && victim.m_6084_() && !victim.m_213877_() && !victim.m_5833_() && victim.m_9236_() == owner.m_9236_()
                && !owner.m_7307_(victim)
                && (!(victim instanceof TamableAnimal pet) || !pet.m_21830_(owner))
                && (!(victim instanceof Player other) || !other.m_7500_() && owner.m_7099_(other));
    }

    /**
     * Resolves the UUID in the captured level and returns null for a missing entity, a non-living
     * one, a non-enemy or an absorbing one; callers drop the entry on null.
     */
    private static LivingEntity target(ServerPlayer owner, State state, UUID id) {
        Entity entity = state.level.m_8791_(id);
        return entity instanceof LivingEntity victim && enemy(owner, victim) && !MangekyoAfflictions.isAbsorbing(victim) ? victim : null;
    }

    static void slash(ServerPlayer owner, ServerLevel level, LivingEntity victim, int remaining, float damage) {
        // An absorbing victim gets no effects and no damage.
        if (MangekyoAfflictions.isAbsorbing(victim)) return;
        FugakuVisuals.emit(level, victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.5, 0.0), 5, 2.5, remaining);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.7F);
        victim.m_6469_(new SpectralSlash(owner), damage);
    }

    /**
     * A dedicated type lets the damage handler recognise its own slashes with instanceof; the
     * owner is both the causing and the direct entity, and the source reports one extra tag on top
     * of the base tags.
     */
    private static final class SpectralSlash extends DamageSource {
        SpectralSlash(ServerPlayer owner) { super(owner.m_269291_().m_269104_(owner, owner).m_269150_(), owner, owner); }
        @Override public boolean m_269533_(TagKey<DamageType> tag) { return tag == DamageTypeTags.f_273918_ || super.m_269533_(tag); }
    }

    /**
     * Removes the target from every other player's marks and slashes and returns true if anything
     * was removed. A slash map emptied this way ends on the next slash round.
     */
    static boolean clearEffectsOn(LivingEntity target) {
        UUID id = target.m_20148_(); boolean changed = false;
        for (Map.Entry<UUID, State> entry : STATES.entrySet()) {
            if (entry.getKey().equals(id)) continue;
            changed |= entry.getValue().marks.remove(id) != null;
            changed |= entry.getValue().slashes.remove(id) != null;
        }
        return changed;
    }

    private static void finish(ServerPlayer player) {
        // The early return means a missing state never writes a cooldown, so each use sets the
        // cooldown once.
        if (STATES.remove(player.m_20148_()) == null) return;
        player.getPersistentData().m_128356_(READY, player.m_284548_().m_46467_() + COOLDOWN);
        PowerManager.getPowerHandler(player).ifPresent(handler -> {
            IPowerHolder holder = handler.getPowerHolders().get(FugakuMangekyoEvents.POWER);
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(ABILITY);
            // The ability's visible cooldown matches READY at 300 ticks.
            if (ability != null) ability.cooldown = ability.maxCooldown = COOLDOWN;
        });
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
        event.getEntity().getPersistentData().m_128473_(PRESSED);
    }

    /**
     * Drops every state without writing any cooldowns.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); }
}
