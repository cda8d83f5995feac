/*
 * Runs per-tick, server-side jutsu state for players and other living casters: Sixty-Four Palms,
 * Tailed Beast Bomb charging and flight, ice mirrors, sand coffin, Kamui Snipe, Kagutsuchi flame
 * spikes and chakra absorption. Each server tick, tickEntity looks up or creates a State keyed by
 * the caster's UUID and runs each technique's press check and tick step in a fixed order. Chakra
 * is paid from and restored to the caster's normal chakra bar, but only while the named power is
 * held. A separate seal map, filled when Palms finishes on a player, reverts any chakra gain on
 * that player until the seal expires. Logout, dimension change, death and server stop discard the
 * spawned display entities and drop the state.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Shared chakra-driven Byakugan and Rinnegan jutsu executor. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class AdvancedJutsuEvents {
    /**
     * Persistent-data flag put on every display entity spawned by visual, so
     * removeSavedJutsuVisuals can refuse to load those entities again from a saved chunk.
     */
    private static final String TEMPORARY = "galdetra:temporary_jutsu_visual";
    private static final String ETERNAL = "eternal_mangekyo_sharingan";

    /**
     * Order matters: when several jinchuriki powers have Tailed Beast Bomb enabled, tickEntity's
     * findFirst picks the earliest one in this array.
     */
    private static final String[] TAILED_BEAST_POWERS = {
        "one_tails_jinchuriki", "two_tails_jinchuriki", "three_tails_jinchuriki",
        "four_tails_jinchuriki", "five_tails_jinchuriki", "six_tails_jinchuriki",
        "seven_tails_jinchuriki", "eight_tails_jinchuriki", "nine_tails_jinchuriki",
        "ten_tails_jinchuriki"
    };

    /**
     * Per-caster mutable state, created lazily in tickEntity and dropped once the caster dies,
     * changes level, is replaced by a new entity object or loses every relevant power.
     */
    private static final class State {
        final LivingEntity owner;
        final ServerLevel level;
        /**
         * Last seen enabled value per ability or toggle id; edge compares against it to turn a
         * held toggle into a single rising-edge press.
         */
        final Map<String, Boolean> pressed = new HashMap<>();
        /**
         * Display entities for the current ice-mirror ring, owned by this state and discarded
         * through clear or tickMirrors.
         */
        final List<Entity> mirrors = new ArrayList<>();
        final List<Entity> sand = new ArrayList<>();
        /**
         * Bombs already released and still in flight; tickEntity advances each one per tick and
         * removes it once tickBomb reports it finished.
         */
        final List<Bomb> bombs = new ArrayList<>();
        LivingEntity palmTarget, sandTarget;
        Vec3 sandAnchor, mirrorCenter;
        /**
         * palms counts remaining strikes down from 64, bombCharge counts held ticks up to 60,
         * kamuiFocus counts aiming ticks up to 40, and spikes counts flame-spike ticks down from
         * 100.
         */
        int palms, bombCharge, kamuiFocus, spikes;
        /**
         * Game-time tick at which the mirror ring and the sand hold expire.
         */
        long mirrorEnd, sandEnd;
        String absorptionSource;
        /**
         * Identity-based set, so attack tokens are compared by reference and not by equals;
         * absorbImpact clears it whenever the game tick changes.
         */
        final Set<Object> impactTokens = Collections.newSetFromMap(new IdentityHashMap<>());
        Object karmaImpactToken;
        /**
         * Both impact ticks start at -1 so the first real game tick never matches and always
         * resets the per-tick bookkeeping.
         */
        long nextChakraAbsorption, impactTick = -1L, karmaImpactTick = -1L;
        LivingEntity kamuiTarget;
        /**
         * Hits captured in the current tick for one Karma reflection; the same list is shared with
         * the reflection callback, so hits added later in that tick are replayed too.
         */
        List<FullCounter.Impact> karmaImpacts;
        String bombPower;
        /**
         * The two latches block a new charge or aim until the ability toggle has been released
         * once; absorbing is recomputed every tick by tickAbsorption.
         */
        boolean bombLatched, kamuiLatched, absorbing;

        State(LivingEntity player) {
            owner = player;
            // The cast assumes the caster is on the server; a client-side entity would fail here.
            level = (ServerLevel) player.m_9236_();
        }

        /**
         * Tears down visible effects only; counters and targets are left as they are because the
         * state is removed from STATES right after this call.
         */
        void clear() {
            if (palms > 0 || palmTarget != null) {
                // An active or targeted Palms cast sends -1 to watchers so clients stop playing
                // the Palms animation.
                TaijutsuNetwork.broadcast(owner, -1);
            }
            discard(mirrors);
            discard(sand);
            // Each in-flight bomb owns its own visual entities, so they are discarded before the
            // bomb list itself is emptied.
            bombs.forEach(bomb -> discard(bomb.visuals));
            bombs.clear();
        }
    }

    /**
     * An in-flight Tailed Beast Bomb; position advances by velocity each tick and age caps the
     * flight at 80 ticks.
     */
    private static final class Bomb {
        Vec3 position;
        final Vec3 velocity;
        /**
         * Charge ticks captured at release (1 to 60); it scales the drawn size, the blast radius
         * and the damage.
         */
        final int charge;
        final List<Entity> visuals = new ArrayList<>();
        int age;
        Bomb(Vec3 position, Vec3 velocity, int charge) {
            this.position = position;
            this.velocity = velocity;
            this.charge = charge;
        }
    }

    /** Snapshot of a sealed player's chakra bars; any gain is undone until the seal expires. */
    private static final class ChakraSeal {
        final Player player;
        /**
         * Snapshot of each sealed chakra bar's value, taken at the start of each server tick and
         * enforced as a ceiling at its end.
         */
        final Map<EnergyBar, Integer> values = new HashMap<>();
        /**
         * Absolute game tick at which the seal lapses, measured in the sealed player's own level.
         */
        final long until;

        ChakraSeal(Player player, long until) {
            this.player = player;
            this.until = until;
        }
    }

    /** Marks attack tokens whose chakra cannot be absorbed. */
    interface SolidChakra {
    }

    /**
     * Keyed by UUID rather than by entity, so a respawned or re-created entity with the same UUID
     * is caught by tickEntity's owner identity check.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Active chakra seals by player UUID; while a player is present here, restore and the
     * absorption drain will not add chakra to that player.
     */
    private static final Map<UUID, ChakraSeal> SEALS = new HashMap<>();

    private AdvancedJutsuEvents() {
    }

    /**
     * Runs once per player tick, in the END phase only and only for server players, so each cast
     * advances a single step per tick.
     */
    @SubscribeEvent
    public static void tickAdvancedJutsu(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        tickEntity(player);
    }

    /** Shared server executor used by players and boss-style abilities. */
    static void tickEntity(LivingEntity player) {
        // Everything the caster does this tick runs inside a FullCounter source scope that is
        // closed on exit, including the early returns below.
        try (FullCounter.Scope fullCounterSource = FullCounter.source(player)) {
        State existing = STATES.get(player.m_20148_());
        // A state left over from a previous entity object, another level or a dead owner is torn
        // down before any use, so stale targets and visuals never carry over.
        if (existing != null && (existing.owner != player || existing.level != player.m_9236_() || !player.m_6084_())) {
            existing.clear();
            STATES.remove(player.m_20148_());
        }
        // Dead or spectating casters lose both their state and any chakra seal placed on them.
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }
        // Avoids allocating state for entities that never had a relevant power; an existing state
        // is still checked below so it can be torn down once powers are lost.
        if (!STATES.containsKey(player.m_20148_()) && !hasRelevantPower(player)) return;
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State(player));

        // Losing every relevant power mid-cast discards the mirrors, sand and bombs at once
        // instead of letting them run out.
        if (!hasRelevantPower(player)) {
            state.clear();
            STATES.remove(player.m_20148_());
            return;
        }

        // Palms starts only on the tick the ability flips to enabled, then tickPalms keeps running
        // it even if the toggle is switched off.
        if (pressed(state, "byakugan", "sixty_four_palms")) startPalms(state);
        tickPalms(state);
        // If the power the bomb was charging from is lost, charge and latch reset so no
        // half-charged bomb can later be released from a missing power.
        if (state.bombPower != null && !hasPower(player, state.bombPower)) {
            state.bombPower = null;
            state.bombCharge = 0;
            state.bombLatched = false;
        }
        // The bomb's power is re-chosen only while idle, so a charge in progress always stays tied
        // to the power it started from.
        if (state.bombCharge == 0 && !state.bombLatched) {
            state.bombPower = Arrays.stream(TAILED_BEAST_POWERS)
                .filter(power -> enabled(player, power, "tailed_beast_bomb"))
                .findFirst()
                .orElse(null);
        }
        tickBombCharge(state, state.bombPower != null && enabled(player, state.bombPower, "tailed_beast_bomb"));
        // Finished bombs release their visuals here because removeIf drops the only reference to
        // them.
        state.bombs.removeIf(bomb -> {
            boolean finished = tickBomb(state, bomb);
            if (finished) discard(bomb.visuals);
            return finished;
        });

        // Absorption runs after the mirror step and before sand, so state.absorbing is already
        // current for this tick when sand and the later steps run, while bombs ticked above see
        // last tick's value.
        if (pressed(state, "chakra", "ice_mirrors")) mirrors(state);
        tickMirrors(state); tickAbsorption(state);
        if (pressed(state, "chakra", "sand_coffin")) sand(state);
        tickSand(state);

        // Kamui takes the raw held state, not an edge, because aiming needs the key kept down for
        // 40 ticks.
        tickKamui(state, enabled(player, "obito_mangekyo_sharingan", "kamui_snipe"));
        // Either Sasuke's Mangekyo or the Eternal Mangekyo can raise the spikes; one shared edge
        // key means switching between them does not count as a new press.
        boolean spikes = enabled(player, "sasuke_mangekyo_sharingan", "kagutsuchi_flame_spikes")
            || enabled(player, ETERNAL, "kagutsuchi_flame_spikes");
        // Chakra is charged to the Eternal Mangekyo whenever that power is held, even if the
        // toggle that was pressed belongs to Sasuke's Mangekyo.
        if (edge(state, "kagutsuchi_flame_spikes", spikes) && payAndCool(state, hasPower(player, ETERNAL) ? ETERNAL
                : "sasuke_mangekyo_sharingan", "kagutsuchi_flame_spikes", 100, 240)) {
            state.spikes = 100;
        }
        tickSpikes(state);
        }
    }

    /** Synchronize an existing Palms cast to players who begin watching before it ends. */
    @SubscribeEvent
    public static void trackPalms(PlayerEvent.StartTracking event) {
        // A late watcher gets the Palms animation code with a start offset so their client joins
        // mid-animation instead of replaying from the beginning.
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        State state = STATES.get(event.getTarget().m_20148_());
        if (state != null && state.palms > 0) {
            // Offset is strikes already landed divided by two: with 40 strikes left, (64 - 40) / 2
            // = 12.
            TaijutsuNetwork.send(observer, state.owner, 115,
                (64 - state.palms) / 2);
        }
    }

    private static void startPalms(State state) {
        // The target is found before paying, so a cast with nothing in reach still costs chakra
        // and starts its cooldown, and tickPalms then drains the strikes.
        LivingEntity target = target(state.owner, 5.0D);
        if (!payAndCool(state, "byakugan", "sixty_four_palms", 100, 240)) return;
        state.palmTarget = target;
        state.palms = 64;
        TaijutsuNetwork.broadcast(state.owner, 115);
    }

    /**
     * Lands two strikes per tick on the locked target until all 64 are used, re-acquiring within 5
     * blocks when the lock breaks and sealing a player target's chakra after the last strike.
     */
    private static void tickPalms(State state) {
        LivingEntity target = state.palmTarget;
        // Losing the Byakugan ends the cast at once and tells watching clients to stop the
        // animation.
        if (state.palms <= 0 || !hasPower(state.owner, "byakugan")) {
            if (state.palms > 0 || state.palmTarget != null) TaijutsuNetwork.broadcast(state.owner, -1);
            state.palmTarget = null; state.palms = 0; return;
        }
        // The lock is kept up to 6 blocks, a little more than the 5-block pick range, so small
        // shoves do not drop the target between ticks.
        if (!valid(state, target, 6.0D)) {
            target = target(state.owner, 5.0D);
            state.palmTarget = target;
        }
        if (target == null) {
            particles(state, ParticleTypes.f_123797_, JutsuAim.point(state.owner, 2.0D), 2, 0.12D);
            // With no target the strikes run out two per tick, so a miss fades within 32 ticks
            // just like a full cast.
            state.palms = Math.max(0, state.palms - 2);
            if (state.palms == 0) TaijutsuNetwork.broadcast(state.owner, -1);
            return;
        }

        // Up to two strikes per tick, so 64 strikes take 32 ticks; the alive check stops extra
        // strikes on a target killed by the first one.
        for (int i = 0; i < 2 && target.m_6084_(); i++) {
            // Clearing the hurt-invulnerability timer lets each strike deal damage even though
            // strikes land on consecutive ticks.
            target.f_19802_ = 0;
            damage(state, target, JutsuMastery.strength(state.owner, "byakugan", "sixty_four_palms", 0.5F));
            ByakuganEvents.palmStrikeVisual(state.owner, target,
                64 - state.palms);
            particles(state, ParticleTypes.f_123797_, target.m_20191_().m_82399_(), 1, 0.12D);
            state.palms--;
        }
        // The target is frozen in place each tick and its motion is marked for resend so clients
        // do not let it slide.
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8, 4));
        // With the count starting at 64 and dropping by two, the sound plays every four ticks: at
        // 56, 48 and so on down to 0.
        if (state.palms % 8 == 0) sound(state, target.m_20182_(), SoundEvents.f_12314_, 1.5F);
        if (state.palms == 0) {
            // Only players are sealed; the seal lasts 160 ticks from the final strike.
            if (target instanceof Player player) {
                SEALS.put(player.m_20148_(), new ChakraSeal(player, state.level.m_46467_() + 160L));
            }
        }
    }

    /** Whether the Nine-Tails power can currently be used. */
    private static boolean kuramaActive(Player player) {
        return BeastRasenganAccess.canUsePower(player, "nine_tails_jinchuriki");
    }

    /**
     * Charges while held, one tick per call, paying a small cost each tick plus a large start cost
     * on the first tick, and releases the bomb on key release, on running out of chakra or
     * automatically at 60 ticks.
     */
    private static void tickBombCharge(State state, boolean held) {
        if (state.bombPower == null) {
            state.bombCharge = 0;
            state.bombLatched = false;
            return;
        }
        // Player casters must be in the form whose bomb power matches the power chosen for
        // charging; otherwise no charge builds and the latch waits for a release.
        if (state.owner instanceof Player markedForm
                && !state.bombPower.equals(BeastRasenganAccess.bombPower(markedForm))) {
            // The hint is sent once per press: the latch set just below keeps it from repeating
            // while the key stays held.
            if (held && !state.bombLatched) tell(state, "Enter this beast's Chakra Mode, Bijuu Demon Form or Skeletal Demonic Form first.");
            state.bombCharge = 0;
            state.bombLatched = held;
            return;
        }
        // Releasing after charging fires whatever charge has built up, even one tick's worth.
        if (!held) {
            if (state.bombCharge > 0) releaseBomb(state);
            state.bombLatched = false;
            return;
        }
        if (state.bombLatched) return;
        boolean starting = state.bombCharge == 0;
        // The cooldown is checked only on the first tick; a charge already in progress continues
        // regardless.
        if (starting && !ready(state, "tailed_beast_bomb")) {
            state.bombLatched = true;
            return;
        }
        boolean playerCast = state.owner instanceof Player;
        // Base per-tick cost is 75 for players and 3 for other casters, and the first tick adds
        // 2500 or 100, each adjusted by mastery; for a player that is 2575 before mastery on the
        // first tick.
        int cost = JutsuMastery.cost(state.owner, state.bombPower, "tailed_beast_bomb", playerCast ? 75 : 3);
        if (starting) {
            cost += JutsuMastery.cost(state.owner, state.bombPower, "tailed_beast_bomb", playerCast ? 2500 : 100);
        }
        // Server players pay through the shared Yachihoko spend path; other casters pay from the
        // bomb power's chakra bar.
        boolean paid = state.owner instanceof ServerPlayer caster
            ? YachihokoJutsus.spend(caster, cost) : pay(state, state.bombPower, cost);
        if (!paid) {
            if (starting) tell(state, "Tailed Beast Bomb requires " + cost + " chakra to begin charging.");
            else releaseBomb(state);
            state.bombLatched = true;
            return;
        }
        state.bombCharge++;
        Vec3 orb = state.owner.m_146892_().m_82549_(state.owner.m_20154_().m_82490_(2.0D));
        // The held orb sits two blocks ahead of the eyes and grows with charge: 0.25 + 30/75 =
        // 0.65 at 30 ticks and 1.05 at the full 60.
        JutsuVisuals.steady(state.owner, JutsuVisuals.Shape.TAILED_BEAST_BOMB, orb, orb, 0x21102C,
            0.25D + state.bombCharge / 75.0D, state.owner.m_19879_());
        if (state.bombCharge % 10 == 0) {
            // Progress is out of 60 ticks, reported every 10: charge 30 shows 30 * 100 / 60 = 50%.
            tell(state, "Tailed Beast Bomb: " + (state.bombCharge * 100 / 60) + "%");
        }
        if (state.bombCharge == 60) {
            releaseBomb(state);
            state.bombLatched = true;
        }
    }

    /**
     * Launches the charged bomb from eye height along the look direction at 1.8 blocks per tick
     * and starts a 200-tick cooldown.
     */
    private static void releaseBomb(State state) {
        if (state.bombCharge <= 0) return;
        Bomb bomb = new Bomb(state.owner.m_146892_(), state.owner.m_20154_().m_82490_(1.8D), state.bombCharge);
        // The launch point is moved by AbilityCollision, sized to the bomb's body radius, before
        // the first visual is sent.
        bomb.position = AbilityCollision.launchCenter(state.level, state.owner, bomb.position, bomb.velocity,
            JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.TAILED_BEAST_BOMB, bombSize(bomb)));
        JutsuVisuals.projectile(state.owner, JutsuVisuals.Shape.TAILED_BEAST_BOMB, bomb.position,
            bomb.position, 0x21102C, bombSize(bomb), state.owner.m_19879_());
        state.bombs.add(bomb);
        // Written directly rather than through payAndCool because the chakra was already paid tick
        // by tick while charging.
        state.owner.getPersistentData().m_128356_("galdetra:jutsu_cooldown_" + "tailed_beast_bomb",
            state.level.m_46467_() + 200L);
        state.bombCharge = 0;
        sound(state, state.owner.m_20182_(), SoundEvents.f_12558_, 0.6F);
    }

    /**
     * Drawn size grows linearly with charge: 0.9 at zero, 1.4 at 30 ticks, 1.9 at the full 60.
     */
    private static float bombSize(Bomb bomb) {
        return 0.9F + bomb.charge / 60.0F;
    }

    /**
     * Advances one bomb by one velocity step and returns true when it should be removed: expired,
     * in an unloaded chunk, stopped by a Rashomon barrier, swallowed by an absorbing defender, or
     * exploded on a block or enemy.
     */
    private static boolean tickBomb(State state, Bomb bomb) {
        bomb.age++;
        // Flight is capped at 80 ticks, about 144 blocks at 1.8 blocks per tick.
        if (bomb.age > 80 || !state.level.m_46805_(BlockPos.m_274446_(bomb.position))) return true;
        Vec3 previous = bomb.position;
        Vec3 end = bomb.position.m_82549_(bomb.velocity);
        if (RashomonBarrier.hit(state.level, bomb.position, end, bombSize(bomb) * 0.5) != null) {
            particles(state, ParticleTypes.f_123812_, bomb.position, 2, 0.3D);
            sound(state, bomb.position, SoundEvents.f_11913_, 0.6F);
            return true;
        }
        double bodyRadius = JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.TAILED_BEAST_BOMB, bombSize(bomb));
        // The sweep is shortened at the first block hit so the enemy search below only looks along
        // the part of the path the bomb really travels.
        HitResult block = AbilityCollision.sweepBlock(state.level, state.owner, bomb.position, end, bodyRadius);
        end = block.m_82450_();
        final Vec3 stop = end;
        // Among enemies whose boxes cross the swept capsule, the one whose contact point lies
        // closest to the start of this step is hit first.
        LivingEntity target = state.level.m_6443_(LivingEntity.class,
                new AABB(bomb.position, end).m_82400_(bodyRadius),
                entity -> enemy(state.owner, entity)
                    && AbilityCollision.intersectsCapsule(entity.m_20191_(), bomb.position, stop, bodyRadius)).stream()
            .min(Comparator.comparingDouble(entity -> AbilityCollision.sphereContact(entity.m_20191_(),
                bomb.position, stop, bodyRadius).orElse(entity.m_20182_()).m_82557_(bomb.position)))
            .orElse(null);
        EntityHitResult entity = target == null ? null : new EntityHitResult(target,
            AbilityCollision.sphereContact(target.m_20191_(), bomb.position, stop, bodyRadius).orElse(end));
        // The bomb is moved to the entity contact point, or to the block stop, or to the full step
        // if nothing was hit.
        bomb.position = entity != null ? entity.m_82450_() : end;
        JutsuVisuals.projectile(state.owner, JutsuVisuals.Shape.TAILED_BEAST_BOMB, previous,
            bomb.position, 0x21102C, bombSize(bomb), state.owner.m_19879_());
        // An absorbing enemy player within 3 blocks of the bomb swallows it whole and gains 40
        // chakra; the owner check rejects a state left from an earlier entity object.
        for (ServerPlayer defender : state.level.m_6907_()) {
            State defense = STATES.get(defender.m_20148_());
            if (enemy(state.owner, defender) && defender.m_20238_(bomb.position) < 9.0D
                    && defense != null && defense.owner == defender && defense.absorbing && absorptionEnabled(defender)) {
                restore(defender, absorptionPower(defender), 40);
                return true;
            }
        }
        // Nothing hit this step, so the bomb keeps flying.
        if (entity == null && block.m_6662_() == HitResult.Type.MISS) return false;
        // Blast radius grows from 3 blocks to 8 at full charge (3 + 60/12).
        double radius = 3.0D + bomb.charge / 12.0D;
        for (LivingEntity victim : enemies(state, bomb.position, radius)) {
            // Victims behind blocks are skipped, so walls shield against the blast.
            if (!clearLine(state, bomb.position, victim.m_146892_())) continue;
            // Damage scales from 12 + 0.6 × charge and falls off with distance from the victim's
            // box over 1.5 × radius: at charge 60, radius 8 and distance 4 that is 48 × (1 − 4/12)
            // = 32.
            damage(state, victim, (float) ((12.0D + bomb.charge * 0.6D)
                * (1.0D - Math.sqrt(victim.m_20191_().m_272282_(bomb.position)) / (radius * 1.5D))));
            // Knockback is horizontal from the blast center at 1.5 blocks per tick, with a fixed
            // upward push of 0.5.
            Vec3 push = victim.m_20182_().m_82546_(bomb.position).m_82541_().m_82490_(1.5D);
            victim.m_5997_(push.f_82479_, 0.5D, push.f_82481_);
            victim.f_19864_ = true;
        }
        particles(state, ParticleTypes.f_123812_, bomb.position, 2, 0.3D);
        sound(state, bomb.position, SoundEvents.f_11913_, 0.6F);
        return true;
    }


    /** Kirin strikes directly under clear sky without leaving a persistent fire hazard. */
    private static void kirin(State state) {
        LivingEntity target = target(state.owner, 48.0D);
        Vec3 center = target != null ? target.m_20182_()
            : JutsuAim.point(state.owner, 48.0D);
        if (!state.level.m_45527_(BlockPos.m_274446_(center).m_7494_())) {
            tell(state, "Kirin needs open sky above the aimed position.");
            return;
        }
        if (!payAndCool(state, "chakra", "kirin", 200, 400)) return;

        LightningBolt bolt = EntityType.f_20465_.m_20615_(state.level);
        if (bolt != null) {
            bolt.m_20219_(center);
            bolt.m_20874_(true); // Keeps the lightning effect without starting fires.
            state.level.m_7967_(bolt);
        }
        for (LivingEntity victim : enemies(state, center, 5.0D)) {
            if (!clearLine(state, center.m_82520_(0.0D, 1.0D, 0.0D), victim.m_146892_())) continue;
            if (damage(state, victim, JutsuMastery.strength(state.owner, "chakra", "kirin",
                    state.level.m_46470_() ? 40.0F : 24.0F))) {
                victim.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 100, 0));
            }
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3));
        }
        sound(state, center, SoundEvents.f_12090_, 1.0F);
        SharinganJutsuCopying.performed(state.owner, "chakra", "kirin");
    }

    /** First press raises a ring of ice mirrors; later presses jump to the mirror faced and fire needles. */
    private static void mirrors(State state) {
        // With mirrors up, a later press is a jump: it needs the caster within 12 blocks of the
        // ring center, then picks the mirror most directly in the caster's view.
        if (!state.mirrors.isEmpty()) {
            if (state.owner.m_20238_(state.mirrorCenter) > 144.0D) return;
            Entity best = null;
            // Start below -1, the lowest possible dot product, so any mirror that passes the
            // distance filter can win.
            double score = -2.0D;
            for (Entity mirror : state.mirrors) {
                Vec3 toward = mirror.m_20182_().m_82520_(0.0D, 1.0D, 0.0D).m_82546_(state.owner.m_146892_());
                // Mirrors closer than 2 blocks from the eyes are skipped, so the caster never
                // picks the one they are standing at.
                if (toward.m_82556_() < 4.0D) continue;
                double dot = toward.m_82541_().m_82526_(state.owner.m_20154_());
                if (dot > score) { score = dot; best = mirror; }
            }
            if (best == null) return;
            // The landing spot is one block from the chosen mirror, moved horizontally toward the
            // ring center.
            Vec3 landing = best.m_20182_().m_82549_(state.mirrorCenter.m_82546_(best.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_());
            if (!safeLanding(state, landing) || !clearLine(state, state.owner.m_146892_(), landing.m_82520_(0.0D, 1.0D, 0.0D))) {
                tell(state, "That mirror is obstructed."); return;
            }
            // The 20-chakra jump cost is taken only after the landing has passed its obstruction
            // checks.
            if (!pay(state, "chakra", 20)) return;
            // Needles aim at the enemy within 6 blocks of the center that is nearest the landing
            // spot, or at the ring center at eye height when there is none.
            Vec3 aimPoint = enemies(state, state.mirrorCenter, 6.0D).stream()
                .min(Comparator.comparingDouble(entity -> entity.m_20238_(landing)))
                .map(Entity::m_146892_)
                .orElse(state.mirrorCenter.m_82520_(0.0D, state.owner.m_20192_(), 0.0D));
            Vec3 direction = aimPoint
                .m_82546_(landing.m_82520_(0.0D, state.owner.m_20192_(), 0.0D))
                .m_82541_();
            // Yaw and pitch are computed from the aim direction so the caster visibly faces the
            // target after landing.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.asin(direction.f_82480_));
            state.owner.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
            state.owner.m_146922_(yaw);
            state.owner.m_146926_(pitch);
            // Fall distance is reset so the jump never causes fall damage.
            state.owner.f_19789_ = 0.0F;
            // Three needles, the middle one straight and the outer two rotated by about 0.08
            // radians around the vertical axis, each fired at speed 2.4 with no spread.
            for (int i = -1; i <= 1; i++) {
                IceShardEntity shard = GaldeTra.ICE_SHARD.get().m_20615_(state.level);
                if (shard == null) continue;
                shard.m_5602_(state.owner);
                shard.m_146884_(state.owner.m_146892_());
                // Tagged so needle handling elsewhere can tell mirror needles from ordinary ice
                // shards.
                shard.getPersistentData().m_128379_("galdetra:mirror_needle", true);
                Vec3 aim = direction.m_82524_(i * 0.08F);
                shard.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 2.4F, 0.0F);
                state.level.m_7967_(shard);
            }
            sound(state, landing, SoundEvents.f_11983_, 1.5F);
            return;
        }
        // First press builds a ring that lasts 200 ticks; cost and cooldown are paid before
        // placement, so a spot with no room still spends them.
        if (!payAndCool(state, "chakra", "ice_mirrors", 150, 400)) return;
        state.mirrorCenter = state.owner.m_20182_();
        state.mirrorEnd = state.level.m_46467_() + 200L;
        // Eight candidate mirrors, 45 degrees apart on a 5-block circle around the caster; each is
        // placed only where it would also be a safe landing.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            Vec3 pos = state.mirrorCenter.m_82520_(Math.cos(angle) * 5.0D, 0.0D, Math.sin(angle) * 5.0D);
            if (safeLanding(state, pos)) {
                visual(state, state.mirrors, Blocks.f_50354_.m_49966_(), pos, 1.5F, 2.5F, 0.3F);
            }
        }
        // Copying is reported only when at least one mirror was placed, which is why payAndCool
        // leaves ice_mirrors out.
        if (state.mirrors.isEmpty()) tell(state, "No room for mirrors here.");
        else SharinganJutsuCopying.performed(state.owner, "chakra", "ice_mirrors");
    }

    private static void tickMirrors(State state) {
        if (state.mirrors.isEmpty()) return;
        // The ring vanishes when its 200 ticks end, when the caster goes beyond 16 blocks from the
        // center or when the chakra power is lost.
        if (!hasPower(state.owner, "chakra") || state.level.m_46467_() >= state.mirrorEnd
                || state.owner.m_20238_(state.mirrorCenter) > 256.0D) {
            discard(state.mirrors);
            return;
        }
        // Particles every four ticks keep the mirrors visible without flooding the level.
        if (state.owner.f_19797_ % 4 == 0) {
            for (Entity mirror : state.mirrors) {
                particles(state, ParticleTypes.f_175821_, mirror.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 3, 0.5D);
            }
        }
    }

    /** Chidori Stream drains chakra every tick while enabled and shocks nearby visible enemies every ten ticks. */
    private static void tickStream(State state) {
        if (!enabled(state.owner, "chakra", "chidori_stream") || !pay(state, "chakra", 3)) return;
        if (state.owner.f_19797_ % 10 != 0) return;
        for (LivingEntity victim : enemies(state, state.owner.m_20182_(), 4.0D)) {
            if (!state.owner.m_142582_(victim)) continue;
            if (damage(state, victim, JutsuMastery.strength(state.owner, "chakra", "chidori_stream", 4.0F))) {
                victim.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 100, 0));
            }
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 4));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 15, 1));
        }
    }

    /**
     * Re-evaluates the absorption barrier every tick, paying 1 chakra per tick, then eats nearby
     * chakra projectiles and once a second drains chakra from an enemy the caster is looking at.
     */
    private static void tickAbsorption(State state) {
        boolean previouslyAbsorbing = state.absorbing;
        String previousSource = state.absorptionSource;
        String source = absorptionPower(state.owner);
        // Absorption needs a source power, its absorb ability enabled and 1 chakra this tick;
        // failing any of these drops it at once.
        state.absorbing = source != null && absorptionEnabled(state.owner) && pay(state, source, 1);
        state.absorptionSource = state.absorbing ? source : null;
        if (state.owner instanceof ServerPlayer player) {
            // Starting absorption through the caster's own Karma power, or switching to it, counts
            // as one mastery use of the matching absorb ability.
            if (state.absorbing && source.equals(KaguyaKarma.power(player).m_135815_())
                    && (!previouslyAbsorbing || !source.equals(previousSource))) {
                JutsuMastery.activePerformed(player, source + "_absorb");
            }
            // Clients are synced only when the absorbing flag or its source changes, and only for
            // players with Karma unlocked.
            if ((previouslyAbsorbing != state.absorbing
                    || !Objects.equals(previousSource, state.absorptionSource))
                    && KaguyaKarma.unlocked(player)) {
                KaguyaKarmaNetwork.sync(player);
            }
        }
        if (!state.absorbing) return;
        MangekyoAfflictions.clearEffectsOn(state.owner);
        if (state.owner.f_19797_ % 3 == 0) {
            JutsuVisuals.send(state.owner, JutsuVisuals.Shape.PRETA_BARRIER,
                state.owner.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), state.owner.m_20182_(), 0xC1CAD4, 2.5D, 8);
        }
        AABB barrier = state.owner.m_20191_().m_82400_(3.0D);
        for (Projectile projectile : state.level.m_45976_(Projectile.class,
                state.owner.m_20191_().m_82400_(16.0D))) {
            Entity owner = projectile.m_19749_();
            // Projectiles from the caster, from allies or from players the caster may not harm are
            // let through.
            if (owner == state.owner || owner != null && state.owner.m_7307_(owner)
                    || owner instanceof Player p && state.owner instanceof Player caster
                    && !caster.m_7099_(p)) continue;
            if (!chakraAbsorbable(projectile)) continue;
            Vec3 from = projectile.m_20182_(), to = from.m_82549_(projectile.m_20184_());
            // A projectile counts as crossing the barrier, 3 blocks around the caster, if it
            // already overlaps it or its movement this tick enters it.
            Optional<Vec3> crossing = barrier.m_82381_(projectile.m_20191_())
                ? Optional.of(from) : barrier.m_82371_(from, to);
            // The caster must see the projectile and no block may stand between it and its
            // crossing point, so barriers do not reach through walls.
            if (crossing.isPresent() && state.owner.m_142582_(projectile)
                    && state.level.m_45547_(new ClipContext(from, crossing.get(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, projectile)).m_6662_() == HitResult.Type.MISS) {
                particles(state, ParticleTypes.f_123789_, projectile.m_20182_(), 12, 0.3D);
                if (state.owner instanceof ServerPlayer serverOwner
                        && source.equals(KaguyaKarma.power(serverOwner).m_135815_())) {
                    FullCounter.rememberKarmaProjectile(serverOwner, projectile);
                }
                projectile.m_146870_(); restore(state.owner, source, 20);
            }
        }

        // Life-drain runs at most once every 20 ticks, on a timer kept per state.
        if (state.level.m_46467_() >= state.nextChakraAbsorption) {
            state.nextChakraAbsorption = state.level.m_46467_() + 20L;
            EnergyBar receiver = NormalChakra.get(state.owner);
            LivingEntity victim = state.owner instanceof ServerPlayer serverOwner
                ? IzunaMangekyoEvents.lookedAtTarget(serverOwner, 3.0D) : null;
            // Drain needs an enemy within 3 blocks in sight, and no seal on the caster, since
            // seals block chakra gain.
            if (victim != null && enemy(state.owner, victim) && state.owner.m_142582_(victim)
                    && receiver != null && !SEALS.containsKey(state.owner.m_20148_())) {
                EnergyBar reserve = NormalChakra.get(victim);
                if (reserve != null) {
                    // The drain is capped by 20, the victim's chakra and the caster's free room:
                    // with 12 left on the victim and 50 free room, 12 is drained.
                    int amount = Math.min(20, Math.min(reserve.get(), receiver.getMax() - receiver.get()));
                    if (amount > 0) {
                        int before = reserve.get();
                        CanonExpansionEvents.drain(victim, amount);
                        // The amount restored comes from the victim's actual loss, in case the
                        // drain took less than asked.
                        int transferred = Math.max(0, Math.min(amount, before - reserve.get()));
                        restore(state.owner, source, transferred);
                        if (transferred > 0) {
                            JutsuVisuals.send(state.owner, JutsuVisuals.Shape.TENSEIGAN_ABSORPTION,
                                victim.m_20191_().m_82399_(), state.owner.m_20191_().m_82399_(),
                                0xA8D6FF, 0.5D, 8);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the power holder used for absorption: the player's own Karma power when its stage is
     * above zero and its absorb ability is unlocked and enabled, otherwise the Rinnegan holder
     * with Preta Path absorption; null with no power handler.
     */
    private static IPowerHolder absorptionHolder(LivingEntity entity) {
        return PowerManager.getPowerHandler(entity).map(handler -> {
            if (entity instanceof Player player && KaguyaKarma.stage(player) > 0) {
                IPowerHolder karma = handler.getPowerHolders().get(KaguyaKarma.power(player));
                AbilityInstance ability = karma == null ? null
                    : karma.getAbilities().get(karma.getPower().getId().m_135815_() + "_absorb");
                if (ability != null && ability.isUnlocked() && ability.isEnabled()) return karma;
            }
            return SasukePowerAccess.holder(handler.getPowerHolders(), id("rinnegan"),
                "preta_path_absorption");
        }).orElse(null);
    }

    /**
     * The chosen absorption holder's power id path, used both as the chakra bar source and as the
     * name compared against Karma.
     */
    private static String absorptionPower(LivingEntity entity) {
        IPowerHolder holder = absorptionHolder(entity);
        return holder == null ? null : holder.getPower().getId().m_135815_();
    }

    private static boolean absorptionEnabled(LivingEntity entity) {
        IPowerHolder holder = absorptionHolder(entity);
        // Karma powers absorb through an ability named after their own id plus _absorb; anything
        // else uses Preta Path absorption.
        String id = holder != null && (holder.getPower().getId().equals(KaguyaKarma.POWER)
            || holder.getPower().getId().equals(KaguyaKarma.MOMOSHIKI_POWER))
            ? holder.getPower().getId().m_135815_() + "_absorb" : "preta_path_absorption";
        AbilityInstance a = holder == null ? null : holder.getAbilities().get(id);
        return a != null && a.isUnlocked() && a.isEnabled();
    }

    /** True while the player absorbs through their own Karma power. */
    public static boolean karmaAbsorbing(Player player) {
        // Also requires the recorded source to be this player's current Karma power, so Rinnegan
        // absorption by a Karma user does not count.
        State state = STATES.get(player.m_20148_());
        return KaguyaKarma.stage(player) > 0 && state != null
            && KaguyaKarma.power(player).m_135815_().equals(state.absorptionSource)
            && isAbsorbing(player);
    }

    /** Stops an active Kaguya or Momoshiki Karma absorption at once. */
    static void clearKarmaAbsorption(Player player) {
        State state = STATES.get(player.m_20148_());
        // Only Karma-sourced absorption is stopped; a Rinnegan absorption in progress is left on.
        if (state != null && ("kaguya_karma".equals(state.absorptionSource)
                || "momoshiki_karma".equals(state.absorptionSource))) {
            state.absorbing = false;
            state.absorptionSource = null;
        }
    }


    /** Solid chakra constructs and Wood Release Rasenshuriken casts cannot be absorbed. */
    static boolean solidChakraSource() {
        // Decided from the attack token of the cast being resolved, not from a projectile.
        Object cast = FullCounter.attackToken();
        return cast instanceof SolidChakra
            || cast instanceof ElementalRasenshurikenEvents.Cast rasenshuriken
                && rasenshuriken.move == ElementalRasenshuriken.WOOD;
    }

    /** Body absorption swallows a direct jutsu hit and, for Karma users, stores it for reflection. */
    static boolean absorbImpact(Entity source, LivingEntity defender, FullCounter.Impact impact,
            boolean jutsu) {
        // Only direct jutsu hits from another living enemy in the same level count; physical
        // impacts and solid chakra are never swallowed.
        if (!jutsu || !(source instanceof LivingEntity attacker)
                || !(defender.m_9236_() instanceof ServerLevel level)
                || defender == attacker || solidChakraSource()
                || FullCounter.physicalImpact(defender)
                || attacker.m_9236_() != defender.m_9236_()
                || !WaterReleaseJutsus.enemy(defender, attacker)) {
            return false;
        }

        // Solid chakra projectiles are never absorbed.
        Projectile projectile = FullCounter.attackProjectile();
        if (projectile != null && WaterReleaseJutsus.isSolidChakraProjectile(projectile)) {
            return false;
        }

        State state = STATES.get(defender.m_20148_());
        // Defenders without active absorption fall back to the boss handler, which may still
        // absorb for boss-style casters.
        if (state == null || !isAbsorbing(defender)) {
            return BossCombatTechniques.absorbImpact(attacker, defender);
        }

        long now = level.m_46467_();
        Object token = FullCounter.attackToken();
        // With no token the attacker itself is the token, so all its untokened hits in one tick
        // count as one cast.
        if (token == null) token = attacker;
        // The token set only holds tokens from the current tick; a new tick starts it fresh.
        if (state.impactTick != now) {
            state.impactTokens.clear();
            state.impactTick = now;
        }

        // Hits sharing one attack token in the same tick restore chakra only once.
        if (state.impactTokens.add(token)) {
            restore(defender, state.absorptionSource, 20);
        }
        // Only Karma absorbers store hits for reflection; Rinnegan absorption just cancels the hit
        // and restores chakra.
        if (defender instanceof ServerPlayer absorber
                && state.absorptionSource.equals(KaguyaKarma.power(absorber).m_135815_())) {
            // Further hits of the same cast in this tick join the stored reflection.
            if (state.karmaImpacts != null && state.karmaImpactTick == now
                    && state.karmaImpactToken == token
                    && FullCounter.karmaStored(absorber)) {
                state.karmaImpacts.add(impact);
            } else if (!FullCounter.karmaStored(absorber)) {
                ArrayList<FullCounter.Impact> parts = new ArrayList<>();
                parts.add(impact);
                boolean remembered = FullCounter.rememberKarmaCast(absorber, attacker, (owner, start, direction) -> {
                    // Prefer the original attacker while it is alive, nearby and visible;
                    // otherwise fall back to whatever the reflector is aiming at.
                    LivingEntity victim = attacker.m_6084_()
                        && attacker.m_9236_() == owner.m_9236_()
                        && owner.m_20280_(attacker) <= 48.0D * 48.0D
                        && owner.m_142582_(attacker) ? attacker
                        : CanonExpansionEvents.aimed(owner, 48.0D);
                    // Without a valid visible enemy the reflection is used up with a miss visual
                    // rather than held back.
                    if (victim == null || !WaterReleaseJutsus.enemy(owner, victim)
                            || !owner.m_142582_(victim)) {
                        JutsuAim.miss(owner, JutsuAim.point(owner, 48.0D), 0xC1CAD4);
                        return true;
                    }
                    try (FullCounter.Scope reflectedSource = FullCounter.source(owner)) {
                        // Replay every captured hit against the victim at double strength.
                        for (FullCounter.Impact part : List.copyOf(parts)) {
                            part.apply(owner, victim, 2.0F);
                        }
                    }
                    return true;
                });
                // Bookkeeping is recorded only when FullCounter accepted the cast, so later hits
                // cannot join a reflection that was never stored.
                if (remembered) {
                    state.karmaImpacts = parts;
                    state.karmaImpactTick = now;
                    state.karmaImpactToken = token;
                }
            }
        }
        // The absorbed hit is cancelled.
        return true;
    }

    /**
     * Solid chakra projectiles are refused first, so a projectile marked as both solid and chakra
     * is never absorbed.
     */
    static boolean chakraAbsorbable(Projectile projectile) {
        if (WaterReleaseJutsus.isSolidChakraProjectile(projectile)) return false;
        if (WaterReleaseJutsus.isChakraProjectile(projectile)) return true;
        // Canon and expanded jutsu projectiles are not absorbed here.
        if (projectile instanceof CanonJutsuProjectileEntity || projectile instanceof ExpandedJutsuProjectile) {
            return false;
        }
        // Any other projectile counts only when it is a Chibaku Tensei jutsu projectile.
        return ChibakuTenseiCoreEntity.isJutsuProjectile(projectile);
    }

    /**
     * Rechecks owner identity, level, life, spectator mode, the flag and the ability toggle, so a
     * stale flag from an earlier tick or entity never counts.
     */
    static boolean isAbsorbing(LivingEntity entity) {
        State state = STATES.get(entity.m_20148_());
        return state != null && state.owner == entity && state.level == entity.m_9236_()
            && entity.m_6084_() && !entity.m_5833_()
            && state.absorbing && absorptionEnabled(entity);
    }

    /** Absorbs a fire bolt that crosses the barrier of an absorbing enemy. */
    static boolean absorbFireBolt(LivingEntity attacker, Vec3 from, Vec3 to, double radius,
            FullCounter.ReturnShot returned) {
        // Solid chakra sources cannot be absorbed.
        if (solidChakraSource()) return false;
        // Bosses absorb through their own handler.
        if (BossCombatTechniques.absorbJutsu(attacker, from, to, radius)) return true;
        // Iterates a copy because restore and the Karma callbacks may reach back into the state
        // map.
        for (State state : List.copyOf(STATES.values())) {
            LivingEntity owner = state.owner;
            if (owner.m_9236_() != attacker.m_9236_() || !isAbsorbing(owner)
                    || !FireReleaseJutsus.enemy(owner, attacker)) continue;
            // The barrier grows with the bolt's radius by at most 2 blocks: a radius of 5 gives 3
            // + 2 = 5 blocks around the owner.
            AABB box = owner.m_20191_().m_82400_(3.0D + Math.min(2.0D, radius));
            // The start point already inside the box counts as contact; otherwise the bolt's
            // segment must enter it.
            Optional<Vec3> contact = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, to);
            if (contact.isEmpty() || state.level.m_45547_(new ClipContext(
                    from, contact.get(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner))
                    .m_6662_() != HitResult.Type.MISS) continue;
            if (owner instanceof ServerPlayer player
                    && state.absorptionSource.equals(KaguyaKarma.power(player).m_135815_())) {
                // Store the fire bolt for Karma reflection.
                FullCounter.rememberKarmaCast(player, attacker, returned);
            }
            restore(owner, state.absorptionSource, 20);
            particles(state, ParticleTypes.f_123789_, contact.get(), 12, 0.3D);
            // The first absorbing enemy whose barrier the bolt reaches takes it; others are not
            // checked.
            return true;
        }
        return false;
    }

    /** Drops the target from other casters' Kamui aim. */
    static void clearMangekyoTargeting(LivingEntity target) {
        for (State caster : STATES.values()) {
            // The target's own state is skipped so its own aim is untouched.
            if (caster.owner != target && caster.kamuiTarget == target) {
                caster.kamuiTarget = null;
                caster.kamuiFocus = 0;
            }
        }
    }

    /**
     * A press while a sand target is still held within 32 blocks crushes it; otherwise it starts a
     * new grab on the enemy in sight within 24 blocks.
     */
    private static void sand(State state) {
        if (state.sandTarget != null && valid(state, state.sandTarget, 32.0D)) {
            // The crush costs 60 chakra on its own, with no cooldown, and releases the target
            // afterwards.
            if (!pay(state, "chakra", 60)) return;
            damage(state, state.sandTarget, JutsuMastery.strength(state.owner, "chakra", "sand_coffin", 24.0F));
            particles(state, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49992_.m_49966_()),
                state.sandTarget.m_20191_().m_82399_(), 60, 1.0D);
            sound(state, state.sandTarget.m_20182_(), SoundEvents.f_12331_, 0.5F);
            state.sandTarget = null; discard(state.sand); return;
        }
        LivingEntity target = target(state.owner, 24.0D);
        // The grab pays cost and cooldown even when nothing is aimed; the miss only shows sand
        // particles.
        if (!payAndCool(state, "chakra", "sand_coffin", 100, 300)) return;
        if (target == null) {
            Vec3 point = JutsuAim.point(state.owner, 24.0D);
            particles(state, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49992_.m_49966_()),
                point, 40, 0.8D);
            JutsuVisuals.handCast(state.owner, false);
            return;
        }
        state.sandTarget = target;
        state.sandAnchor = target.m_20182_();
        state.sandEnd = state.level.m_46467_() + 100L;
        discard(state.sand);
        // Eight sand columns on a 0.8-block circle around the target's feet, each a little taller
        // than the target.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            visual(state, state.sand, Blocks.f_49992_.m_49966_(),
                state.sandAnchor.m_82520_(Math.cos(angle) * 0.8D, 0.0D, Math.sin(angle) * 0.8D),
                0.5F, target.m_20206_() + 0.3F, 0.5F);
        }
    }

    /**
     * Holds the grabbed target at its anchor for up to 100 ticks while it stays valid within 32
     * blocks and the chakra power remains.
     */
    private static void tickSand(State state) {
        if (state.sandTarget == null) return;
        if (!valid(state, state.sandTarget, 32.0D) || !hasPower(state.owner, "chakra")
                || state.level.m_46467_() >= state.sandEnd
                || state.sandTarget.m_20238_(state.sandAnchor) > 9.0D) {
            state.sandTarget = null; discard(state.sand); return;
        }
        // The target is moved back onto the anchor, frozen and slowed every tick.
        state.sandTarget.m_6021_(state.sandAnchor.f_82479_, state.sandAnchor.f_82480_, state.sandAnchor.f_82481_);
        state.sandTarget.m_20256_(Vec3.f_82478_);
        state.sandTarget.f_19864_ = true;
        state.sandTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 4));
    }

    /**
     * Fires only after the toggle is held for 40 consecutive ticks on the same aimed target, and
     * requires a release before the next attempt.
     */
    private static void tickKamui(State state, boolean held) {
        if (!held) {
            if (state.kamuiFocus > 0) tell(state, "Kamui Snipe canceled: keep the ability key held while aiming.");
            state.kamuiFocus = 0;
            state.kamuiTarget = null;
            state.kamuiLatched = false;
            return;
        }
        if (state.kamuiLatched) return; // Require a fresh hotkey press after every attempt.
        // Casting from inside the Kamui dimension is refused and latched until release.
        if (state.level.m_46472_().m_135782_()
                .equals(new ResourceLocation("galdetra", "kamui"))) {
            tell(state, "The target is already in Kamui.");
            state.kamuiLatched = true;
            state.kamuiTarget = null;
            state.kamuiFocus = 0;
            return;
        }
        LivingEntity aimed = target(state.owner, 48.0D);
        // Targets running Mangekyo absorption cannot be aimed.
        if (aimed != null && MangekyoAfflictions.isAbsorbing(aimed)) aimed = null;
        // Changing the aimed entity, including to or from none, restarts the 40-tick focus.
        if (aimed != state.kamuiTarget) {
            state.kamuiTarget = aimed;
            state.kamuiFocus = 0;
        }
        if (!ready(state, "kamui_snipe")) {
            state.kamuiLatched = true;
            return;
        }
        EnergyBar chakra = bar(state.owner, "obito_mangekyo_sharingan");
        // The 150 ocular chakra is only checked here; it is taken only when the shot resolves.
        if (chakra == null || chakra.get() < 150) {
            tell(state, "Kamui Snipe requires 150 ocular chakra.");
            state.kamuiLatched = true;
            state.kamuiTarget = null;
            state.kamuiFocus = 0;
            return;
        }

        particles(state, ParticleTypes.f_123789_,
            aimed == null ? JutsuAim.point(state.owner, 48.0D) : aimed.m_20191_().m_82399_(), 8, 0.5D);
        // Progress is reported on the first tick and every fifth: focus 20 shows 20 * 100 / 40 =
        // 50%.
        if (++state.kamuiFocus < 40) {
            if (state.kamuiFocus == 1 || state.kamuiFocus % 5 == 0) {
                tell(state, "Kamui Snipe: " + (state.kamuiFocus * 100 / 40)
                    + "% (keep holding and aiming)");
            }
            return;
        }
        // A failed warp spends no chakra and starts no cooldown, but still latches until release.
        if (aimed != null && !SharinganEvents.teleportEntityToKamui(aimed)) {
            tell(state, "Kamui warp failed: target cannot travel or destination is unavailable. No chakra spent.");
        } else {
            // Reached on a successful warp and also when nothing is aimed; both spend 150 chakra
            // and start the 400-tick cooldown.
            chakra.set(chakra.get() - 150);
            state.owner.getPersistentData().m_128356_("galdetra:jutsu_cooldown_" + "kamui_snipe",
                state.level.m_46467_() + 400L);
            if (aimed != null) tell(state, "Target warped into Kamui.");
        }

        state.kamuiLatched = true;
        state.kamuiTarget = null;
        state.kamuiFocus = 0;
    }

    /**
     * Runs the 100-tick flame-spike aura: a ring of rising particles and, every 10 ticks,
     * Amaterasu plus 5 damage on enemies within 3.5 blocks in sight.
     */
    private static void tickSpikes(State state) {
        if (state.spikes <= 0) return;
        // Losing both Sasuke's and the Eternal Mangekyo ends the spikes at once.
        if (!hasPower(state.owner, ETERNAL) && !hasPower(state.owner, "sasuke_mangekyo_sharingan")) {
            state.spikes = 0; return;
        }
        state.spikes--;
        if (state.owner.f_19797_ % 2 == 0) {
            // Twelve spokes 30 degrees apart at 2 blocks, each with four points rising outward,
            // drawn every other tick.
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0D;
                Vec3 base = state.owner.m_20182_().m_82520_(Math.cos(angle) * 2.0D, 0.0D, Math.sin(angle) * 2.0D);
                for (int y = 0; y < 4; y++) {
                    particles(state, ParticleTypes.f_123765_, base.m_82520_(Math.cos(angle) * y * 0.25D,
                        y * 0.45D, Math.sin(angle) * y * 0.25D), 1, 0.05D);
                }
            }
        }
        if (state.owner.f_19797_ % 10 != 0) return;
        for (LivingEntity victim : enemies(state, state.owner.m_20182_(), 3.5D)) {
            // Damage and knockback apply only when Amaterasu is actually applied to the victim.
            if (state.owner.m_142582_(victim) && SharinganEvents.applyAmaterasu(victim)) {
                damage(state, victim, 5.0F);
                Vec3 away = victim.m_20182_().m_82546_(state.owner.m_20182_()).m_82541_();
                victim.m_5997_(away.f_82479_, 0.25D, away.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * Lowest priority puts the snapshot after other START handlers and the revert after other END
     * handlers, so any chakra gained during the tick is undone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tickChakraSeals(TickEvent.ServerTickEvent event) {
        // Seals end when the player dies, is removed or the level's game time reaches the expiry;
        // this runs in both phases.
        SEALS.values().removeIf(candidate -> !candidate.player.m_6084_() || candidate.player.m_213877_()
            || candidate.player.m_9236_().m_46467_() >= candidate.until);
        for (ChakraSeal seal : SEALS.values()) {
            if (event.phase == TickEvent.Phase.START) {
                seal.values.clear();
                PowerManager.getPowerHandler(seal.player).ifPresent(handler -> handler.getPowerHolders()
                    .forEach((id, holder) -> {
                        // The Eternal Mangekyo and any bar named eternal_chakra are left out, so
                        // those bars can still gain while sealed.
                        if (id.m_135815_().equals(ETERNAL)) return;
                        holder.getEnergyBars().forEach((name, bar) -> {
                            if (name.contains("chakra") && !name.equals("eternal_chakra")) {
                                seal.values.put(bar, bar.get());
                            }
                        });
                    }));
            } else {
                // Only increases are reverted; chakra spent during the tick stays spent.
                seal.values.forEach((bar, before) -> {
                    if (bar.get() > before) bar.set(before);
                });
            }
        }
    }

    /**
     * Gate for keeping or creating a state; any one of these powers or a Karma stage above zero
     * keeps it.
     */
    private static boolean hasRelevantPower(LivingEntity player) {
        return hasPower(player, "chakra") || hasPower(player, "byakugan")
            || hasPower(player, "rinnegan") || KaguyaKarma.stage(player) > 0
            || Arrays.stream(TAILED_BEAST_POWERS).anyMatch(power -> hasPower(player, power))
            || hasPower(player, ETERNAL) || hasPower(player, "sasuke_mangekyo_sharingan")
            || hasPower(player, "obito_mangekyo_sharingan");
    }

    private static boolean hasPower(LivingEntity player, String power) {
        return PowerManager.getPowerHandler(player)
            .map(handler -> SasukePowerAccess.holder(handler.getPowerHolders(), id(power)) != null)
            .orElse(false);
    }

    /**
     * False when the entity has no power handler, lacks the power or the ability.
     */
    private static boolean enabled(LivingEntity player, String power, String ability) {
        return PowerManager.getPowerHandler(player)
            .map(handler -> SasukePowerAccess.holder(handler.getPowerHolders(), id(power)))
            .map(holder -> holder.getAbilities().get(ability))
            .map(AbilityInstance::isEnabled)
            .orElse(false);
    }

    private static boolean pressed(State state, String power, String ability) {
        return edge(state, ability, enabled(state.owner, power, ability));
    }

    /**
     * Records the new value and is true only on a false-to-true change: held on three ticks gives
     * true, false, false.
     */
    private static boolean edge(State state, String id, boolean current) {
        return !Boolean.TRUE.equals(state.pressed.put(id, current)) && current;
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("galdetra", path);
    }

    /**
     * Every power draws from the same normal chakra bar; the power only has to be held.
     */
    private static EnergyBar bar(LivingEntity player, String power) {
        return hasPower(player, power) ? NormalChakra.get(player) : null;
    }

    /**
     * All-or-nothing: with too little chakra nothing is taken.
     */
    private static boolean pay(State state, String power, int amount) {
        EnergyBar bar = bar(state.owner, power);
        if (bar == null || bar.get() < amount) return false;
        bar.set(bar.get() - amount);
        return true;
    }

    /**
     * Capped at the bar's maximum and skipped entirely while the player is sealed.
     */
    private static void restore(LivingEntity player, String power, int amount) {
        EnergyBar bar = bar(player, power);
        if (bar != null && !SEALS.containsKey(player.m_20148_())) {
            bar.set(Math.min(bar.getMax(), bar.get() + amount));
        }
    }

    private static boolean ready(State state, String ability) {
        // A missing cooldown key reads as zero, so abilities never cast are ready.
        long remaining = state.owner.getPersistentData().m_128454_("galdetra:jutsu_cooldown_" + ability)
            - state.level.m_46467_();
        if (remaining <= 0L) return true;
        // Remaining ticks are rounded up to whole seconds: 21 ticks shows (21 + 19) / 20 = 2s.
        tell(state, "Ready in " + ((remaining + 19L) / 20L) + "s.");
        return false;
    }

    /**
     * Applies mastery to the cost, checks the cooldown before taking chakra so a cast on cooldown
     * costs nothing, then pays, starts the cooldown and reports the cast for copying.
     */
    private static boolean payAndCool(State state, String power, String ability, int cost, int cooldown) {
        cost = JutsuMastery.cost(state.owner, power, ability, cost);
        if (!ready(state, ability)) return false;
        if (!pay(state, power, cost)) {
            tell(state, "Not enough chakra (" + cost + " required).");
            return false;
        }
        state.owner.getPersistentData().m_128356_("galdetra:jutsu_cooldown_" + ability,
            state.level.m_46467_() + cooldown);
        // Kirin and Ice Mirrors report the cast themselves once it has actually succeeded.
        if (!ability.equals("kirin") && !ability.equals("ice_mirrors")) {
            SharinganJutsuCopying.performed(state.owner, power, ability);
        }
        return true;
    }

    private static boolean enemy(LivingEntity owner, LivingEntity target) {
        // Enemies are living, non-spectating, not allied to the owner, and, for players, not in
        // creative and harmable by a player caster.
        return WaterReleaseJutsus.enemy(owner, target) && target != owner && target.m_6084_()
            && !target.m_5833_() && !owner.m_7307_(target)
            && (!(target instanceof Player p)
                || !p.m_7500_() && (!(owner instanceof Player caster) || caster.m_7099_(p)));
    }

    private static boolean valid(State state, LivingEntity target, double range) {
        // Range is compared squared, and the target must be in the caster's level and in line of
        // sight.
        return target != null && target.m_9236_() == state.level && enemy(state.owner, target)
            && state.owner.m_20280_(target) <= range * range && state.owner.m_142582_(target);
    }

    private static LivingEntity target(LivingEntity player, double range) {
        // Casts a ray from the eyes along the look vector, shortened at the first block so targets
        // behind walls are never picked.
        Vec3 start = player.m_146892_(), end = start.m_82549_(player.m_20154_().m_82490_(range));
        end = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player)).m_82450_();
        // Picks the enemy along the ray inside a box inflated by 0.5 blocks, limited to the
        // shortened ray length.
        EntityHitResult hit = ProjectileUtil.m_37287_(player, start, end,
            new AABB(start, end).m_82400_(0.5D), entity -> entity instanceof LivingEntity living
                && enemy(player, living), start.m_82557_(end));
        return hit != null ? (LivingEntity) hit.m_82443_() : null;
    }

    private static List<LivingEntity> enemies(State state, Vec3 center, double radius) {
        // The box gives a cheap first filter; the sphere test keeps only entities truly within the
        // radius.
        return state.level.m_6443_(LivingEntity.class,
            new AABB(center, center).m_82400_(radius),
            entity -> enemy(state.owner, entity)
                && AbilityCollision.intersectsSphere(entity, center, radius));
    }

    private static boolean damage(State state, LivingEntity victim, float amount) {
        // Damage is attributed to the owner as both direct and indirect source.
        return victim.m_6469_(state.owner.m_269291_().m_269104_(state.owner, state.owner), amount);
    }

    private static boolean clearLine(State state, Vec3 start, Vec3 end) {
        return state.level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, state.owner)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean safeLanding(State state, Vec3 pos) {
        BlockPos block = BlockPos.m_274446_(pos);
        // A landing must be loaded and inside the world border, with a solid block below and room
        // for the caster's box with no blocks or fluid in it.
        return state.level.m_46805_(block)
            && state.level.m_6857_().m_61937_(block)
            && state.level.m_8055_(block.m_7495_()).m_280296_()
            && state.level.m_45756_(state.owner, state.owner.m_20191_()
                .m_82383_(pos.m_82546_(state.owner.m_20182_())))
            && !state.level.m_46855_(state.owner.m_20191_()
                .m_82383_(pos.m_82546_(state.owner.m_20182_())));
    }

    private static void particles(State state, ParticleOptions particle, Vec3 pos, int count, double spread) {
        state.level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, count, spread, spread, spread, 0.02D);
    }

    private static void ring(State state, ParticleOptions particle, Vec3 center, double radius, int points) {
        // Sends the ring shape to clients and also spawns server particles around the circle.
        JutsuVisuals.send(state.owner, JutsuVisuals.Shape.RING, center, center,
            JutsuVisuals.color(particle), radius, 8);
        for (int i = 0; i < points; i++) {
            double angle = i * Math.PI * 2.0D / points;
            particles(state, particle, center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius), 1, 0.1D);
        }
    }

    private static void sound(State state, Vec3 pos, SoundEvent sound, float pitch) {
        state.level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, sound, SoundSource.PLAYERS, 1.0F, pitch);
    }

    private static void tell(State state, String text) {
        if (state.owner instanceof ServerPlayer player) {
            // Messages go to the action bar, and non-player casters receive nothing.
            player.m_5661_(Component.m_237113_(text), true);
        }
    }

    /**
     * Spawns a block display scaled by x, y, z, with zero translation and identity rotations, tags
     * it as temporary and records it in the given owner list.
     */
    private static void visual(State state, List<Entity> list, BlockState block, Vec3 pos,
            float x, float y, float z) {
        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(state.level);
        if (display == null) return;
        CompoundTag data = new CompoundTag();
        data.m_128365_("block_state", NbtUtils.m_129202_(block));
        CompoundTag transform = new CompoundTag();
        ListTag scale = new ListTag(); scale.add(FloatTag.m_128566_(x)); scale.add(FloatTag.m_128566_(y)); scale.add(FloatTag.m_128566_(z));
        transform.m_128365_("scale", scale);
        ListTag translation = new ListTag(); translation.add(FloatTag.m_128566_(0)); translation.add(FloatTag.m_128566_(0)); translation.add(FloatTag.m_128566_(0));
        transform.m_128365_("translation", translation);
        ListTag rotation = new ListTag(); rotation.add(FloatTag.m_128566_(0)); rotation.add(FloatTag.m_128566_(0));
        // The rotation is the identity quaternion (0, 0, 0, 1); the right rotation gets a copy of
        // the tag.
        rotation.add(FloatTag.m_128566_(0)); rotation.add(FloatTag.m_128566_(1));
        transform.m_128365_("left_rotation", rotation); transform.m_128365_("right_rotation", rotation.m_6426_());
        data.m_128365_("transformation", transform);
        display.m_20258_(data); display.m_146884_(pos); display.getPersistentData().m_128379_(TEMPORARY, true);
        state.level.m_7967_(display); list.add(display);
    }

    private static void discard(List<Entity> entities) {
        // Removes each entity from the world, then empties the list so later ticks do not touch
        // removed entities.
        entities.forEach(Entity::m_146870_); entities.clear();
    }

    /** Temporary jutsu visuals saved with a chunk are dropped when they load again. */
    @SubscribeEvent
    public static void removeSavedJutsuVisuals(EntityJoinLevelEvent event) {
        // Only server-side loads from disk are cancelled, so freshly spawned visuals are
        // unaffected.
        if (!event.getLevel().f_46443_ && event.loadedFromDisk()
                && event.getEntity().getPersistentData().m_128471_(TEMPORARY)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void clearAdvancedJutsuOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void clearAdvancedJutsuOnTravel(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    /**
     * Drops the caster's state and seal together; used on death, logout and dimension change.
     */
    static void clear(LivingEntity player) {
        State state = STATES.remove(player.m_20148_());
        if (state != null) state.clear();
        SEALS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void clearAdvancedJutsuOnStop(ServerStoppingEvent event) {
        // At shutdown every state's visuals are discarded before both maps are emptied.
        STATES.values().forEach(State::clear); STATES.clear(); SEALS.clear();
    }
}
