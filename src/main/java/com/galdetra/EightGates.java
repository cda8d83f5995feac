/*
 * Tracks a player's Eight Gates progression and the gate that is currently open. Learned and
 * selected gate numbers live in the player's persisted NBT subtag, the Gate of Death commitment is
 * a flag on the root persistent data, and the open gate is the custom effect, whose amplifier is
 * the gate number minus one. Menu purchases and selection go through purchase and select, and
 * toggle opens or closes the selected gate. Event handlers keep the effect consistent with death,
 * respawn, login and spectator mode, and enforce the Gate of Death's rule that it stays open and
 * blocks healing. The nested Effect applies per-gate healing or self-damage on its timed ticks.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class EightGates {
    /**
     * SELECTED and UNLOCKED sit inside the persisted subtag and are copied by clone; DEATH_GATE
     * sits on the root persistent data and is set or removed explicitly.
     */
    private static final String SELECTED = "galdetra:selected_gate";
    private static final String UNLOCKED = "galdetra:learned_gates";
    private static final String DEATH_GATE = "galdetra:death_gate_open";
    public static final int UNLOCK_COST = 10;

    private static final String[] NAMES = {
        "Opening", "Healing", "Life", "Pain", "Limit", "View", "Wonder", "Death"
    };

    private EightGates() {}

    /**
     * The name array is indexed by gate minus one, so only 1 to 8 are valid; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Component name(int gate) {
        return Component.m_237113_("Gate " + gate + " — " + NAMES[gate - 1]);
    }

    /** Number of gates learned in the Eight Gates menu, clamped to 0–8. */
    public static int unlocked(Player player) {
        // A missing subtag or key reads as 0, and the clamp keeps a stored value such as 12 or -3
        // inside 0–8.
        return Math.max(0, Math.min(8, player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG)
            .m_128451_(UNLOCKED)));
    }

    /** Spends ten XP levels (free in creative) to learn the next gate in the progression. */
    public static boolean purchase(Player player, int gate) {
        // Refuses on the client, for a dead or spectating player, once the Gate of Death is
        // committed, and for any gate other than the next one: with 3 learned, only gate 4 passes.
        // The last clause binds as (not creative AND levels below 10), so creative players skip
        // the level check.
        if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_() || committed(player)
            || gate < 1 || gate > 8 || gate != unlocked(player) + 1
            || !player.m_150110_().f_35937_ && player.f_36078_ < UNLOCK_COST) return false;
        // Only non-creative players pay, and the level change is minus ten.
        if (!player.m_150110_().f_35937_) player.m_6749_(-UNLOCK_COST);
        // The subtag is written back with put because a missing subtag comes back as a fresh
        // compound that is not attached to the player's data.
        CompoundTag data = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        data.m_128405_(UNLOCKED, gate);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, data);
        // Selecting right after learning makes the new gate the one toggle opens, and closes a
        // different gate if one is open.
        select(player, gate);
        return true;
    }

    /**
     * Used by clone to carry progress to the new player. Unlocked is clamped here, while an
     * out-of-range selected value is stored as is and ignored later by selected().
     */
    public static void receiveProgress(Player player, int unlocked, int selected) {
        CompoundTag data = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        data.m_128405_(UNLOCKED, Math.max(0, Math.min(8, unlocked)));
        data.m_128405_(SELECTED, selected);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, data);
    }

    /**
     * Current open gate, counted from one to eight, read from the effect amplifier; zero when closed.
     */
    public static int active(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(GaldeTra.EIGHT_GATES_EFFECT.get());
        // Amplifier 0 means gate 1, and an amplifier above 7 still reports 8.
        return effect == null ? 0 : Math.min(8, effect.m_19564_() + 1);
    }

    /** Each open gate level adds another +25% damage. */
    public static float damageMultiplier(LivingEntity entity) {
        // Example: with gate 4 open this gives 1 + 0.25 × 4 = 2.0; with no gate open it gives 1.0.
        return 1F + 0.25F * active(entity);
    }

    /**
     * While this flag is set, purchase, select, closing through toggle, healing and effect removal
     * are all blocked, and clear does nothing while the player is alive.
     */
    static boolean committed(Player player) {
        return player.getPersistentData().m_128471_(DEATH_GATE);
    }

    /** Skin tint colour for the given gate. */
    public static int skinTint(int gate) {
        // Gates 3–5 share one tint; gates 1, 2, 6 and any out-of-range number fall through to
        // 0xFFFFFF.
        return gate == 8 ? 0xFF4040 : gate == 7 ? 0x6699FF
            : gate >= 3 && gate <= 5 ? 0xFF8C8C : 0xFFFFFF;
    }

    /** Progress may not select a node that the player has not purchased. */
    public static int selected(Player player) {
        int unlocked = unlocked(player);
        int saved = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128451_(SELECTED);
        // Example: with 3 learned, a saved 5 gives 3, and a saved 0 or a missing key also gives 3.
        // With nothing learned the result is 0, which toggle treats as no gate.
        return saved >= 1 && saved <= unlocked ? saved : unlocked;
    }

    /** Persists the chosen gate and closes any open gate that differs from it. */
    static boolean select(Player player, int gate) {
        // Returns false without touching any state when committed, or when the gate is outside 1
        // to the learned count.
        if (committed(player)) return false;
        if (gate < 1 || gate > 8 || gate > unlocked(player)) return false;
        CompoundTag saved = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        saved.m_128405_(SELECTED, gate);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, saved);
        // Closing a different open gate keeps the open effect and the selection in agreement;
        // reselecting the gate that is already open leaves it open.
        if (active(player) != gate) clear(player);
        player.m_5661_(Component.m_237113_("Selected ").m_7220_(name(gate)), true);
        return true;
    }

    /** Opens the selected gate, or closes the currently open one. */
    static void toggle(Player player) {
        // Only the server changes gate state.
        if (player.m_9236_().f_46443_) return;
        if (committed(player)) {
            player.m_5661_(Component.m_237113_("The Gate of Death cannot be closed."), true);
            return;
        }
        // Closing takes priority, so toggling while a gate is open never switches straight to a
        // different gate.
        if (active(player) > 0) {
            clear(player);
            return;
        }
        // Opening is refused for dead or spectating players and while ChakraModeEvents.demonActive
        // reports true.
        if (!player.m_6084_() || player.m_5833_() || ChakraModeEvents.demonActive(player)) return;
        int gate = selected(player);
        if (gate == 0) {
            player.m_5661_(Component.m_237113_("Unlock gates in the Eight Gates menu " +
                "(" + UNLOCK_COST + " XP levels each)."), true);
            return;
        }
        // The commitment flag is set before the effect is applied, so tick and preventRemoval hold
        // gate 8 open from the first tick.
        if (gate == 8) {
            // Opening the Gate of Death cannot be undone while the player is alive.
            player.getPersistentData().m_128379_(DEATH_GATE, true);
        }
        // Infinite duration: the effect stays until the gate is closed.
        player.m_7292_(new MobEffectInstance(GaldeTra.EIGHT_GATES_EFFECT.get(), -1, gate - 1, false, false, true));
        // Called after adding the effect, just as clear calls it after removing one.
        TransformationStats.refresh(player);
        player.m_5661_(name(gate).m_6881_().m_130946_(" opened"), true);
    }

    static void clear(Player player) {
        // Does nothing while committed and alive; the death handler and clone remove the flag
        // first so that the clear that follows goes through.
        if (committed(player) && player.m_6084_()) return;
        player.getPersistentData().m_128473_(DEATH_GATE);
        // Stats are refreshed only when an effect was actually removed.
        if (player.m_21195_(GaldeTra.EIGHT_GATES_EFFECT.get())) TransformationStats.refresh(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Runs once per tick, in the END phase, on the server only.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        // Re-adds amplifier 7 (gate 8) if the effect was lost or replaced by a lower gate.
        if (committed(player) && player.m_6084_() && active(player) != 8)
            // Keep the Gate of Death open while the player is committed to it.
            player.m_7292_(new MobEffectInstance(GaldeTra.EIGHT_GATES_EFFECT.get(),
                -1, 7, false, false, true));
        // Close the gate on death, in spectator mode, or when it exceeds the learned gates.
        if (!player.m_6084_() || (!committed(player)
                && (player.m_5833_() || active(player) > unlocked(player))))
            clear(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Open gates are closed at logout and again at login; a committed, living player keeps the
        // Gate of Death because clear skips them.
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Progress from the old player is copied first, for both respawn and non-death clones.
        receiveProgress(event.getEntity(), unlocked(event.getOriginal()), selected(event.getOriginal()));
        // A non-death clone keeps the commitment. After a death, or when the flag was never set,
        // it is removed and any gate carried over is closed.
        if (!event.isWasDeath() && committed(event.getOriginal()))
            event.getEntity().getPersistentData().m_128379_(DEATH_GATE, true);
        else {
            event.getEntity().getPersistentData().m_128473_(DEATH_GATE);
            clear(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void preventRemoval(MobEffectEvent.Remove event) {
        // Cancels every removal of the gates effect from a living, committed player, which keeps
        // effect-clearing from closing the Gate of Death.
        if (event.getEffect() == GaldeTra.EIGHT_GATES_EFFECT.get()
                && event.getEntity() instanceof Player player && player.m_6084_() && committed(player))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void preventHealing(LivingHealEvent event) {
        if (event.getEntity() instanceof Player player && committed(player))
            // No healing while the Gate of Death is open.
            event.setCanceled(true);
    }

    /**
     * LOWEST priority lets the other death handlers run first. The flag is removed before clear so
     * that the committed-and-alive guard cannot stop it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) {
            player.getPersistentData().m_128473_(DEATH_GATE);
            clear(player);
        }
    }

    /**
     * The effect that marks an open gate; its amplifier carries the gate number minus one.
     */
    public static final class Effect extends PlayerTransformationEffect {
        public Effect() {
            super(MobEffectCategory.BENEFICIAL, 0x39C56B);
            // Adds two MULTIPLY_TOTAL attribute modifiers, 0.25 and 0.10, each identified by a
            // fixed UUID string.
            m_19472_(Attributes.f_22281_,
                "c11550be-60d4-493d-a0d4-d0c8048198be", 0.25D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            m_19472_(Attributes.f_22279_,
                "647a3150-fde1-4ff0-836a-dde0e9c6e52d", 0.10D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            // Runs only on the server and only for a living entity.
            if (entity.m_9236_().f_46443_ || !entity.m_6084_()) return;
            int gate = amplifier + 1;
            // Gate 2 heals 2% of max health, at least 1: a 20-health player heals 1 and a
            // 100-health one heals 2. Gates 1 and 3 do nothing here.
            if (gate == 2) entity.m_5634_(Math.max(1F, entity.m_21233_() * 0.02F));
            else if (gate >= 4) {
                // Gates 4–8 deal gate − 3 damage each application, so gate 4 deals 1 and gate 8
                // deals 5. Gate 8 uses a different damage source from the lower gates.
                DamageSource source = gate == 8 ? entity.m_269291_().m_287172_() : entity.m_269291_().m_269064_();
                entity.m_6469_(source, Math.min(gate, 8) - 3);
            }
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            // The tick effect runs only when the duration is a multiple of 20.
            return duration % 20 == 0;
        }
    }
}
