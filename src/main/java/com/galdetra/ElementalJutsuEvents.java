/*
 * Drives a set of chakra techniques on the server, both the cast moment and the effects that last
 * after it. On each player tick the code watches ability toggles in the "chakra" power holder and
 * calls cast when one is switched on. cast checks the cooldown stored in persistent data and the
 * mastery-adjusted chakra cost, then charges the bar. After that it either applies an instant
 * area, cone, line or single-target effect, or stores a timed effect in that player's State, which
 * tickEffects advances every tick. A hurt-event handler uses up an armed substitution to teleport
 * the player and cancel the damage. Per-player State lives in a static UUID-keyed map that is
 * emptied on logout, dimension change and server stop, and rebuilt whenever the stored player
 * object or dimension stops matching.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Server bindings and per-player state for elemental jutsu. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ElementalJutsuEvents {

    /**
     * Key of the power holder that owns these abilities, their energy bar and the mastery
     * bookkeeping.
     */
    static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    private static final ResourceLocation BLUE =
            new ResourceLocation("galdetra", "blue_rinnegan");

    /**
     * cost is the base chakra price before JutsuMastery.cost adjusts it, and cooldown is in ticks.
     * For example, LAVA_FIELD charges from a base of 140 and is then locked for 240 ticks, which
     * the "Ready in" message shows as 12 s.
     */
    enum Jutsu {
        LAVA_FIELD(140, 240), STEAM_BURST(80, 160), LASER_CIRCUS(120, 200),
        BLAST_PALM(70, 120), SCORCHING_ORB(90, 160), VITALITY_PULSE(140, 400), SEISMIC_SENSE(50, 200),
        SUBSTITUTION(100, 400), FLAME_SWEEP(80, 160), EMBER_BRAND(65, 200),
        CLEANSING_WAVE(90, 240), UNDERTOW(85, 180), UPDRAFT(70, 180),
        FAULT_LINE(110, 200), THUNDERCLAP(100, 200), PARALYSIS_TOUCH(65, 160),
        FREEZING_TOUCH(70, 180), GLACIAL_ARMOR(110, 360), BINDING_POLLEN(100, 240),
        SIPHONING_ROOTS(100, 240), IRON_SAND_HAIL(100, 200), MAGNETIC_ANCHOR(80, 200),
        MOLTEN_LANCE(130, 240), FALSE_DARKNESS(90, 240), REJUVENATION(120, 400);

        final int cost;
        final int cooldown; // ticks
        Jutsu(int cost, int cooldown) {
            this.cost = cost;
            this.cooldown = cooldown;
        }

        /**
         * The lower-case constant name is used as the ability key, the cooldown key suffix and the
         * mastery id, so BLAST_PALM becomes "blast_palm". That is the string supportsNpc compares
         * against.
         */
        String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Picks the damage family that hit passes to JutsuDamage.typed. SUBSTITUTION maps to null,
         * and no branch in this file calls hit for it.
         */
        AbilityVisualProfile.Family family() { return switch (this) {
            case FLAME_SWEEP, EMBER_BRAND -> AbilityVisualProfile.Family.FIRE;
            case CLEANSING_WAVE, UNDERTOW -> AbilityVisualProfile.Family.WATER;
            case UPDRAFT -> AbilityVisualProfile.Family.WIND;
            case FAULT_LINE, SEISMIC_SENSE -> AbilityVisualProfile.Family.EARTH;
            case THUNDERCLAP, PARALYSIS_TOUCH -> AbilityVisualProfile.Family.LIGHTNING;
            case BLAST_PALM -> AbilityVisualProfile.Family.EXPLOSION;
            case LAVA_FIELD, MOLTEN_LANCE -> AbilityVisualProfile.Family.LAVA;
            case STEAM_BURST -> AbilityVisualProfile.Family.BOIL;
            case LASER_CIRCUS -> AbilityVisualProfile.Family.STORM;
            case SCORCHING_ORB -> AbilityVisualProfile.Family.SCORCH;
            case GLACIAL_ARMOR, FREEZING_TOUCH -> AbilityVisualProfile.Family.ICE;
            case BINDING_POLLEN, SIPHONING_ROOTS -> AbilityVisualProfile.Family.WOOD;
            case IRON_SAND_HAIL, MAGNETIC_ANCHOR -> AbilityVisualProfile.Family.MAGNET;
            case FALSE_DARKNESS -> AbilityVisualProfile.Family.YIN;
            case REJUVENATION, VITALITY_PULSE -> AbilityVisualProfile.Family.YANG;
            case SUBSTITUTION -> null;
        }; }
    }

    /**
     * Per-player runtime data. pressed records which toggles were already enabled on earlier
     * ticks, so a cast fires only on the off-to-on edge. The lance, lava and substitution fields
     * are countdowns that tickEffects advances.
     */
    private static final class State {
        final ServerPlayer owner;
        final ResourceLocation dimension;
        /**
         * A jutsu stays in this set while its ability stays enabled, even if the cast failed. The
         * player has to disable and re-enable it to try again.
         */
        final EnumSet<Jutsu> pressed = EnumSet.noneOf(Jutsu.class);
        Vec3 lavaCenter;
        Vec3 lancePosition;
        Vec3 lanceVelocity;
        int lanceTicks;
        int lavaTicks;
        /**
         * While this is above zero, a qualifying hit is redirected into a teleport. origami
         * chooses the Blue Rinnegan variant over the chakra one.
         */
        int substitutionTicks;
        boolean origami;
        boolean origamiPressed;
        IronSandHail ironSandHail;

        /**
         * The dimension is captured once here. Each lookup compares it with the player's current
         * dimension and discards the State if they differ.
         */
        State(ServerPlayer owner) {
            this.owner = owner;
            this.dimension = owner.m_9236_().m_46472_().m_135782_();
        }
    }

    /**
     * One hail volley. age counts ticks up to 16, and victims holds every UUID already struck, so
     * each entity is damaged at most once per volley.
     */
    static final class IronSandHail {
        final IronSandHailGeometry.Pattern pattern;
        final Set<UUID> victims = new HashSet<>();
        int age;

        IronSandHail(LivingEntity owner, Vec3 from, Vec3 to) {
            // The pattern spans from and to with scale 1.0. It is clipped against terrain once at
            // creation, not on every tick.
            pattern = new IronSandHailGeometry.Pattern(from, to, owner.m_20154_(), 1.0);
            pattern.clipToTerrain(owner.m_9236_(), owner);
        }
    }
    /**
     * UUID-keyed state shared by the tick handler, the casts, the hurt handler and the three
     * cleanup handlers.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private ElementalJutsuEvents() {
    }

    /**
     * Only these three ids can be cast by mobs. The last one is handed to CanonExpansionEvents and
     * is not a member of Jutsu.
     */
    static boolean supportsNpc(String id) {
        return "blast_palm".equals(id) || "scorching_orb".equals(id)
                || "extremely_steaming_murder".equals(id);
    }

    static boolean castNpc(Mob mob, String id) {
        // Non-server levels are rejected before any dispatch, so a mob's cast never runs on the
        // client.
        if (!supportsNpc(id) || !(mob.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if ("extremely_steaming_murder".equals(id)) {
            return CanonExpansionEvents.cast(mob, CanonExpansionJutsu.EXTREMELY_STEAMING_MURDER);
        }
        return cast(mob, "blast_palm".equals(id) ? Jutsu.BLAST_PALM : Jutsu.SCORCHING_ORB);
    }

    /**
     * Runs only in the END phase for server players. It tears down state when a player fails the
     * m_6084_ or m_5833_ check or has no chakra holder, then edge-triggers casts from ability
     * toggles. Origami is handled in the same way and timers are advanced last.
     */
    @SubscribeEvent
    public static void tickElementalTechniques(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        IPowerHolder chakra = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(CHAKRA)).orElse(null);
        if (!player.m_6084_() || player.m_5833_() || chakra == null) {
            // Dropping the state here also discards any running lance, lava field, hail or armed
            // substitution.
            STATES.remove(player.m_20148_());
            return;
        }
        State state = STATES.get(player.m_20148_());
        // A new State is built when none exists, when the stored player object is a different
        // instance (for example after a respawn), or when the dimension changed.
        if (state == null || state.owner != player
                || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            state = new State(player);
            STATES.put(player.m_20148_(), state);
        }
        for (Jutsu jutsu : Jutsu.values()) {
            // Ids claimed by any of these release classes are left to those classes' own handling,
            // so they are never cast from this loop.
            if (YinReleaseJutsus.handles(jutsu.id()) || WindReleaseJutsus.handles(jutsu.id())
                    || LightningReleaseJutsus.handles(jutsu.id())
                    || EarthReleaseJutsus.handles(jutsu.id())
                    || WaterReleaseJutsus.handles(jutsu.id())
                    || FireReleaseJutsus.handles(jutsu.id())
                    || WoodReleaseJutsus.handles(jutsu.id())) {
                continue;
            }
            AbilityInstance ability = chakra.getAbilities().get(jutsu.id());
            boolean enabled = ability != null && ability.isEnabled();
            // EnumSet.add returns true only if the jutsu was not already present, so a toggle held
            // on for many ticks casts just once.
            if (enabled && state.pressed.add(jutsu)) cast(player, jutsu);
            if (!enabled) state.pressed.remove(jutsu);
        }
        AbilityInstance origami = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(BLUE))
                .map(h -> h.getAbilities().get("origami_replacement")).orElse(null);
        // Origami needs the ability unlocked and enabled and the Blue Rinnegan power active. Its
        // edge is tracked with origamiPressed rather than the pressed set.
        boolean enabled = origami != null && origami.isUnlocked() && origami.isEnabled()
                && blueActive(player);
        if (enabled && !state.origamiPressed) castOrigami(player);
        state.origamiPressed = enabled;
        // An origami substitution is cancelled as soon as Blue Rinnegan stops being active, even
        // if time is left on the countdown.
        if (state.origami && !blueActive(player)) state.substitutionTicks = 0;
        // Runs after the casts, so a cast made this tick already gets its first effect step in the
        // same tick.
        tickEffects(state);
    }

    /**
     * The FullCounter scope wraps the whole cast. Try-with-resources closes it even when
     * castScoped throws.
     */
    static boolean cast(LivingEntity player, Jutsu jutsu) {
        try (FullCounter.Scope scope = FullCounter.source(player)) {
            return castScoped(player, jutsu);
        }
    }

    /**
     * Validation comes first and charging second. Every early return before the bar.set line
     * leaves chakra and cooldown untouched. After the charge the method always returns true, even
     * when the aimed target was missed.
     */
    private static boolean castScoped(LivingEntity player, Jutsu jutsu) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Mobs may only reach BLAST_PALM and SCORCHING_ORB. Neither branch touches State, which is
        // why state may be null for them below.
        if (!(player instanceof ServerPlayer)
                && jutsu != Jutsu.BLAST_PALM && jutsu != Jutsu.SCORCHING_ORB) {
            return false;
        }
        if (YinReleaseJutsus.handles(jutsu.id())) {
            return YinReleaseJutsus.cast(player, jutsu.id());
        }
        // Jutsus owned by these classes are refused here. Yin is the only release class this
        // method forwards to.
        if (WindReleaseJutsus.handles(jutsu.id())
                || LightningReleaseJutsus.handles(jutsu.id())
                || EarthReleaseJutsus.handles(jutsu.id())
                || WaterReleaseJutsus.handles(jutsu.id())
                || FireReleaseJutsus.handles(jutsu.id())
                || WoodReleaseJutsus.handles(jutsu.id())) {
            return false;
        }
        IPowerHolder chakra = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(CHAKRA)).orElse(null);
        if (chakra == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        AbilityInstance ability = chakra.getAbilities().get(jutsu.id());
        if (ability == null || !ability.isEnabled()) {
            return false;
        }
        long now = level.m_46467_();
        String cooldownKey = "galdetra:elemental_cooldown_" + jutsu.id();
        // The stored value is an absolute game-time deadline. With 21 ticks left, (21 + 19) / 20
        // gives 2, so the message shows "Ready in 2s."
        long remaining = player.getPersistentData().m_128454_(cooldownKey) - now;
        if (remaining > 0) {
            tell(player, "Ready in " + ((remaining + 19) / 20) + "s.");
            return false;
        }
        EnergyBar bar = chakra.getEnergyBars().get("chakra");
        // JutsuMastery.cost is computed again at the check, in the message and at the charge. All
        // three calls must agree for the check to protect the deduction.
        if (bar == null || bar.get() < JutsuMastery.cost(player, "chakra", jutsu.id(), jutsu.cost)) {
            tell(player, "Not enough chakra (" + JutsuMastery.cost(
                    player, "chakra", jutsu.id(), jutsu.cost) + " required).");
            return false;
        }
        // A range of 0 means the jutsu needs no aimed target. Any other value is both the aim
        // distance and the fallback beam length when nothing is hit.
        int targetRange = switch (jutsu) {
            case EMBER_BRAND, SCORCHING_ORB -> 24;
            case MAGNETIC_ANCHOR -> 24;
            case PARALYSIS_TOUCH, FREEZING_TOUCH -> 4;
            case BLAST_PALM -> 3;
            case SIPHONING_ROOTS -> 12;
            default -> 0;
        };
        LivingEntity target = targetRange > 0 ? aimedTarget(player, targetRange) : null;
        Vec3 lavaGround = null;
        if (jutsu == Jutsu.LAVA_FIELD) {
            // Clips a 10-block ray from the eye along the look vector against block colliders.
            // LavaReleaseJutsus.ground then resolves the ground near that point, using 6.0.
            Vec3 end = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
                    player.m_146892_().m_82549_(player.m_20154_().m_82490_(10)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            lavaGround = LavaReleaseJutsus.ground(player, end, 6.0);
            if (lavaGround == null) {
                tell(player, "Aim at solid ground for Lava Field.");
                return false;
            }
        }
        // Refused when the caster is not below maximum health or already has the given effect, so
        // the heal cannot stack or be wasted.
        if (jutsu == Jutsu.REJUVENATION && (player.m_21223_() >= player.m_21233_()
                || player.m_21023_(MobEffects.f_19605_))) {
            tell(player, "Rejuvenation requires an injury and no active regeneration.");
            return false;
        }
        // Refused only when the caster is at full health and no ally within 6 is both injured and
        // visible. Either one is enough to allow the cast.
        if (jutsu == Jutsu.VITALITY_PULSE && player.m_21223_() >= player.m_21233_()
                && CanonExpansionEvents.allies(player, 6.0).stream()
                .noneMatch(ally -> ally.m_21223_() < ally.m_21233_()
                        && player.m_142582_(ally))) {
            tell(player, "No injured allies within reach.");
            return false;
        }
        // Chakra, the Sharingan copy record and the cooldown are all committed here, before the
        // effect runs and before knowing whether any victim is hit.
        bar.set(bar.get() - JutsuMastery.cost(player, "chakra", jutsu.id(), jutsu.cost));
        SharinganJutsuCopying.performed(player, "chakra", jutsu.id());
        player.getPersistentData().m_128356_(cooldownKey, now + jutsu.cooldown);
        // Players get their state created on demand. Mobs get null, which is never dereferenced
        // because their two jutsus do not use it.
        State state = player instanceof ServerPlayer server
                ? STATES.computeIfAbsent(player.m_20148_(), id -> new State(server)) : null;
        // A targeted jutsu with no target still costs chakra and starts its cooldown. It only
        // draws a particle beam to the aim point and reports success. SCORCHING_ORB is exempt and
        // launches with a null target instead.
        if (target == null && targetRange > 0 && jutsu != Jutsu.SCORCHING_ORB) {
            Vec3 end = JutsuAim.point(player, targetRange);
            JutsuVisuals.handCast(player, false);
            var particle = switch (jutsu) {
                case EMBER_BRAND -> ParticleTypes.f_123744_;
                case PARALYSIS_TOUCH -> ParticleTypes.f_175830_;
                case FREEZING_TOUCH -> ParticleTypes.f_175821_;
                case BLAST_PALM -> ParticleTypes.f_123797_;
                case SIPHONING_ROOTS -> ParticleTypes.f_123748_;
                default -> ParticleTypes.f_123762_;
            };
            beam(player, particle, player.m_146892_(), end);
            return true;
        }
        // Past the missed-target exit, every branch that reads target has a non-null one.
        switch (jutsu) {
            case FLAME_SWEEP -> {
                coneVisual(player, ParticleTypes.f_123744_, 8);
                for (LivingEntity victim : coneTargets(player, 8)) {
                    // The secondary effect is applied only when hit reports the damage landed. The
                    // same pattern holds in the other branches.
                    if (hit(player, jutsu, victim, 10)) victim.m_20254_(4);
                }
            }
            case EMBER_BRAND -> {
                beam(player, ParticleTypes.f_123744_, player.m_146892_(), target.m_146892_());
                if (hit(player, jutsu, target, 6)) {
                    target.m_20254_(6);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160));
                }
            }
            case CLEANSING_WAVE -> {
                cleanse(player);
                // Allies are entities allied in either direction with the caster. 36 is the square
                // of the 6-block box radius used with m_20280_, as in aimedTarget, so this trims
                // the box to a sphere and also requires line of sight.
                for (LivingEntity ally : level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(6), entity -> entity != player
                        && entity.m_6084_() && (player.m_7307_(entity) || entity.m_7307_(player))
                        && player.m_20280_(entity) <= 36 && player.m_142582_(entity))) {
                    cleanse(ally);
                }
                ring(player, ParticleTypes.f_123769_, player.m_20182_().m_82520_(0, 1, 0), 6);
            }
            case UNDERTOW -> {
                ring(player, ParticleTypes.f_123769_, player.m_20182_().m_82520_(0, .3, 0), 7);
                for (LivingEntity victim : enemies(player, player.m_20182_(), 7, true)) {
                    if (hit(player, jutsu, victim, 6)) {
                        // push scales the unit direction from caster to victim, so a negative
                        // strength of -0.8 pulls the victim toward the caster.
                        push(player, victim, -.8);
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    }
                }
            }
            case UPDRAFT -> {
                ring(player, ParticleTypes.f_123796_, player.m_20182_(), 5);
                for (LivingEntity victim : enemies(player, player.m_20182_(), 5, true)) {
                    if (hit(player, jutsu, victim, 5)) {
                        // Adds 0.9 upward to the current velocity instead of replacing it, so
                        // horizontal motion is kept.
                        victim.m_20256_(victim.m_20184_().m_82520_(0, .9, 0));
                        victim.f_19864_ = true;
                    }
                }
            }
            // Ground-only line, 16 long and 1.5 wide, dealing 12 with no burning.
            case FAULT_LINE -> lineAttack(player, jutsu, ParticleTypes.f_123797_, 16, 1.5, 12, true, false);
            case SEISMIC_SENSE -> {
                // Searches 24 blocks without line of sight and marks only enemies that pass the
                // m_20096_ check.
                for (LivingEntity enemy : enemies(player, player.m_20182_(), 24, false)) {
                    if (enemy.m_20096_()) enemy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160));
                }
                ring(player, ParticleTypes.f_123797_, player.m_20182_().m_82520_(0, .1, 0), 8);
            }
            case THUNDERCLAP -> {
                ring(player, ParticleTypes.f_175830_, player.m_20182_().m_82520_(0, 1, 0), 6);
                for (LivingEntity victim : enemies(player, player.m_20182_(), 6, true)) {
                    if (hit(player, jutsu, victim, 9)) {
                        victim.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 100));
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1));
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 80, 1));
                    }
                }
            }
            case PARALYSIS_TOUCH -> {
                particles(player, ParticleTypes.f_175830_, target.m_146892_(), 25, .4);
                if (hit(player, jutsu, target, 8)) {
                    target.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 100));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 5));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 50, 1));
                }
            }
            case BLAST_PALM -> {
                JutsuVisuals.handCast(player, false);
                JutsuVisuals.send(player, JutsuVisuals.Shape.LINE, player.m_146892_()
                        .m_82520_(0, -.5, 0), target.m_20191_().m_82399_(),
                        0xFFF0C5, .12, 4);
                BakutonEffects.flash(player, target.m_20191_().m_82399_(), 1.8);
                if (hit(player, jutsu, target, 18)) push(player, target, 1.5);
            }
            case LAVA_FIELD -> {
                // The lava pool starts at 120 ticks and is pulsed by tickEffects. Casting again
                // replaces the centre and restarts the countdown.
                state.lavaCenter = lavaGround;
                state.lavaTicks = 120;
            }
            case MOLTEN_LANCE -> {
                // The lance starts at the eye and moves 1.5 per tick for up to 12 ticks, so it can
                // travel about 18 blocks before it stops.
                state.lancePosition = player.m_146892_();
                state.lanceVelocity = player.m_20154_().m_82490_(1.5);
                state.lanceTicks = 12;
            }
            case STEAM_BURST -> {
                ring(player, ParticleTypes.f_123796_, player.m_20182_().m_82520_(0, 1, 0), 5);
                for (LivingEntity enemy : enemies(player, player.m_20182_(), 5, true)) {
                    if (hit(player, jutsu, enemy, 8)) {
                        enemy.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60));
                        push(player, enemy, 1);
                    }
                }
            }
            case LASER_CIRCUS -> {
                List<LivingEntity> enemies = enemies(player, player.m_20182_(), 20, true);
                // Keeps enemies whose unit direction from the eye has a dot product of at least
                // 0.5 with the look vector, which is a 60-degree half-angle cone. At most the
                // three nearest are struck.
                enemies.removeIf(entity -> entity.m_146892_().m_82546_(player.m_146892_())
                        .m_82541_().m_82526_(player.m_20154_()) < .5);
                enemies.sort(Comparator.comparingDouble(player::m_20280_));
                for (LivingEntity enemy : enemies.stream().limit(3).toList()) {
                    beam(player, ParticleTypes.f_175830_, player.m_146892_(),
                            enemy.m_20191_().m_82399_());
                    if (hit(player, jutsu, enemy, 10)) {
                        enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
                    }
                }
            }
            case SCORCHING_ORB -> ScorchReleaseJutsus.launch(player, target);
            case GLACIAL_ARMOR -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 160, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 160));
                ring(player, ParticleTypes.f_175821_, player.m_20182_().m_82520_(0, 1, 0), 1);
            }
            case FREEZING_TOUCH -> {
                particles(player, ParticleTypes.f_175821_, target.m_146892_(), 25, .4);
                if (hit(player, jutsu, target, 10)) {
                    // The frozen-ticks value is only raised to 200 when the target passes the
                    // m_142079_ check. A larger existing value is kept.
                    if (target.m_142079_()) target.m_146917_(Math.max(target.m_146888_(), 200));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2));
                }
            }
            case BINDING_POLLEN -> {
                coneVisual(player, ParticleTypes.f_123748_, 8);
                for (LivingEntity victim : coneTargets(player, 8)) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                }
            }
            case SIPHONING_ROOTS -> {
                beam(player, ParticleTypes.f_123748_, player.m_20182_().m_82520_(0, .2, 0), target.m_20182_().m_82520_(0, .2, 0));
                float healthBefore = target.m_21223_();
                // Heals half of the drop in the target's m_21223_ value measured around the hit,
                // clamped to 0..6. A drop from 20 to 8 heals 6, and a drop of 4 heals 2.
                if (hit(player, jutsu, target, 12)) player.m_5634_(Math.min(6, Math.max(0, healthBefore - target.m_21223_()) / 2));
            }
            case IRON_SAND_HAIL -> {
                Vec3 from = player.m_146892_();
                Vec3 end = from.m_82549_(player.m_20154_().m_82490_(12));
                BlockHitResult obstruction = player.m_9236_().m_45547_(new ClipContext(from, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                // The hail ends where the 12-block ray first meets a block, or at full length when
                // it misses. A new cast replaces any volley still running.
                Vec3 to = obstruction.m_6662_() == HitResult.Type.MISS ? end : obstruction.m_82450_();
                state.ironSandHail = new IronSandHail(player, from, to);
                JutsuVisuals.send(player, JutsuVisuals.Shape.IRON_SAND_HAIL, from, to, 0x30343F, 1, 16);
            }
            case MAGNETIC_ANCHOR -> {
                JutsuVisuals.send(player, JutsuVisuals.Shape.MAGNETIC_ANCHOR,
                        target.m_20182_(), target.m_20182_(), 0x30343F, Math.max(.8, target.m_20205_()), 20);
                // Clears horizontal motion and keeps the vertical component only when it is
                // negative, so upward motion is cancelled and a fall continues.
                target.m_20334_(0, Math.min(0, target.m_20184_().f_82480_), 0);
                target.f_19864_ = true;
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 4));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 80, 2));
            }
            case FALSE_DARKNESS -> {
                ring(player, ParticleTypes.f_123762_, player.m_20182_().m_82520_(0, 1, 0), 7);
                for (LivingEntity victim : enemies(player, player.m_20182_(), 7, true)) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100));
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                }
            }
            case REJUVENATION -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160, 1));
                // The deadline is stored as absolute game time, 160 ticks ahead, matching the
                // length of the effect applied above.
                player.getPersistentData().m_128356_(
                        "galdetra:yang_rejuvenation_until", now + 160);
                YangReleaseSupport.visual(player, JutsuVisuals.Shape.YANG_HEAL);
            }
            case VITALITY_PULSE -> {
                player.m_5634_(8);
                YangReleaseSupport.visual(player, JutsuVisuals.Shape.YANG_HEAL);
                for (LivingEntity ally : CanonExpansionEvents.allies(player, 6.0)) {
                    if (player.m_142582_(ally) && ally.m_21223_() < ally.m_21233_()) {
                        ally.m_5634_(8);
                        YangReleaseSupport.visual(ally, JutsuVisuals.Shape.YANG_HEAL);
                        JutsuVisuals.send(player, JutsuVisuals.Shape.LINE,
                                player.m_20191_().m_82399_(), ally.m_20191_().m_82399_(),
                                0x69F5AD, .04, 12);
                    }
                }
                // Draws a 6-radius ring, matching the 6.0 ally search radius.
                JutsuVisuals.send(player, JutsuVisuals.Shape.RING, player.m_20182_().m_82520_(
                        0, .1, 0), player.m_20182_(), 0x69F5AD, 6, 16);
            }
            case SUBSTITUTION -> {
                state.origami = false;
                // 120 ticks match the 6 seconds in the message, at the 20 ticks per second the
                // cooldown text uses.
                state.substitutionTicks = 120;
                tell(player, "Substitution ready for 6 seconds.");
            }
        }
        return true;
    }

    /**
     * Requires the player to pass m_6084_, to fail m_5833_ and m_213877_, and to have Blue
     * Rinnegan among SharinganPowerProvider's active powers.
     */
    private static boolean blueActive(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_213877_()
                && SharinganPowerProvider.activePowers(player).contains(BLUE);
    }

    /**
     * Arms the Blue Rinnegan substitution. Unlike chakra jutsus it has no cooldown, and it pays a
     * base cost of 100 from the NormalChakra bar, adjusted under the Blue Rinnegan key.
     */
    static boolean castOrigami(ServerPlayer player) {
        AbilityInstance replacement = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(BLUE))
                .map(h -> h.getAbilities().get("origami_replacement")).orElse(null);
        if (!blueActive(player) || replacement == null || !replacement.isUnlocked()
                || !replacement.isEnabled()) {
            return false;
        }
        EnergyBar bar = NormalChakra.get(player);
        int cost = JutsuMastery.cost(player, BLUE.toString(), "origami_replacement", 100);
        if (bar == null || bar.get() < cost) {
            tell(player, "Not enough chakra (" + cost + " required).");
            return false;
        }
        State state = STATES.get(player.m_20148_());
        // Uses the same rebuild rule as the tick handler, so arming always lands on a State for
        // the current player object and dimension.
        if (state == null || state.owner != player
                || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            state = new State(player);
            STATES.put(player.m_20148_(), state);
        }
        bar.set(bar.get() - cost);
        state.origami = true;
        state.substitutionTicks = 120;
        JutsuMastery.performed(player, BLUE, "origami_replacement");
        tell(player, "Origami Replacement ready for 6 seconds.");
        return true;
    }

    /**
     * True only while an origami substitution is armed with ticks left, for this exact player
     * object and dimension, and Blue Rinnegan is still active.
     */
    public static boolean origamiArmed(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.owner == player && state.origami
                && state.substitutionTicks > 0
                && state.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                && blueActive(player);
    }

    /**
     * Removes three specific effects from the entity, after calling m_20095_ on it.
     */
    private static void cleanse(LivingEntity entity) {
        entity.m_20095_();
        entity.m_21195_(MobEffects.f_19614_);
        entity.m_21195_(MobEffects.f_19615_);
        entity.m_21195_(MobEffects.f_19610_);
    }

    /**
     * Starts from enemies within range that are in line of sight. An enemy is kept only if at
     * least one of five block-clipped lanes passes through its bounding box, using a capsule
     * radius of 0.045. The outer lanes add 0.44 of the sideways vector before normalising, which
     * is about 24 degrees off-axis for a level look.
     */
    private static List<LivingEntity> coneTargets(LivingEntity player, double range) {
        List<LivingEntity> targets = enemies(player, player.m_20182_(), range, true);
        Vec3 forward = player.m_20154_();
        // A horizontal vector at right angles to the look direction. Looking straight up or down
        // makes it near zero, and all five lanes then collapse into one.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82541_();
        targets.removeIf(entity -> {
            for (int lane = -2; lane <= 2; lane++) {
                Vec3 from = player.m_146892_();
                Vec3 to = from.m_82549_(forward.m_82549_(side.m_82490_(lane * .22)).m_82541_().m_82490_(range));
                to = player.m_9236_().m_45547_(new ClipContext(
                        from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
                if (AbilityCollision.intersectsCapsule(entity.m_20191_(), from, to, .045)) {
                    return false;
                }
            }
            return true;
        });
        return targets;
    }

    /**
     * Draws the same five block-clipped lanes that coneTargets tests, so what is shown matches
     * what can be hit.
     */
    private static void coneVisual(LivingEntity player, ParticleOptions particle, double range) {
        Vec3 forward = player.m_20154_();
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82541_();
        for (int lane = -2; lane <= 2; lane++) {
            Vec3 from = player.m_146892_();
            Vec3 to = from.m_82549_(forward.m_82549_(side.m_82490_(lane * .22)).m_82541_().m_82490_(range));
            to = player.m_9236_().m_45547_(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            beam(player, particle, from, to);
        }
    }

    /**
     * With groundOnly the direction is flattened and starts 0.25 above the feet, and only victims
     * passing m_20096_ are hit. The block-clipped segment, widened by the shape's beam radius,
     * decides who is struck out of the enemies within range of the player.
     */
    private static void lineAttack(LivingEntity player, Jutsu jutsu, ParticleOptions particle,
                                   double range, double width, float damage,
                                   boolean groundOnly, boolean burning) {
        Vec3 direction = player.m_20154_();
        if (groundOnly) direction = new Vec3(direction.f_82479_, 0, direction.f_82481_).m_82541_();
        Vec3 from = groundOnly ? player.m_20182_().m_82520_(0, .25, 0) : player.m_146892_();
        Vec3 to = from.m_82549_(direction.m_82490_(range));
        to = player.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        JutsuVisuals.Shape shape = particle.m_6012_() == ParticleTypes.f_175830_
                ? JutsuVisuals.Shape.LIGHTNING : JutsuVisuals.Shape.LINE;
        double radius = JutsuVisualBounds.beamRadius(shape, width);
        JutsuVisuals.send(player, shape, from, to, JutsuVisuals.color(particle), width, 6);
        for (LivingEntity victim : enemies(player, player.m_20182_(), range, true)) {
            if (groundOnly && !victim.m_20096_()) continue;
            if (!AbilityCollision.intersectsCapsule(victim.m_20191_(), from, to, radius)) continue;
            if (hit(player, jutsu, victim, damage)) {
                if (burning) victim.m_20254_(4);
                if (groundOnly) victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
            }
        }
    }

    /**
     * Advances every timed effect by one tick. It is called only from the player tick, so timers
     * stop while a player has no state.
     */
    private static void tickEffects(State state) {
        ServerPlayer player = state.owner;
        if (state.substitutionTicks > 0) state.substitutionTicks--;
        if (state.ironSandHail != null) {
            tickIronSandHail(player, state.ironSandHail);
            // Age 16 matches the cap in tickIronSandHail, so the volley is dropped right after its
            // final step.
            if (state.ironSandHail.age >= 16) state.ironSandHail = null;
        }
        if (state.lanceTicks > 0) {
            state.lanceTicks--;
            Vec3 direction = state.lanceVelocity.m_82541_();
            Vec3 end = state.lancePosition.m_82549_(state.lanceVelocity);
            // Sweeps a 0.16 box from 0.9 behind the current position to 1.1 past this tick's end,
            // so thin targets between steps are not skipped. Candidates must be enemies with a
            // clear block path from the lance.
            HitResult contact = AbilityCollision.sweep(player.m_9236_(), player,
                    state.lancePosition.m_82546_(direction.m_82490_(.9)),
                    end.m_82549_(direction.m_82490_(1.1)), new Vec3(.16, .16, .16),
                    entity -> entity instanceof LivingEntity candidate
                            && enemy(player, candidate)
                            && clear(player, state.lancePosition, candidate.m_20191_().m_82399_()));
            if (contact.m_6662_() != HitResult.Type.MISS) {
                // Any contact, entity or block, pulls the tip back to the impact point and ends
                // the lance, and the burst below is then drawn there.
                end = contact.m_82450_().m_82546_(direction.m_82490_(1.1));
                state.lanceTicks = 0;
                if (contact instanceof EntityHitResult hitResult
                        && hitResult.m_82443_() instanceof LivingEntity victim
                        && hit(player, Jutsu.MOLTEN_LANCE, victim, 20)) {
                    victim.m_20254_(4);
                }
            }
            JutsuVisuals.send(player, JutsuVisuals.Shape.MOLTEN_LANCE,
                    state.lancePosition, end, 0xFF6415, .5, 2);
            if (state.lanceTicks == 0) {
                JutsuVisuals.send(player, JutsuVisuals.Shape.LAVA_BURST, end, end, 0xFF6415, 1.4, 12);
            }
            state.lancePosition = end;
        }
        if (state.lavaTicks > 0) {
            state.lavaTicks--;
            // lavaTicks is decremented before the check, so a 120-tick field pulses at 110, 100
            // and so on down to 0, which is 12 pulses.
            if (state.lavaTicks % 10 == 0) {
                JutsuVisuals.send(player, JutsuVisuals.Shape.LAVA_POOL,
                        state.lavaCenter, state.lavaCenter, 0xFF681C, 5, 12);
                for (LivingEntity enemy : enemies(player, state.lavaCenter, 5, false)) {
                    // The sphere search from enemies is narrowed to a 5-radius cylinder 0.15 tall.
                    // A clear ray from half a block above the centre is also required.
                    if (!ElementalVisualBounds.intersectsCylinder(
                            enemy.m_20191_(), state.lavaCenter, 5, .15)) continue;
                    if (clear(player, state.lavaCenter.m_82520_(0, .5, 0), enemy.m_20191_().m_82399_())
                            && hit(player, Jutsu.LAVA_FIELD, enemy, 3)) {
                        enemy.m_20254_(2);
                        enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1));
                    }
                }
            }
        }
    }

    /**
     * Each call covers the time window from age to age plus one, then advances age. The victim
     * search uses the union of that window's motion bounds, and each motion is then tested exactly
     * against the victim's box.
     */
    static void tickIronSandHail(LivingEntity owner, IronSandHail hail) {
        if (hail.age >= 16) return;
        List<IronSandHailGeometry.Motion> motions = hail.pattern.motions(hail.age, ++hail.age);
        if (motions.isEmpty()) return;
        AABB bounds = motions.get(0).bounds();
        for (IronSandHailGeometry.Motion motion : motions) bounds = bounds.m_82367_(motion.bounds());
        for (LivingEntity victim : owner.m_9236_().m_6443_(
                LivingEntity.class, bounds, entity -> !hail.victims.contains(entity.m_20148_())
                        && enemy(owner, entity) && owner.m_142582_(entity))) {
            if (motions.stream().noneMatch(motion -> motion.hits(victim.m_20191_()))) continue;
            // The victim is recorded before damage is attempted, so a hit that was refused still
            // counts as used for this volley.
            hail.victims.add(victim.m_20148_());
            if (hit(owner, Jutsu.IRON_SAND_HAIL, victim, 12)) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 2));
            }
        }
    }

    /**
     * Consumes an armed substitution when a living enemy, as judged by WaterReleaseJutsus.enemy,
     * damages the player. It tries eight headings at 45-degree steps starting from the player's
     * yaw, teleports to the first one where landing finds a spot, disarms, and cancels the damage.
     * If no heading works, the damage goes through and the substitution stays armed.
     */
    @SubscribeEvent
    public static void substituteOnHit(LivingHurtEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getAmount() <= 0) return;
        State state = STATES.get(player.m_20148_());
        if (state == null || state.owner != player || state.substitutionTicks <= 0
                || !player.m_6084_() || player.m_5833_()
                || !state.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || !WaterReleaseJutsus.enemy(player, attacker)) {
            return;
        }
        if (state.origami && !blueActive(player)) {
            state.substitutionTicks = 0;
            return;
        }
        // The holder is looked up only to require that it exists. No chakra is charged at trigger
        // time.
        IPowerHolder cost = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(state.origami ? BLUE : CHAKRA)).orElse(null);
        if (cost == null) return;
        // Try eight directions around the player's facing until one has a safe landing spot.
        for (int i = 0; i < 8; i++) {
            // The yaw is converted to radians and stepped by pi/4. Each direction (-sin, 0, cos)
            // is a horizontal unit vector.
            double angle = player.m_146908_() * Math.PI / 180 + i * Math.PI / 4;
            Vec3 destination = landing(player, new Vec3(-Math.sin(angle), 0, Math.cos(angle)), 6);
            if (destination == null) continue;
            BlockPos decoy = player.m_20183_();
            Vec3 departed = player.m_20182_();
            if (!state.origami) {
                particles(player, ParticleTypes.f_123759_,
                        departed.m_82520_(0, 1, 0), 35, .5);
            }
            // The teleport is sent through the player's f_8906_ connection with yaw and pitch
            // kept. f_19789_ is then zeroed.
            player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0;
            state.substitutionTicks = 0;
            if (state.origami) {
                JutsuVisuals.send(player, JutsuVisuals.Shape.ORIGAMI_REPLACEMENT,
                        departed.m_82520_(0, .9, 0), departed.m_82520_(0, .9, 0), 0xF4FAFF, 1, 20);
                JutsuVisuals.send(player, JutsuVisuals.Shape.ORIGAMI_REPLACEMENT,
                        destination.m_82520_(0, .9, 0), destination.m_82520_(0, .9, 0), 0xF4FAFF, .45, 12);
            } else {
                // The non-origami variant leaves a temporary block at the old block position,
                // placed with a value of 30.
                TemporaryJutsuBlocks.place(player.m_284548_(), decoy,
                        Blocks.f_49999_.m_49966_(), 30);
                particles(player, ParticleTypes.f_123759_,
                        destination.m_82520_(0, 1, 0), 16, .3);
            }
            event.setCanceled(true);
            return;
        }
    }

    /**
     * Walks from 1 to range blocks along direction and stops at the first step that fails a
     * loaded, border, collision or liquid test. It returns the farthest passing step at distance 2
     * or more whose block below passes m_280296_, or null if none does.
     */
    private static Vec3 landing(ServerPlayer player, Vec3 direction, int range) {
        Vec3 result = null;
        for (int distance = 1; distance <= range; distance++) {
            Vec3 position = player.m_20182_().m_82549_(direction.m_82490_(distance));
            BlockPos block = BlockPos.m_274446_(position);
            AABB box = player.m_20191_().m_82383_(position.m_82546_(player.m_20182_()));
            if (!player.m_284548_().m_46805_(block)
                    || !player.m_9236_().m_6857_().m_61935_(box)
                    || !player.m_9236_().m_45756_(player, box)
                    || player.m_9236_().m_46855_(box)) break;
            if (distance >= 2 && player.m_9236_().m_8055_(block.m_7495_()).m_280296_()) result = position;
        }
        return result;
    }

    /**
     * A mob uses its current m_5448_ target, and only if that target is a visible enemy within
     * range, compared as squared distance. A player gets the nearest enemy whose box, grown by
     * 0.3, intersects the look ray.
     */
    private static LivingEntity aimedTarget(LivingEntity player, double range) {
        if (player instanceof Mob mob) {
            LivingEntity target = mob.m_5448_();
            return enemy(player, target)
                    && player.m_20280_(target) <= range * range
                    && player.m_142582_(target) ? target : null;
        }
        return enemies(player, player.m_20182_(), range, true).stream().filter(entity ->
                entity.m_20191_().m_82400_(.3).m_82371_(
                        player.m_146892_(),
                        player.m_146892_().m_82549_(player.m_20154_().m_82490_(range))).isPresent())
                .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * A RashomonBarrier block overrides everything. The candidate must be another entity, pass the
     * m_6084_ and m_5833_ checks, and not be allied either way. A player candidate must fail
     * m_7500_. When both are players, m_7099_ and the server's m_129799_ flag must also hold,
     * because && binds tighter than ||.
     */
    private static boolean enemy(LivingEntity player, LivingEntity candidate) {
        if (candidate != null && RashomonBarrier.blocks(player, candidate)) return false;
        return candidate != null && candidate != player && candidate.m_6084_()
                && !candidate.m_5833_() && !player.m_7307_(candidate)
                && !candidate.m_7307_(player)
                && (!(candidate instanceof Player other) || (!other.m_7500_()
                && (!(player instanceof Player attacker) || attacker.m_7099_(other)
                && player.m_20194_() != null && player.m_20194_().m_129799_())));
    }

    /**
     * The cube search around center is narrowed to a sphere by AbilityCollision. A line-of-sight
     * check is applied only when requested.
     */
    private static List<LivingEntity> enemies(LivingEntity player, Vec3 center,
                                               double radius, boolean lineOfSight) {
        return ((ServerLevel) player.m_9236_()).m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), candidate ->
                        enemy(player, candidate)
                                && AbilityCollision.intersectsSphere(candidate, center, radius)
                                && (!lineOfSight || player.m_142582_(candidate)));
    }

    /**
     * The damage source comes from the caster and is typed by the jutsu's family, and the amount
     * is scaled by mastery strength. The boolean result decides whether follow-up effects are
     * applied.
     */
    private static boolean hit(LivingEntity player, Jutsu jutsu, LivingEntity victim, float amount) {
        var source = JutsuDamage.typed(player.m_269291_().m_269104_(player, player), jutsu.family());
        return victim.m_6469_(source, JutsuMastery.strength(player, "chakra", jutsu.id(), amount));
    }

    /**
     * Replaces the victim's velocity with a horizontal push of the given strength plus 0.25
     * upward. Strength 1.5 gives 1.5 horizontally and 0.25 up.
     */
    private static void push(LivingEntity player, LivingEntity victim, double strength) {
        Vec3 direction = victim.m_20182_().m_82546_(player.m_20182_())
                .m_82542_(1, 0, 1).m_82541_().m_82490_(strength).m_82520_(0, .25, 0);
        victim.m_20256_(direction);
        victim.f_19864_ = true;
    }

    /**
     * True when a block-collider ray ignoring fluids reaches to without hitting anything.
     */
    private static boolean clear(LivingEntity player, Vec3 from, Vec3 to) {
        return player.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Sends one visual packet and also spawns server particles at two points per block. A
     * 3.2-block beam gives ceil(6.4) = 7 steps and so 8 points, and a zero-length beam still
     * spawns 2.
     */
    private static void beam(LivingEntity player, ParticleOptions particle, Vec3 from, Vec3 to) {
        JutsuVisuals.send(player, particle.m_6012_() == ParticleTypes.f_175830_
                ? JutsuVisuals.Shape.LIGHTNING : JutsuVisuals.Shape.LINE,
                from, to, JutsuVisuals.color(particle), .045, 6);
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) * 2));
        for (int i = 0; i <= steps; i++) {
            particles(player, particle, from.m_165921_(to, (double) i / steps), 1, .03);
        }
    }

    /**
     * 40 points spaced pi/20 apart close one full circle of the given radius in the horizontal
     * plane.
     */
    private static void ring(LivingEntity player, ParticleOptions particle, Vec3 center, double radius) {
        JutsuVisuals.send(player, JutsuVisuals.Shape.IMPACT, center, center,
                JutsuVisuals.color(particle), radius, 10);
        for (int i = 0; i < 40; i++) {
            particles(player, particle, center.m_82520_(
                    Math.cos(i * Math.PI / 20) * radius, 0, Math.sin(i * Math.PI / 20) * radius), 1, .1);
        }
    }

    private static void particles(LivingEntity player, ParticleOptions particle,
                                  Vec3 position, int count, double spread) {
        ((ServerLevel) player.m_9236_()).m_8767_(particle, position.f_82479_, position.f_82480_, position.f_82481_,
                count, spread, spread, spread, .02);
    }

    /**
     * Only server players are messaged, so mob casts fail without any feedback.
     */
    private static void tell(LivingEntity player, String message) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(Component.m_237113_(message), true);
        }
    }

    /**
     * Drops the state so a running lance, lava field or armed substitution does not carry over to
     * the next session.
     */
    @SubscribeEvent
    public static void logoutElementalJutsu(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * The tick handler would also rebuild the state on a dimension mismatch. Removing it here
     * stops timed effects at once.
     */
    @SubscribeEvent
    public static void travelElementalJutsu(PlayerEvent.PlayerChangedDimensionEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * Empties every state so nothing from this server run survives into the next one.
     */
    @SubscribeEvent
    public static void stopElementalJutsu(ServerStoppingEvent event) {
        STATES.clear();
    }
}
