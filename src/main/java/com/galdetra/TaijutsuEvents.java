/*
 * Runs server-side taijutsu melee techniques as per-entity state machines that advance once per
 * tick. tickEntity detects a newly enabled ability under the chakra power holder, checks combat
 * guard, cooldown, chakra and footing, then starts a Technique and broadcasts its animation. On
 * later ticks advance dispatches by technique to timed strikes, dashes, the Great Whirlwind chase
 * or the Front Lotus grab-and-drop, with strike and meleeTargets sharing the State's forward
 * vector, hit set and combo target. STATES holds one State per entity UUID and LOTUS_TARGETS ties
 * each captured victim to its captor's State; clear and the logout, dimension and stopping
 * handlers tear both down, and tracking replays the current animation to new watchers.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class TaijutsuEvents {
    /**
     * Key of the power holder that supplies both the technique abilities and the "chakra" energy
     * bar; an entity without this holder never gets a State.
     */
    private static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    /**
     * One State per entity UUID, created lazily by tickEntity and removed by clear or when the
     * server stops.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Constructor arguments are chakra cost, cooldown in the units of the level's m_46467_ clock,
     * duration in advance ticks, and the animation id broadcast through TaijutsuNetwork.
     */
    public enum Technique {
        LEAF_WHIRLWIND(25, 60, 24, 0), LEAF_RISING_WIND(30, 80, 20, 1), DYNAMIC_ENTRY(40, 100, 22, 2),
        LEAF_GREAT_WHIRLWIND(116, 270, 48, 8), LEAF_STRONG_WHIRLWIND(140, 300, 24, 9), LEAF_DROP(134, 290, 28, 10),
        LION_COMBO(85, 240, 46, 12), SHADOW_DANCING_LEAF(86, 240, 22, 13), FRONT_LOTUS(98, 250, 36, 14),
        THOUSAND_YEARS_DEATH(92, 250, 24, 16), ERUPTING_PROPULSION_FIST(110, 220, 26, 18);

        final int cost, cooldown;
        public final int duration, animation;

        Technique(int cost, int cooldown, int duration, int animation) {
            this.cost = cost; this.cooldown = cooldown; this.duration = duration; this.animation = animation;
        }
        /**
         * Number of timed blows; blows land every 11 ticks from firstImpact, so LION_COMBO hits at
         * ages 7, 18, 29 and 40 within its 46-tick duration.
         */
        public int blows() { return switch (this) { case LION_COMBO, LEAF_GREAT_WHIRLWIND -> 4; case FRONT_LOTUS -> 3; default -> 1; }; }
        /**
         * Age of the first blow: 12 for LEAF_DROP, 9 for LEAF_GREAT_WHIRLWIND, 5 for
         * LEAF_RISING_WIND and LEAF_WHIRLWIND, and 7 for every other technique.
         */
        public int firstImpact() { return this == LEAF_DROP ? 12 : this == LEAF_GREAT_WHIRLWIND ? 9 : this == LEAF_RISING_WIND || this == LEAF_WHIRLWIND ? 5 : 7; }
        /**
         * True for LION_COMBO, LEAF_GREAT_WHIRLWIND and FRONT_LOTUS; strike then locks onto the
         * entity it damages as comboTarget.
         */
        public boolean combo() { return blows() > 1; }
        /**
         * Ability key looked up in the chakra holder and suffix of the cooldown tag, e.g.
         * LION_COMBO becomes lion_combo.
         */
        String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Runtime of at most one technique per entity; attack is null when idle, and age counts
     * advance calls since the start.
     */
    private static final class State {
        final LivingEntity player;
        final ResourceLocation dimension;
        /**
         * Techniques whose ability was enabled on the previous tick, so a technique starts only on
         * the tick its ability turns on, not while it stays on.
         */
        final EnumSet<Technique> pressed = EnumSet.noneOf(Technique.class);
        /**
         * UUIDs already damaged during the current blow; cleared at each start and before each
         * multi-blow strike so a target takes at most one hit per blow.
         */
        final Set<UUID> hit = new HashSet<>();
        Technique attack;
        LivingEntity comboTarget;
        /**
         * Direction captured at start and refreshed by strike except for DYNAMIC_ENTRY; pushes,
         * the front cone and Lotus placement are all measured along it.
         */
        Vec3 forward;
        int age;
        /**
         * Age at which the Lotus grab anchored; lotusAnchor below is the dancer's locked position
         * and stays null until then.
         */
        int grabAge;
        Vec3 lotusAnchor;
        State(LivingEntity p) {
            player = p;
            // Dimension at creation; tickEntity discards the State when the entity is later seen
            // in another dimension.
            dimension = p.m_9236_().m_46472_().m_135782_();
        }
    }

    private TaijutsuEvents() {}
    /**
     * Wider than handles: it also accepts ground_pound and ice_breaking_fist, which no Technique
     * here runs.
     */
    static boolean isTaijutsu(String id) { return id.equals("ground_pound") || id.equals("ice_breaking_fist") || java.util.Arrays.stream(Technique.values()).anyMatch(t -> t.id().equals(id)); }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and only server-side players are driven from here.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) tickEntity(player);
    }
    /**
     * True while a technique is running for this entity.
     */
    static boolean active(LivingEntity player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.attack != null;
    }

    static void tickEntity(LivingEntity player) {
        if (LOTUS_TARGETS.containsKey(player.m_20148_())) return; // immobilized lotus targets are controlled by the dancer
        // Null when the entity has no power handler or no chakra holder, which makes the check
        // below clear any running State.
        IPowerHolder holder = PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(CHAKRA)).orElse(null);
        State state = STATES.get(player.m_20148_());
        // A State built for a different entity object or in a different dimension is torn down and
        // rebuilt, so its stale references are never advanced.
        if (state != null && (state.player != player || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_()))) { clear(player); state = null; }
        // Any of these flags, or a missing holder, cancels the running technique and drops the
        // State.
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_6069_() || player.m_21255_() || holder == null) { clear(player); return; }
        if (state == null) STATES.put(player.m_20148_(), state = new State(player));
        // Advancing runs before the input scan, so a technique that ends this tick leaves room for
        // a newly enabled one to start on the same tick.
        if (state.attack != null) advance(state);
        for (Technique technique : Technique.values()) {
            AbilityInstance ability = holder.getAbilities().get(technique.id());
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            // The ability is marked pressed before any further check, so a press rejected by the
            // combat guard, cooldown, chakra or footing, or made while another technique runs, is
            // consumed and must be disabled and enabled again.
            if (!down || !state.pressed.add(technique) || state.attack != null) { if (!down) state.pressed.remove(technique); continue; }
            if (player instanceof Player taijutsuUser && CombatGuard.preventsAttacks(taijutsuUser)) continue;
            // Cooldowns live in the entity's persistent data as the absolute level time when use
            // is allowed again, e.g. LEAF_WHIRLWIND started at time 1000 stores 1060.
            long now = ((ServerLevel) player.m_9236_()).m_46467_();
            String key = "galdetra:jutsu_cooldown_" + technique.id();
            if (now < player.getPersistentData().m_128454_(key)) continue;
            EnergyBar chakra = holder.getEnergyBars().get("chakra");
            // The cost goes through JutsuMastery.cost both for this check and for the deduction
            // below.
            if (chakra == null || chakra.get() < JutsuMastery.cost(player, "chakra", technique.id(), technique.cost)) {
                if (player instanceof ServerPlayer serverPlayer) serverPlayer.m_5661_(Component.m_237113_("Not enough chakra."), true);
                continue;
            }
            // Only SHADOW_DANCING_LEAF, DYNAMIC_ENTRY and LEAF_DROP may start while m_20096_ is
            // false.
            if (!player.m_20096_() && technique != Technique.SHADOW_DANCING_LEAF && technique != Technique.DYNAMIC_ENTRY && technique != Technique.LEAF_DROP) {
                if (player instanceof ServerPlayer serverPlayer) serverPlayer.m_5661_(Component.m_237113_("Start this taijutsu on the ground."), true);
                continue;
            }
            chakra.set(chakra.get() - JutsuMastery.cost(player, "chakra", technique.id(), technique.cost));
            player.getPersistentData().m_128356_(key, now + technique.cooldown);
            // Resets every per-attack field; the loop keeps scanning, but with attack set any
            // later technique is only marked pressed.
            state.attack = technique; state.age = 0; state.hit.clear(); state.comboTarget = null;
            state.lotusAnchor = null; state.grabAge = 0;
            state.forward = Vec3.m_82498_(0, player.m_146908_());
            TaijutsuNetwork.broadcast(player, technique.animation);
            SharinganJutsuCopying.performed(player, "chakra", technique.id());
        }
    }

    /**
     * Increments age first, so the first advance after a start runs at age 1; FRONT_LOTUS and
     * LEAF_GREAT_WHIRLWIND leave at once for their own handlers.
     */
    private static void advance(State state) {
        LivingEntity player = state.player;
        int age = ++state.age;
        if (state.attack == Technique.FRONT_LOTUS) { advanceLotus(state); return; }
        if (state.attack == Technique.LEAF_GREAT_WHIRLWIND) { advanceGreatWhirlwind(state); return; }
        // A locked combo target that stops being an enemy, changes level, fails m_142582_ or goes
        // past 12.25 by m_20280_ aborts the technique with animation -1.
        if (state.comboTarget != null && (!enemy(player, state.comboTarget) || state.comboTarget.m_9236_() != player.m_9236_() || !player.m_142582_(state.comboTarget) || player.m_20280_(state.comboTarget) > 12.25)) {
            if (state.attack == Technique.SHADOW_DANCING_LEAF) ExpandedJutsuEvents.motion(player, Vec3.f_82478_);
            state.attack = null;
            TaijutsuNetwork.broadcast(player, -1);
            return;
        }
        switch (state.attack) {
            // Single blows at the first-impact age: LEAF_WHIRLWIND deals 12 to every enemy around,
            // LEAF_RISING_WIND deals 10 with 0.85 lift to one front target.
            case LEAF_WHIRLWIND -> { if (age == state.attack.firstImpact()) strike(state, 12, 0.3, false); }
            case LEAF_RISING_WIND -> { if (age == state.attack.firstImpact()) strike(state, 10, 0.85, true); }
            // At age 4 the user is launched along the start-time forward at 1.1 plus 0.28 upward,
            // sent to its own client; from age 5 to 13 it strikes each tick with 1.8 reach until
            // the first hit.
            case DYNAMIC_ENTRY -> { if (age == 4) { player.m_20256_(state.forward.m_82490_(1.1).m_82520_(0.0, 0.28, 0.0)); player.f_19864_ = true; if (player instanceof ServerPlayer serverPlayer) serverPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player)); } if (age >= 5 && age <= 13 && state.hit.isEmpty()) strike(state, 12, 0.3, true); }
            case SHADOW_DANCING_LEAF -> {
                // At age 7 the nearest front enemy within 2.5 becomes the target; with none the
                // technique stops.
                if (age == state.attack.firstImpact()) {
                    state.forward = Vec3.m_82498_(0, player.m_146908_());
                    state.comboTarget = meleeTargets(state, 2.5, true).stream().findFirst().orElse(null);
                    if (state.comboTarget == null) { state.attack = null; TaijutsuNetwork.broadcast(player, -1); return; }
                }
                if (state.comboTarget != null) {
                    // Steers toward the point one unit along the reverse of the vector built from
                    // the target's m_146908_, at 0.6 of the gap per tick capped at length 1, e.g.
                    // a gap of 3 gives 1.8, clamped to 1.
                    Vec3 behind = Vec3.m_82498_(0, state.comboTarget.m_146908_()).m_82490_(-1.0);
                    Vec3 delta = state.comboTarget.m_20182_().m_82549_(behind).m_82546_(player.m_20182_());
                    Vec3 motion = delta.m_82490_(0.6);
                    if (motion.m_82556_() > 1.0) motion = motion.m_82541_();
                    ExpandedJutsuEvents.motion(player, motion);
                }
            }
            default -> advancePhysical(state);
        }
        // Normal end by duration for the techniques above; SHADOW_DANCING_LEAF also gets its chase
        // motion replaced.
        if (state.attack != null && age >= state.attack.duration) {
            if (state.attack == Technique.SHADOW_DANCING_LEAF) ExpandedJutsuEvents.motion(player, Vec3.f_82478_);
            state.attack = null;
        }
    }

    /**
     * Blows land at ages 9, 20, 31 and 42; between them the user chases the lifted target, and the
     * technique ends after a blow that hits nothing, when the target becomes invalid, or at age
     * 48.
     */
    private static void advanceGreatWhirlwind(State s) {
        LivingEntity player = s.player;
        int first = s.attack.firstImpact(), last = first + 11 * (s.attack.blows() - 1);
        LivingEntity target = s.comboTarget;
        if (target != null) {
            // The target must stay an enemy, pass m_213877_ as false, share the level, not be
            // m_20159_, stay within 64 by m_20280_ and pass m_142582_.
            if (!enemy(player, target) || target.m_213877_() || target.m_9236_() != player.m_9236_()
                    || target.m_20159_() || player.m_20280_(target) > 64 || !player.m_142582_(target)) {
                endGreatWhirlwind(s); return;
            }
            if (s.age <= last) {
                player.f_19789_ = 0f;
                // From two ticks after the first blow, moves toward the point 1.2 back from the
                // target along forward at min(1.45, distance), so it slows when close.
                if (s.age >= first + 2) {
                    Vec3 delta = target.m_20182_().m_82546_(s.forward.m_82490_(1.2)).m_82546_(player.m_20182_());
                    ExpandedJutsuEvents.motion(player, delta.m_82541_().m_82490_(Math.min(1.45, delta.m_82553_())));
                }
            }
        }
        // Damage is 4 on blows one to three and 6 on the last; lift is 1.15 first, 0.55 in the
        // middle and 0.2 last, and strike stops after one hit for this technique.
        if (s.age >= first && s.age <= last && (s.age - first) % 11 == 0) {
            s.hit.clear();
            strike(s, s.age == last ? 6 : 4,
                    s.age == first ? 1.15 : s.age == last ? 0.2 : 0.55, false);
            if (s.hit.isEmpty()) { endGreatWhirlwind(s); return; }
            // After the opening blow, comboTarget, set by strike, gets an extra upward motion of
            // 1.15.
            if (s.age == first) ExpandedJutsuEvents.motion(s.comboTarget, new Vec3(0, 1.15, 0));
            if (s.age == last) ExpandedJutsuEvents.motion(player, Vec3.f_82478_);
        }
        if (s.age >= s.attack.duration) endGreatWhirlwind(s);
    }

    /**
     * Used on every Great Whirlwind exit so the chase motion is reset and clients drop the
     * animation.
     */
    private static void endGreatWhirlwind(State s) {
        ExpandedJutsuEvents.motion(s.player, Vec3.f_82478_);
        s.attack = null;
        TaijutsuNetwork.broadcast(s.player, -1);
    }

    /**
     * A Lotus ends at age 80 whatever its phase.
     */
    public static final int LOTUS_TIMEOUT = 80;
    /**
     * Ticks the grab holds in place before the descent starts.
     */
    public static final int LOTUS_GRAB_HOLD = 4;
    /**
     * Captured victim UUID mapped to the captor's State; tickEntity skips victims in it and
     * meleeTargets excludes them.
     */
    private static final Map<UUID, State> LOTUS_TARGETS = new HashMap<>();

    /**
     * At age 7 strikes one front target for 10 with 1.15 lift and captures it; the dancer then
     * approaches, anchors behind the victim, holds LOTUS_GRAB_HOLD ticks, and drives both down
     * until either reports m_20096_, dealing the final hit.
     */
    private static void advanceLotus(State s) {
        LivingEntity player = s.player;
        if (s.age == Technique.FRONT_LOTUS.firstImpact()) {
            strike(s, 10, 1.15, true);
            if (s.comboTarget == null) { finishLotus(s); return; }
            LivingEntity target = s.comboTarget;
            State old = STATES.get(target.m_20148_());
            // A victim mid-technique loses it; if it was itself running a Lotus, that capture is
            // released first.
            if (old != null && old.attack != null) {
                if (old.attack == Technique.FRONT_LOTUS) finishLotus(old);
                else { old.attack = null; TaijutsuNetwork.broadcast(old.player, -1); }
            }
            LOTUS_TARGETS.put(target.m_20148_(), s);
            ExpandedJutsuEvents.motion(target, new Vec3(0, 1.15, 0));
            return;
        }
        LivingEntity target = s.comboTarget;
        if (target == null) return;
        if (!enemy(player, target) || target.m_213877_() || target.m_9236_() != player.m_9236_()
                || target.m_20159_() || player.m_20280_(target) > 64
                || !player.m_142582_(target) || s.age >= LOTUS_TIMEOUT) { finishLotus(s); return; }
        target.f_19789_ = 0f;
        player.f_19789_ = 0f;
        if (s.lotusAnchor == null) {
            // Idle at ages 8 and 9, then moves toward the point 0.65 behind the victim; it anchors
            // from age 11 once within 1 of that point, with m_20096_ false for the victim and the
            // victim no more than 0.25 below the dancer, and ends if age passes 32 unanchored.
            if (s.age < Technique.FRONT_LOTUS.firstImpact() + 3) return;
            Vec3 destination = target.m_20182_().m_82546_(s.forward.m_82490_(0.65));
            Vec3 delta = destination.m_82546_(player.m_20182_());
            if (s.age > Technique.FRONT_LOTUS.firstImpact() + 3 && delta.m_82556_() < 1
                    && target.m_20186_() > player.m_20186_() - 0.25 && !target.m_20096_()) {
                s.lotusAnchor = destination;
                s.grabAge = s.age;
                TaijutsuNetwork.broadcast(player, 113);
            } else if (s.age > 32) { finishLotus(s); return; }
            else { ExpandedJutsuEvents.motion(player, delta.m_82541_().m_82490_(Math.min(1.45, delta.m_82553_()))); return; }
        }
        // atan2(-x, z) in degrees turns forward back into a yaw, and the victim is turned to the
        // same yaw.
        player.m_146922_((float) Math.toDegrees(Math.atan2(-s.forward.f_82479_, s.forward.f_82481_)));
        player.m_5618_(player.m_146908_());
        target.m_146922_(player.m_146908_());
        target.m_5618_(player.m_146908_());
        // Ends if the dancer is over 16 by m_20238_ from the anchor or either body cannot be
        // placed, dancer at the anchor and victim 0.65 ahead along forward.
        if (player.m_20238_(s.lotusAnchor) > 16 || !lotusPosition(player, s.lotusAnchor)
                || !lotusPosition(target, s.lotusAnchor.m_82549_(s.forward.m_82490_(0.65)))) { finishLotus(s); return; }
        boolean ground = false;
        // From LOTUS_GRAB_HOLD ticks after the grab, both move down 1.2 per tick through m_6478_,
        // and the anchor follows the higher of the two.
        if (s.age - s.grabAge >= LOTUS_GRAB_HOLD) {
            player.m_6478_(MoverType.SELF, new Vec3(0, -1.2, 0));
            target.m_6478_(MoverType.SELF, new Vec3(0, -1.2, 0));
            ground = player.m_20096_() || target.m_20096_();
            s.lotusAnchor = new Vec3(player.m_20185_(), Math.max(player.m_20186_(), target.m_20186_()), player.m_20189_());
        }
        Vec3 victimPosition = s.lotusAnchor.m_82549_(s.forward.m_82490_(0.65));
        if (!lotusPosition(target, victimPosition) || !lotusPosition(player, s.lotusAnchor)) { finishLotus(s); return; }
        if (ground) {
            // finishLotus runs before the damage so the victim leaves LOTUS_TARGETS first; target
            // is a local copy and stays usable after comboTarget is nulled.
            finishLotus(s);
            // Final hit of 20, scaled by EightGates for non-player users and passed through
            // JutsuMastery.strength; knockback and a 0.2 upward kick apply only if m_6469_ accepts
            // it.
            if (target.m_6469_(player instanceof Player damagedBy ? player.m_269291_().m_269075_(damagedBy)
                    : player.m_269291_().m_269333_(player),
                    JutsuMastery.strength(player, "chakra", Technique.FRONT_LOTUS.id(),
                    player instanceof Player ? 20 : 20 * EightGates.damageMultiplier(player))))
                { target.m_147240_(0.5, -s.forward.f_82479_, -s.forward.f_82481_);
                  ExpandedJutsuEvents.motion(target, target.m_20184_().m_82520_(0, 0.2, 0)); }
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 1f, 0.7f);
            ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_(), player.m_20189_(), 20, 0.6, 0.6, 0.6, 0.02);
        }
    }

    /**
     * Moves the entity only when its box, shrunk by 0.001 and shifted to position, passes
     * m_45756_; on success it also zeroes f_19789_, calls m_26573_ on a Mob's m_21573_ and resets
     * motion.
     */
    private static boolean lotusPosition(LivingEntity entity, Vec3 position) {
        if (!entity.m_9236_().m_45756_(entity,
                entity.m_20191_().m_82406_(0.001).m_82383_(position.m_82546_(entity.m_20182_()))))
            return false;
        entity.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        entity.f_19789_ = 0f;
        if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
        ExpandedJutsuEvents.motion(entity, Vec3.f_82478_);
        return true;
    }

    /**
     * remove(key, state) deletes the victim entry only while it still points to this captor, so a
     * newer capture of the same victim survives.
     */
    private static void finishLotus(State state) {
        if (state.comboTarget != null) {
            LOTUS_TARGETS.remove(state.comboTarget.m_20148_(), state);
            state.comboTarget.f_19789_ = 0f;
            ExpandedJutsuEvents.motion(state.comboTarget, Vec3.f_82478_);
        }
        state.player.f_19789_ = 0f;
        ExpandedJutsuEvents.motion(state.player, Vec3.f_82478_);
        state.comboTarget = null;
        state.lotusAnchor = null;
        state.attack = null;
        TaijutsuNetwork.broadcast(state.player, -1);
    }

    /**
     * Cancels falls for captured victims and for a dancer holding a Lotus target.
     */
    @SubscribeEvent public static void lotusFall(LivingFallEvent event) {
        State state = STATES.get(event.getEntity().m_20148_());
        if (LOTUS_TARGETS.containsKey(event.getEntity().m_20148_())
                || state != null && state.attack == Technique.FRONT_LOTUS && state.comboTarget != null)
            event.setCanceled(true);
    }

    /**
     * A blow lands when age minus firstImpact is a multiple of 11 below blows times 11; e.g.
     * LEAF_DROP hits once at age 12.
     */
    private static void advancePhysical(State state) {
        Technique technique = state.attack;
        if (state.age < technique.firstImpact() || (state.age - technique.firstImpact()) % 11 != 0
                || (state.age - technique.firstImpact()) / 11 >= technique.blows()) return;
        boolean last = (state.age - technique.firstImpact()) / 11 == technique.blows() - 1;
        // LION_COMBO deals 5 per blow with 0.15 lift and -0.7 on the fourth; LEAF_STRONG_WHIRLWIND
        // deals 26, LEAF_DROP (lift -0.9) and ERUPTING_PROPULSION_FIST 24, others 10;
        // THOUSAND_YEARS_DEATH lifts 0.6 and other single blows 0.2, their only blow being the
        // last.
        float damage = switch (technique) { case LION_COMBO -> 5f; case LEAF_GREAT_WHIRLWIND -> 18f;
                case LEAF_STRONG_WHIRLWIND -> 26f; case LEAF_DROP, ERUPTING_PROPULSION_FIST -> 24f; default -> 10f; };
        double lift = switch (technique) { case LION_COMBO, FRONT_LOTUS -> last ? -0.7 : 0.15;
                case LEAF_GREAT_WHIRLWIND, THOUSAND_YEARS_DEATH -> 0.6;
                case LEAF_DROP -> -0.9; default -> last ? 0.2 : 0; };
        state.hit.clear();
        strike(state, damage, lift, technique != Technique.LEAF_GREAT_WHIRLWIND);
        // A combo whose blow found no target ends at once with animation -1.
        if (technique.combo() && state.comboTarget == null) { state.attack = null; TaijutsuNetwork.broadcast(state.player, -1); }
    }

    /**
     * Recognises only the Technique ids.
     */
    public static boolean handles(String id) { return java.util.Arrays.stream(Technique.values()).anyMatch(t -> t.id().equals(id)); }

    /**
     * Damages enemies from meleeTargets nearest first, skipping those already in hit; each
     * accepted hit records the target, may lock it as combo target, knocks it back on finishing
     * blows and adds lift.
     */
    private static void strike(State state, float damage, double lift, boolean frontOnly) {
        LivingEntity player = state.player;
        if (state.attack != Technique.DYNAMIC_ENTRY) state.forward = Vec3.m_82498_(0, player.m_146908_());
        // Non-player users scale damage by EightGates before JutsuMastery.strength.
        if (!(player instanceof Player)) damage *= EightGates.damageMultiplier(player);
        // The swing sound plays only at ages 5, 7 and 16.
        if (state.age == 5 || state.age == 7 || state.age == 16)
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8f, 1.1f);
        double reach = state.attack == Technique.DYNAMIC_ENTRY ? 1.8 : 2.5;
        for (LivingEntity target : meleeTargets(state, reach, frontOnly)) {
            Vec3 delta = target.m_20182_().m_82546_(player.m_20182_());
            if (state.hit.contains(target.m_20148_())) continue;
            if (!target.m_6469_(player instanceof Player p ? player.m_269291_().m_269075_(p) : player.m_269291_().m_269333_(player),
                    JutsuMastery.strength(player, "chakra", state.attack.id(), damage))) continue;
            state.hit.add(target.m_20148_());
            // LEAF_WHIRLWIND pushes each target straight away from the user on the horizontal
            // plane; others push along forward.
            Vec3 push = state.attack == Technique.LEAF_WHIRLWIND ? delta.m_82542_(1, 0, 1).m_82541_() : state.forward;
            if (state.attack.combo()) state.comboTarget = target;
            // Finishing means any single-blow technique, or a combo at firstImpact + 11 * (blows -
            // 1), e.g. age 40 for LION_COMBO; ERUPTING_PROPULSION_FIST knocks back 2.7 instead of
            // 0.5.
            boolean finishing = !state.attack.combo() || state.age >= state.attack.firstImpact() + 11 * (state.attack.blows()-1);
            if (finishing) target.m_147240_(state.attack == Technique.ERUPTING_PROPULSION_FIST ? 2.7 : 0.5, -push.f_82479_, -push.f_82481_);
            target.m_20256_(target.m_20184_().m_82520_(0, lift, 0));
            target.f_19864_ = true;
            // Player targets are sent the new motion directly.
            if (target instanceof ServerPlayer p) p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
            player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 1f, 0.9f);
            if (state.attack == Technique.ERUPTING_PROPULSION_FIST)
                ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123796_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 12, 0.2, 0.2, 0.2, 0.05);
            // Front-only strikes and Great Whirlwind blows end after one accepted hit.
            if (frontOnly || state.attack == Technique.LEAF_GREAT_WHIRLWIND) break;
        }
    }

    /**
     * Candidates are the locked combo target alone, in a mutable list so removeIf works, or
     * enemies in the user's box grown by reach sideways and 0.6 vertically, minus captured Lotus
     * victims.
     */
    private static List<LivingEntity> meleeTargets(State state, double reach, boolean frontOnly) {
        LivingEntity player = state.player;
        List<LivingEntity> targets = state.comboTarget == null ? player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(reach, 0.6, reach),
                e -> enemy(player, e) && !LOTUS_TARGETS.containsKey(e.m_20148_())) : new ArrayList<>(List.of(state.comboTarget));
        targets.removeIf(e -> {
            Vec3 d = e.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
            AABB box = e.m_20191_();
            // Clamps the user's position, with y from m_20188_, into the target box to find its
            // nearest point; the squared gap to m_146892_ must not exceed reach squared.
            Vec3 nearest = new Vec3(Math.max(box.f_82288_, Math.min(player.m_20185_(), box.f_82291_)),
                    Math.max(box.f_82289_, Math.min(player.m_20188_(), box.f_82292_)),
                    Math.max(box.f_82290_, Math.min(player.m_20189_(), box.f_82293_)));
            return nearest.m_82557_(player.m_146892_()) > reach * reach
                    || !player.m_142582_(e) || !player.m_20191_().m_82377_(reach, .6, reach).m_82381_(box)
                    || (frontOnly && d.m_165925_() > .01 && d.m_82541_().m_82526_(state.forward) < .35)
                    || (state.attack == Technique.THOUSAND_YEARS_DEATH
                    && d.m_82541_().m_82526_(Vec3.m_82498_(0, e.m_146908_())) < .5);
        });
        // Ties in m_20280_ break on m_19879_, so the order is stable.
        targets.sort(Comparator.<LivingEntity>comparingDouble(e -> e.m_20280_(player)).thenComparingInt(Entity::m_19879_));
        return targets;
    }
    private static boolean enemy(LivingEntity player, LivingEntity target) {
        // Requires WaterReleaseJutsus.enemy plus these checks both ways; player targets must fail
        // m_7500_, and a player attacker also needs m_7099_ and a server whose m_129799_ is true.
        return WaterReleaseJutsus.enemy(player, target) && target != player && target.m_6084_() && !target.m_5833_() && !player.m_7307_(target) && !target.m_7307_(player) && (!(target instanceof Player p) || !p.m_7500_() && (!(player instanceof Player attacker) || attacker.m_7099_(p) && player.m_20194_() != null && player.m_20194_().m_129799_()));
    }

    static void clear(LivingEntity player) {
        // a lotus capture belongs to the dancer, so releasing the victim releases both
        State captor = LOTUS_TARGETS.get(player.m_20148_());
        if (captor != null) finishLotus(captor);
        // Removing the State makes the next tick start fresh; a running Lotus is released, while
        // the two motion-driven techniques get their motion reset before the -1 broadcast.
        State state = STATES.remove(player.m_20148_());
        if (state != null && state.attack == Technique.FRONT_LOTUS) finishLotus(state);
        else if (state != null && state.attack != null) {
            if (state.attack == Technique.SHADOW_DANCING_LEAF || state.attack == Technique.LEAF_GREAT_WHIRLWIND) ExpandedJutsuEvents.motion(state.player, Vec3.f_82478_);
            TaijutsuNetwork.broadcast(state.player, -1);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        // Releases every active Lotus before both maps are emptied.
        for (State state : STATES.values())
            if (state.attack == Technique.FRONT_LOTUS) finishLotus(state);
        STATES.clear();
        LOTUS_TARGETS.clear();
    }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking an entity mid-technique gets its animation and elapsed
        // ticks, or 113 and ticks since the grab once a Lotus has anchored.
        if (event.getEntity() instanceof ServerPlayer tracker && event.getTarget() instanceof LivingEntity target) {
            State state = STATES.get(target.m_20148_());
            if (state != null && state.attack != null)
                TaijutsuNetwork.send(tracker, target, state.lotusAnchor != null ? 113 : state.attack.animation,
                        state.lotusAnchor != null ? state.age - state.grabAge : state.age);
        }
    }
}
