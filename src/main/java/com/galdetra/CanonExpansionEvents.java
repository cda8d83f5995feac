/*
 * Runs a set of jutsu for server-side living entities. Each player tick polls every
 * CanonExpansionJutsu ability, casts it once when it becomes enabled, and advances that caster's
 * lingering fields and moving bolts. Per-entity State lives in the static STATES map keyed by
 * UUID; it is rebuilt whenever the entity object or its dimension changes, and death, logout,
 * dimension change and server stop drop it. cast checks availability, cooldown, chakra and a cap
 * on live effects before executeScoped applies the instant part and queues Field or Bolt records.
 * tickEffects then updates those records until they expire or their power source stops being
 * available, and the hurt and damage handlers add melee bonuses and chakra drain for the fist
 * fields.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class CanonExpansionEvents {
    /**
     * Persistent-data key holding the chakra banked by the first Hundred Healings tap.
     * castCreationRebirth reads it as an int, and a value above zero switches the next tap from
     * charging to healing.
     */
    private static final String CREATION_REBIRTH_CHARGE = "galdetra:creation_rebirth_chakra";
    /**
     * Duration in ticks of the active effect applied when the stored charge is released; 200 ticks
     * is 10 seconds at 20 ticks per second.
     */
    private static final int CREATION_REBIRTH_ACTIVE_TICKS = 200;
    private CanonExpansionEvents() {}

    /**
     * Per-caster state keyed by entity UUID, in a plain HashMap touched only from event handlers
     * and the static helpers they call. state() replaces an entry whose owner object or dimension
     * no longer matches, so an entry left by an earlier entity instance with the same UUID is
     * never reused.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Holds one caster's edge-trigger set, its live fields and its live bolts. The dimension id is
     * captured at construction so that state() can detect a move between levels and start over.
     */
    private static final class State {
        final LivingEntity owner;
        final ResourceLocation dimension;
        /**
         * Jutsu whose ability was enabled at the last poll. A jutsu is cast only when it enters
         * this set, so an ability left enabled does not recast every tick.
         */
        final EnumSet<CanonExpansionJutsu> pressed = EnumSet.noneOf(CanonExpansionJutsu.class);
        final List<Field> fields = new ArrayList<>();
        final List<Bolt> bolts = new ArrayList<>();
        State(LivingEntity p) { owner = p; dimension = p.m_9236_().m_46472_().m_135782_(); }
    }
    /**
     * A lingering effect that updateField advances once per tick until age passes duration or the
     * update returns false. origin is the anchor chosen at cast time and casterOrigin is where the
     * caster stood then; target is null for area and structure fields, and equals the caster for
     * self buffs.
     */
    private static final class Field {
        final CanonExpansionJutsu j;
        /**
         * Power id resolved once at cast through power(). Availability checks and mastery scaling
         * use it, so the field keeps depending on the source it was cast from.
         */
        final String power;
        final Vec3 origin, casterOrigin;
        final LivingEntity target;
        final int duration;
        /**
         * Used only by C4 Karura: exposed collects the entities that breathed the cloud, and
         * dispelled holds UUIDs freed by electrocution, which are never added to exposed again.
         */
        final Map<UUID, LivingEntity> exposed = new HashMap<>();
        final Set<UUID> dispelled = new HashSet<>();
        int age;
        /**
         * Quicklime binding: once the target gets wet, hardened flips to true and hardenedAt pins
         * the target to where it stood at that moment.
         */
        boolean hardened;
        Vec3 hardenedAt;
        /**
         * Current C3 bomb position. It is null until the first update, which places the bomb by
         * probing upward for a ceiling.
         */
        Vec3 bombPosition;
        Field(LivingEntity p, CanonExpansionJutsu j, Vec3 origin, LivingEntity target, int duration) {
            this.j = j; this.power = power(p, j);
            this.origin = origin; this.casterOrigin = p.m_20182_(); this.target = target; this.duration = duration;
        }
    }
    /**
     * A moving projectile that updateBolt advances each tick for at most 40 ticks. hit records the
     * UUIDs already struck, so a piercing bolt damages each entity only once.
     */
    private static final class Bolt {
        final CanonExpansionJutsu j; final String power; final LivingEntity target;
        final Set<UUID> hit = new HashSet<>(); Vec3 position, velocity; int age;
        Bolt(LivingEntity owner, CanonExpansionJutsu j, Vec3 pos, Vec3 velocity, LivingEntity target) {
            this.j = j; this.power = power(owner, j); position = pos; this.velocity = velocity; this.target = target;
        }
    }

    /**
     * Looks up the caster's holder for galdetra:<power> through the Palladium power handler. It
     * returns null when the entity has no handler or SasukePowerAccess finds nothing.
     */
    private static IPowerHolder holder(LivingEntity p, String power) {
        return PowerManager.getPowerHandler(p).map(h ->
                SasukePowerAccess.holder(h.getPowerHolders(), new ResourceLocation("galdetra", power))).orElse(null);
    }
    /**
     * Chooses which power holder backs a jutsu, and the branch order matters. A demon-active
     * player's Super Mini Beast Ball is redirected to the current bomb power. Nine-tails jutsu
     * switch to the ten_tails_jinchuriki holder in ten-tails mode, and rinnegan jutsu pass their
     * ability id to the lookup. Izanami uses the shared Mangekyo lookup, and everything else uses
     * j.power directly.
     */
    private static IPowerHolder holder(LivingEntity p, CanonExpansionJutsu j) {
        if (j == CanonExpansionJutsu.SUPER_MINI_BEAST_BALL
                && p instanceof Player player && ChakraModeEvents.demonActive(player)) {
            String beast = BeastRasenganAccess.bombPower(player);
            // When the player has no bomb power there is no holder, so the jutsu becomes
            // unavailable and energy() returns null.
            return beast == null ? null : holder(p, beast);
        }
        if ("nine_tails_jinchuriki".equals(j.power) && p instanceof Player player
                && ChakraModeEvents.mode(player) == ChakraModeEvents.TEN_TAILS_MODE) return holder(p, "ten_tails_jinchuriki");
        if ("rinnegan".equals(j.power))
            return PowerManager.getPowerHandler(p).map(h -> SasukePowerAccess.holder(h.getPowerHolders(),
                    new ResourceLocation("galdetra", j.power), j.id())).orElse(null);
        return j == CanonExpansionJutsu.IZANAMI
                ? SharedMangekyoAbilities.holder(p, j.id()) : holder(p, j.power);
    }
    /**
     * Resolves the power id stored on fields and bolts and handed to mastery scaling. It falls
     * back to j.power when there is no holder. The holder's real power path is used only for the
     * demon-mode beast ball or for an inherited Outer Path source; every other source keeps the
     * jutsu's declared power name.
     */
    private static String power(LivingEntity p, CanonExpansionJutsu j) {
        IPowerHolder h = holder(p, j);
        if (h == null) return j.power;
        ResourceLocation source = h.getPower().getId();
        if (j == CanonExpansionJutsu.SUPER_MINI_BEAST_BALL
                && p instanceof Player player && ChakraModeEvents.demonActive(player))
            return source.m_135815_();
        return SasukePowerAccess.isInheritedOuterPathSource(source) ? source.m_135815_() : j.power;
    }

    /** Sources inherited through the Outer Path must be active and have the ability unlocked. */
    private static boolean available(LivingEntity p, CanonExpansionJutsu j, String source) {
        // A source that is not inherited falls back to the ordinary check. An inherited source
        // must be active, and its own holder must have this ability unlocked; any missing link in
        // the Optional chain yields false.
        if (!SasukePowerAccess.isInheritedOuterPathSource(new ResourceLocation("galdetra", source)))
            return available(p, j);
        return SasukePowerAccess.hasActiveSource(p, new ResourceLocation("galdetra", source))
                && PowerManager.getPowerHandler(p).map(h -> h.getPowerHolders()
                .get(new ResourceLocation("galdetra", source)))
                .map(h -> h.getAbilities().get(j.id())).map(a -> a.isUnlocked()).orElse(false);
    }
    /**
     * Returns the caster's normal chakra bar, but only when some holder backs the jutsu. cast
     * treats a null result as not enough chakra.
     */
    static EnergyBar energy(LivingEntity p, CanonExpansionJutsu j) {
        return holder(p, j) == null ? null : NormalChakra.get(p);
    }
    /**
     * Requires the backing holder to have the ability unlocked. The beast ball also needs the
     * holder's power path to equal the player's current bomb power. Jinchuriki powers need
     * BeastRasenganAccess permission for players, or a matching NPC beast power for mobs; all
     * other powers pass.
     */
    static boolean available(LivingEntity p, CanonExpansionJutsu j) {
        IPowerHolder h = holder(p, j);
        AbilityInstance a = h == null ? null : h.getAbilities().get(j.id());
        if (a == null || !a.isUnlocked()) return false;
        if (j == CanonExpansionJutsu.SUPER_MINI_BEAST_BALL && p instanceof Player player)
            return h.getPower().getId().m_135815_().equals(BeastRasenganAccess.bombPower(player));
        return !j.power.endsWith("_jinchuriki")
                || (p instanceof Player user ? BeastRasenganAccess.canUsePower(user, j.power)
                : j.power.equals(NpcJutsuCasting.beastPower(p)));
    }

    /**
     * Returns this entity's State, creating a fresh one when none exists, when the stored owner is
     * a different object with the same UUID, or when the entity's dimension differs from the
     * recorded one. A replacement silently discards every live field and bolt of the old state.
     */
    private static State state(LivingEntity p) {
        State s = STATES.get(p.m_20148_());
        if (s == null || s.owner != p || !s.dimension.equals(p.m_9236_().m_46472_().m_135782_()))
            STATES.put(p.m_20148_(), s = new State(p));
        return s;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the logical server runs. A dead or spectating player loses all
        // live effects at once through clear.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        if (!p.m_6084_() || p.m_5833_()) { clear(p); return; }
        State s = state(p);
        // Effects advance before the polling loop, so a field queued by a cast this tick gets its
        // first update on the next tick.
        tickEffects(p);
        for (CanonExpansionJutsu j : CanonExpansionJutsu.values()) {
            // Yin Release jutsu and the two Rasengan variants are skipped, because cast delegates
            // or refuses them and a press would have nothing to trigger here.
            if (YinReleaseJutsus.handles(j.id()) || j == CanonExpansionJutsu.MAGNET_RASENGAN
                    || j == CanonExpansionJutsu.PLANETARY_RASENGAN) continue;
            IPowerHolder h = holder(p, j);
            AbilityInstance a = h == null ? null : h.getAbilities().get(j.id());
            boolean active = a != null && a.isUnlocked() && a.isEnabled();
            // EnumSet.add returns true only when the jutsu was not already in the set, so cast
            // runs once per activation. A cast that fails still leaves the jutsu marked, so the
            // ability must be disabled and enabled again to retry.
            if (active && s.pressed.add(j)) cast(p, j);
            // Dropping the jutsu from the set while the ability is inactive re-arms the trigger.
            if (!active) s.pressed.remove(j);
        }
    }

    /** Advances active fields and bolts, dropping those whose source is no longer available. */
    static void tickEffects(LivingEntity p) {
        // Keeps the caster as the Full Counter source while every field and bolt updates.
        // try-with-resources closes the scope even if an update throws.
        try (var fullCounterSource = FullCounter.source(p)) {
            State s = state(p);
            // A field is removed when its recorded power is unavailable or updateField returns
            // false. The short-circuit means an unavailable field is not updated on its last tick.
            s.fields.removeIf(f -> !available(p, f.j, f.power) || !updateField(s, f));
            // The Twin Lion Fists marker effect comes off once no lion field remains, which also
            // ends the melee bonus and the drain that both key off that effect.
            if (s.fields.stream().noneMatch(f -> f.j == CanonExpansionJutsu.TWIN_LION_FISTS))
                p.m_21195_(GaldeTra.TWIN_LION_FISTS_ACTIVE.get());
            // Bolts are processed after fields, so a bolt launched by a C2 dragon field this tick
            // moves in the same tick.
            s.bolts.removeIf(b -> !available(p, b.j, b.power) || !updateBolt(s, b));
        }
    }

    /**
     * Validates and performs one cast, returning true only when it took effect. The checks run in
     * this order: Yin Release delegation, the refused Rasengan variants, alive and not spectating,
     * availability, the Hundred Healings charge path, water for Melting Apparition, cooldown,
     * chakra, per-jutsu prerequisites and the effect cap. Chakra, cooldown and Sharingan copying
     * are applied only after execute succeeds.
     */
    static boolean cast(LivingEntity p, CanonExpansionJutsu j) {
        if (YinReleaseJutsus.handles(j.id())) return YinReleaseJutsus.cast(p, j.id());
        if (j == CanonExpansionJutsu.MAGNET_RASENGAN || j == CanonExpansionJutsu.PLANETARY_RASENGAN) return false;
        if (!p.m_6084_() || p.m_5833_() || !available(p, j)) return false;
        // Hundred Healings uses its own two-tap charge flow and never reaches the generic cost and
        // cooldown code below.
        if (j == CanonExpansionJutsu.HUNDRED_HEALINGS) return castCreationRebirth(p);
        if (j == CanonExpansionJutsu.MELTING_APPARITION && p.m_20069_()) {
            tell(p, "Leave the water before spitting lava.");
            return false;
        }
        // The cooldown expiry is stored as an absolute game time in the entity's persistent data.
        // A missing key reads as zero, so a jutsu that was never used is not blocked.
        String key = "galdetra:canon_expansion_cooldown_" + j.id();
        long now = p.m_9236_().m_46467_();
        if (p.getPersistentData().m_128454_(key) > now) {
            tell(p, "This technique is still cooling down.");
            return false;
        }
        EnergyBar bar = energy(p, j);
        String source = power(p, j);
        // The cost comes from JutsuMastery for the resolved source. Affordability is judged
        // against YachihokoJutsus.available(p), and a null bar also refuses the cast.
        int cost = JutsuMastery.cost(p, source, j.id(), j.cost);
        if (bar == null || YachihokoJutsus.available(p) < cost) {
            tell(p, "Not enough chakra (" + cost + " required).");
            return false;
        }
        // Picks the nearest enemy on the aim line up to j.range, before any prerequisite check;
        // the result is null when nothing qualifies or the range is zero or less.
        LivingEntity target = aimed(p, j.range);
        if (j == CanonExpansionJutsu.HUNDRED_HEALINGS && p.m_21223_() >= p.m_21233_()) {
            tell(p, "You are already at full health.");
            return false;
        }
        // Mirror Heaven and Earth needs at least one of the four impairments on the caster,
        // otherwise nothing could be reflected.
        if (j == CanonExpansionJutsu.MIRROR_HEAVEN_EARTH
                && impairments().stream().noneMatch(p::m_21023_)) {
            tell(p, "There is no impairment to reflect.");
            return false;
        }
        State s = state(p);
        // The cast is refused only when more than 64 effects are live, so a cast at exactly 64
        // still proceeds, and a volley such as Iron Sand Drizzle can then add 9 bolts at once.
        if (s.fields.size() + s.bolts.size() > 64) {
            tell(p, "Wait for your active techniques to finish.");
            return false;
        }
        // A false result from execute charges nothing, for example when no landing spot, barrier
        // space or ground was found.
        if (!execute(s, j, target)) return false;
        bar.set(bar.get() - cost);
        // Stores the expiry: a 100-tick cooldown cast at game time 5000 writes 5100, and the check
        // above refuses casts until the game time passes 5100.
        p.getPersistentData().m_128356_(key, now + j.cooldown);
        SharinganJutsuCopying.performed(p, source, j.id());
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 0.65F, 1.1F);
        return true;
    }

    /** Runs the cast with the caster as the Full Counter source. */
    private static boolean execute(State s, CanonExpansionJutsu j, LivingEntity target) {
        // The Full Counter scope wraps only the instant part of the cast; lingering effects reopen
        // it each tick in tickEffects.
        try (var scope = FullCounter.source(s.owner)) { return executeScoped(s, j, target); }
    }

    /**
     * Applies the instant part of a jutsu and queues any lingering Field or Bolt. It returns false
     * only for refusals that must not cost chakra: no rift landing, no barrier space, no ground,
     * and Magnet Rasengan, Planetary Rasengan and Hundred Healings, which are handled elsewhere.
     */
    private static boolean executeScoped(State s, CanonExpansionJutsu j, LivingEntity target) {
        LivingEntity p = s.owner;
        // These targeted jutsu still succeed without a target. They draw a line to the aimed point
        // and play the hand-cast visual, so chakra and cooldown are spent on a miss.
        if (target == null) switch (j) {
            case QUICKLIME_CONGEALING, SHADOW_IMITATION, BRINGER_OF_DARKNESS, KURAMA_CHAKRA_ARMS,
                    MOUNTAIN_CRUSHER, ONE_HUNDRED_TWENTY_EIGHT_PALMS, OUTER_PATH_CHAINS, HUMAN_PATH,
                    SHACKLING_STAKES, MIRROR_HEAVEN_EARTH, IZANAMI -> {
                line(p, j, p.m_146892_(), JutsuAim.point(p, j.range));
                JutsuVisuals.handCast(p, false);
                return true;
            }
            default -> { }
        }
        switch (j) {
            // Quicklime strikes once for 10, then queues a 100-tick binding field anchored at the
            // target's current position.
            case QUICKLIME_CONGEALING -> {
                strike(p, j, target, 10); JutsuVisuals.send(p, JutsuVisuals.Shape.QUICKLIME_STREAM,
                        p.m_146892_().m_82520_(0, -0.12, 0), target.m_20191_().m_82399_(), 0xD8D5BA, 0.45, 12);
                field(s, j, target.m_20182_(), target, 100);
            }
            // Binding fields anchor at the target's position at cast time, and updateField pins
            // the target back to that anchor each tick.
            case SHADOW_IMITATION -> field(s, j, target.m_20182_(), target, 100);
            case BRINGER_OF_DARKNESS -> {
                effect(target, MobEffects.f_19610_, 120, 0); effect(target, MobEffects.f_19599_, 120, 2);
                line(p, j, p.m_146892_(), target.m_146892_());
            }
            case KURAMA_CHAKRA_ARMS -> {
                Vec3 start = p.m_20182_().m_82520_(0, p.m_20206_() * 0.72, 0);
                // The arm colour turns red in ten-tails mode and is orange otherwise.
                int color = p instanceof Player player && ChakraModeEvents.mode(player) == ChakraModeEvents.TEN_TAILS_MODE
                        ? 0xD62828 : 0xFFB52E;
                JutsuVisuals.send(p, JutsuVisuals.Shape.KURAMA_ARMS, start,
                        target.m_20191_().m_82399_(), color, 1.0, 12);
                strike(p, j, target, 16);
                // The pull vector points from the target toward the caster, normalized and scaled
                // to 1.3, with 0.2 added upward. The target's motion is overwritten rather than
                // added to, and the flag is set afterward as in hold and push.
                Vec3 pull = p.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(1.3);
                target.m_20256_(pull.m_82520_(0, 0.2, 0)); target.f_19864_ = true;
            }
            case MOUNTAIN_CRUSHER -> {
                // The strike for 24 comes before the 2.6 horizontal shove; the palm burst starts
                // 0.55 ahead of the caster's eyes and 0.35 below them.
                strike(p, j, target, 24); push(p, target, 2.6, 0.35);
                Vec3 palm = p.m_146892_().m_82520_(0, -0.35, 0)
                        .m_82549_(p.m_20154_().m_82490_(0.55));
                JutsuVisuals.send(p, JutsuVisuals.Shape.BYAKUGAN_PALM_BURST, palm,
                        target.m_20191_().m_82399_(), 0xDDF8FF, 2.4, 8);
            }
            case ONE_HUNDRED_TWENTY_EIGHT_PALMS -> field(s, j, target.m_20182_(), target, 64);
            case OUTER_PATH_CHAINS -> field(s, j, target.m_20182_(), target, 100);
            case HUMAN_PATH -> field(s, j, target.m_20182_(), target, 60);
            case SHACKLING_STAKES -> {
                field(s, j, target.m_20182_(), target, 80);
                effect(target, MobEffects.f_19610_, 40, 0);
            }
            // Each listed impairment on the caster is copied to the target with its current state
            // and then removed from the caster. The visuals play only when at least one effect
            // moved.
            case MIRROR_HEAVEN_EARTH -> {
                boolean reflected = false;
                for (MobEffect type : impairments()) {
                    MobEffectInstance effect = p.m_21124_(type);
                    if (effect != null) {
                        target.m_7292_(new MobEffectInstance(effect));
                        p.m_21195_(type); reflected = true;
                    }
                }
                if (reflected) {
                    Vec3 at = p.m_146892_().m_82549_(p.m_20154_().m_82490_(0.5));
                    JutsuVisuals.send(p, JutsuVisuals.Shape.MANGEKYO_REFLECTION, at,
                            at.m_82549_(p.m_20154_()), 0xB9A5D8, 0.85, 12);
                    Vec3 mark = target.m_146892_().m_82520_(0, 0.3, 0);
                    JutsuVisuals.send(p, JutsuVisuals.Shape.MANGEKYO_MIND, mark, mark,
                            0xBD3E5C, 0.7, 12);
                }
            }
            case IZANAMI -> {
                field(s, j, target.m_20182_(), target, 120);
                // Izanami also puts on the caster, for 200 ticks, the same effect that Bringer of
                // Darkness and Shackling Stakes apply to their targets.
                effect(p, MobEffects.f_19610_, 200, 0);
            }
            case DRAGON_WINGBEAT -> {
                ring(p, j, p.m_20182_().m_82520_(0, 1, 0), 6);
                // Enemies within 6 blocks that the caster can see take 12 damage and are pushed
                // 1.7 outward and 0.5 upward.
                for (LivingEntity e : enemies(p, p.m_20182_(), 6, true)) {
                    strike(p, j, e, 12); push(p, e, 1.7, 0.5);
                }
                effect(p, MobEffects.f_19591_, 80, 0);
            }
            // Self-targeted fields use the caster as the target, so the enemy test in updateField
            // is bypassed and the field runs while the caster lives.
            case DRAGON_BREATH_STREAM -> field(s, j, p.m_20182_(), p, 120);
            case DRAGON_SCALE_GUARD -> {
                effect(p, MobEffects.f_19606_, 160, 1);
                effect(p, MobEffects.f_19607_, 160, 0);
                effect(p, MobEffects.f_19617_, 160, 1);
                field(s, j, p.m_20182_(), p, 160);
            }
            case ENDER_RIFT_STEP -> {
                // The jutsu is refused before any movement when riftDestination finds no spot, so
                // a failed rift costs nothing.
                BlockPos destination = riftDestination(p);
                if (destination == null) { tell(p, "No safe landing spot along your aim."); return false; }
                Vec3 start = p.m_20182_();
                Vec3 end = Vec3.m_82539_(destination);
                p.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
                // Zeroes motion and resets the caster's accumulated fall counter, so the teleport
                // does not carry falling speed into the landing.
                p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0;
                line(p, j, start.m_82520_(0, 1, 0), end.m_82520_(0, 1, 0));
            }
            // Nine bolts fan out sideways 0.07 apart at speed 2. The offsets run from (0-4)*0.07 =
            // -0.28 to (8-4)*0.07 = +0.28 around the look direction.
            case IRON_SAND_DRIZZLE -> volley(s, j, 9, 0.07, 2.0, null);
            case IRON_SAND_GATHERING_ASSAULT -> volley(s, j, 1, 0, 1.0, null);
            // Iron Sand World Method can centre on the aimed point when there is no target. The
            // field then has a null target and lives its full 120 ticks.
            case IRON_SAND_WORLD_METHOD -> field(s, j, target == null
                    ? JutsuAim.point(p, j.range) : target.m_20182_(), target, 120);
            // Block placement must succeed first. Gold Dust then queues a visual field above the
            // head at the roof height used by structure, and Rubber Wall queues a field 3 blocks
            // ahead for its bounce effect; Ice Rock Dome relies on its blocks alone.
            case GOLD_DUST_PROTECTIVE_WALL, RUBBER_WALL, ICE_ROCK_DOME -> {
                if (!structure(p, j)) { tell(p, "There is no clear space for this barrier."); return false; }
                if (j == CanonExpansionJutsu.GOLD_DUST_PROTECTIVE_WALL)
                    field(s, j, Vec3.m_82528_(p.m_20183_()).m_82520_(0.5,
                            Math.ceil(p.m_20206_()) + 1, 0.5), null, 120);
                if (j == CanonExpansionJutsu.RUBBER_WALL)
                    field(s, j, Vec3.m_82512_(p.m_20183_().m_5484_(p.m_6350_(), 3))
                            .m_82520_(0, 1.5, 0), null, 160);
            }
            case MAGNET_RASENGAN -> { return false; }
            case MELTING_APPARITION -> field(s, j, p.m_20182_(), null, 80);
            case FLOWER_FRUIT_MOUNTAIN -> {
                Vec3 ground = LavaReleaseJutsus.ground(p, p.m_20182_(), 3);
                if (ground == null) { tell(p, "Flower-Fruit Mountain needs ground beneath you."); return false; }
                field(s, j, ground, null, 60);
            }
            case SKILLED_MIST -> field(s, j, p.m_20182_(), null, 160);
            case UNRIVALLED_STRENGTH -> {
                effect(p, MobEffects.f_19600_, 160, 2); effect(p, MobEffects.f_19596_, 160, 1);
                effect(p, MobEffects.f_19603_, 160, 1); field(s, j, p.m_20182_(), p, 160);
            }
            case STORM_LIGHT_FANG -> ray(p, j, 32, 28);
            case EXTREMELY_STEAMING_MURDER -> ScorchReleaseJutsus.orbit(p);
            // The clay dragon hovers 3 blocks above the caster's eyes and launches bolts at ages
            // 20, 45 and 70 of its 90 ticks.
            case C2_DRAGON -> field(s, j, p.m_146892_().m_82520_(0, 3, 0), target, 90);
            case C3 -> field(s, j, target == null ? JutsuAim.point(p, j.range) : target.m_20182_(), null, 80);
            // The effigy sits 2 blocks ahead along the horizontal part of the look direction.
            case C4_KARURA -> field(s, j, p.m_20182_().m_82549_(p.m_20154_().m_82542_(1, 0, 1)
                    .m_82541_().m_82490_(2)), null, 80);
            case ICE_SWORD -> volley(s, j, 3, 0.1, 1.8, null);
            case ICE_BREAKING_FIST -> {
                effect(p, MobEffects.f_19606_, 160, 0); field(s, j, p.m_20182_(), p, 160);
            }
            case HUNDRED_HEALINGS -> { return false; }
            case KURAMA_CHAKRA_TRANSFER -> {
                ring(p, j, p.m_20182_().m_82520_(0, 1, 0), 3);
                // Allies within 10 blocks get a beast buff and a line. Players also gain 100
                // chakra, capped at their maximum; a player whose beast is cooling down is skipped
                // entirely.
                for (LivingEntity ally : allies(p, 10)) {
                    if (ally instanceof ServerPlayer player && ChakraModeEvents.beastCoolingDown(player)) continue;
                    BijuuJutsuEvents.beastBuff(ally, MobEffects.f_19617_, 200, 2);
                    line(p, j, p.m_146892_(), ally.m_146892_());
                    if (ally instanceof ServerPlayer other) {
                        IPowerHolder h = holder(other, "chakra");
                        if (h != null) {
                            EnergyBar bar = h.getEnergyBars().get("chakra");
                            if (bar != null) bar.set(Math.min(bar.getMax(), bar.get() + 100));
                        }
                    }
                }
            }
            case NEGATIVE_EMOTIONS_SENSING -> {
                // Marks monsters, and any mob currently targeting the caster, within 32 blocks.
                // Sight is not required here.
                for (LivingEntity e : enemies(p, p.m_20182_(), 32, false))
                    if (e instanceof Monster || e instanceof Mob m && m.m_5448_() == p)
                        effect(e, MobEffects.f_19619_, 160, 0);
                ring(p, j, p.m_20182_(), 3);
            }
            case TAILED_BEAST_SHOCKWAVE -> {
                ring(p, j, p.m_20182_(), 8);
                for (LivingEntity e : enemies(p, p.m_20182_(), 8, true)) {
                    strike(p, j, e, 18); push(p, e, 2, 0.4);
                }
                // Visible projectiles within 8 blocks that the caster did not fire are removed,
                // unless their owner is a living non-enemy; projectiles without a living owner are
                // removed as well.
                for (Projectile e : p.m_9236_().m_6443_(Projectile.class, p.m_20191_().m_82400_(8),
                        e -> e.m_19749_() != p && p.m_142582_(e))) {
                    if (e.m_19749_() instanceof LivingEntity owner && !enemy(p, owner)) continue;
                    e.m_146870_();
                }
            }
            case SUPER_MINI_BEAST_BALL -> volley(s, j, 1, 0, 1.6, null);
            case PLANETARY_RASENGAN -> { return false; }
            case TWIN_LION_FISTS -> {
                field(s, j, p.m_20182_(), p, 160);
                // The marker effect lasts the field's 160 ticks and is hidden. melee and lionDrain
                // read it, and tickEffects removes it once the field is gone.
                p.m_7292_(new MobEffectInstance(GaldeTra.TWIN_LION_FISTS_ACTIVE.get(),
                        160, 0, false, false, false));
            }
            case VACUUM_WALL_PALM -> {
                // A dot threshold of 0.65 keeps enemies within about 49 degrees of the look
                // direction, up to 14 blocks away and in sight.
                for (LivingEntity e : cone(p, 14, 0.65)) {
                    strike(p, j, e, 18); push(p, e, 1.8, 0.3);
                }
                fan(p, j, 14);
            }
            case ASURA_MISSILES -> volley(s, j, 6, 0.12, 1.5, null);
            case BLACK_RECEIVERS -> volley(s, j, 3, 0.09, 2.2, null);
        }
        return true;
    }

    private static void field(State s, CanonExpansionJutsu j, Vec3 pos, LivingEntity target, int duration) {
        s.fields.add(new Field(s.owner, j, pos, target, duration));
    }

    /** Spits lava each tick while the key is held out of water, paying chakra per tick. */
    private static boolean tickMeltingApparition(LivingEntity p, Field f) {
        // Reads the key state from the chakra holder's instance of this ability rather than
        // through holder(p, j). Any failed condition ends the field. Otherwise 4 chakra is paid
        // each tick, so holding for the full 80 ticks costs up to 320.
        IPowerHolder h = holder(p, "chakra");
        AbilityInstance ability = h == null ? null : h.getAbilities().get(f.j.id());
        EnergyBar chakra = energy(p, f.j);
        if (!p.m_6084_() || p.m_5833_() || p.m_20069_() || ability == null
                || !ability.keyPressed || !ability.isEnabled()
                || chakra == null || chakra.get() < 4) return false;
        chakra.set(chakra.get() - 4);
        LavaReleaseJutsus.meltingApparition(p, p.m_20154_(), f.age);
        return true;
    }

    /**
     * Advances one field by one tick and returns false to remove it. Age is incremented first, so
     * a 100-tick field runs at ages 1 through 100 and is dropped when age would reach 101. A
     * targeted field also ends when its target dies, leaves the caster's level, or stops counting
     * as an enemy, unless the target is the caster.
     */
    private static boolean updateField(State s, Field f) {
        LivingEntity p = s.owner;
        if (++f.age > f.duration) return false;
        if (f.target != null && (!f.target.m_6084_() || f.target.m_9236_() != p.m_9236_()
                || f.target != p && !enemy(p, f.target))) return false;
        switch (f.j) {
            case QUICKLIME_CONGEALING -> {
                // A squared distance of 1024 gives a 32-block leash.
                if (p.m_20280_(f.target) > 1024) return false;
                // Hardening happens once; after that the target is held at hardenedAt instead of
                // only being slowed.
                if (!f.hardened && LavaReleaseJutsus.wet(f.target)) {
                    f.hardened = true; f.hardenedAt = f.target.m_20182_();
                }
                if (f.hardened) hold(p, f.target, f.hardenedAt);
                else effect(f.target, MobEffects.f_19597_, 6, 1);
                // An age modulo 4 of 1 refreshes the visual at ages 1, 5, 9 and so on, within the
                // visual's 5-tick life.
                if (f.age % 4 == 1) JutsuVisuals.send(p, JutsuVisuals.Shape.QUICKLIME_BIND,
                        f.target.m_20182_(), f.target.m_20182_().m_82520_(0, f.target.m_20206_(), 0),
                        f.hardened ? 0xAAA995 : 0xE5DDC0, Math.max(0.45, f.target.m_20205_() * 0.7), 5);
            }
            case SHADOW_IMITATION, OUTER_PATH_CHAINS, HUMAN_PATH, SHACKLING_STAKES, IZANAMI -> {
                // The bind breaks beyond range + 1 blocks, compared squared (a range of 20 gives
                // 441), or when the target is out of the caster's sight.
                if (p.m_20280_(f.target) > Math.pow(f.j.range + 1, 2) || !p.m_142582_(f.target)) return false;
                // Shadow Imitation also ends once the caster moves more than 2 blocks (squared
                // distance 4) from where it stood at cast time.
                if (f.j == CanonExpansionJutsu.SHADOW_IMITATION && p.m_20182_().m_82557_(f.casterOrigin) > 4) return false;
                hold(p, f.target, f.origin);
                if (f.j == CanonExpansionJutsu.OUTER_PATH_CHAINS) {
                    Vec3 start = AsuraWeapons.rightHand(p);
                    Vec3 end = f.target.m_20182_().m_82520_(0, f.target.m_20206_() * 0.5, 0);
                    JutsuVisuals.send(p, JutsuVisuals.Shape.CHAIN, start,
                            start.m_165921_(end, Math.min(1, f.age / 6.0)), 0x50545C, 0.09, 6);
                } else if (f.j == CanonExpansionJutsu.HUMAN_PATH) {
                    if (f.age % 4 == 0) JutsuVisuals.send(p, JutsuVisuals.Shape.HUMAN_SOUL,
                            f.target.m_146892_(), p.m_146892_(), 0xB9DED6, 1.0, 8);
                } else if (f.age % 4 == 0) {
                    if (f.j == CanonExpansionJutsu.SHACKLING_STAKES) {
                        Vec3 at = f.target.m_20182_();
                        JutsuVisuals.refresh(p, JutsuVisuals.Shape.SHARINGAN_STAKES, at, at, 0x8B2E48,
                                Math.max(0.75, Math.min(1.5, f.target.m_20206_() / 1.8)),
                                6, f.target.m_19879_());
                    } else if (f.j == CanonExpansionJutsu.IZANAMI) {
                        Vec3 at = f.target.m_20191_().m_82399_();
                        JutsuVisuals.refresh(p, JutsuVisuals.Shape.SHARINGAN_ILLUSION_LOOP, at, at,
                                0xA14B67, Math.max(0.75, Math.min(1.5, f.target.m_20206_() / 1.8)),
                                6, f.target.m_19879_());
                    } else line(p, f.j, p.m_20182_().m_82520_(0, 0.1, 0),
                            f.target.m_20182_().m_82520_(0, 0.1, 0));
                }
                // Outer Path Chains drains 10 every 20 ticks, so a full 100-tick bind drains 50 in
                // five pulses.
                if (f.j == CanonExpansionJutsu.OUTER_PATH_CHAINS && f.age % 20 == 0) drain(f.target, 10);
                // Human Path pays out only on its final tick, since age equals duration on the
                // last update before removal.
                if (f.j == CanonExpansionJutsu.HUMAN_PATH && f.age == f.duration) {
                    strike(p, f.j, f.target, 40); drain(f.target, 100);
                }
            }
            case ONE_HUNDRED_TWENTY_EIGHT_PALMS -> {
                // A squared distance of 25 is a 5-block leash. On every even age the target's
                // damage-immunity counter is cleared so that each 1-damage strike lands; that
                // makes 32 strikes over 64 ticks, followed by a drain of 120 at age 64.
                if (p.m_20280_(f.target) > 25 || !p.m_142582_(f.target)) return false;
                if (f.age % 2 == 0) { f.target.f_19802_ = 0; strike(p, f.j, f.target, 1); }
                if (f.age == 64) drain(f.target, 120);
            }
            case DRAGON_BREATH_STREAM -> {
                // The breath fans a visual every 5 ticks and deals 4 damage to the cone every 10
                // ticks, so 12 pulses over 120 ticks.
                if (f.age % 5 == 0) fan(p, f.j, 12);
                if (f.age % 10 == 0) for (LivingEntity e : cone(p, 12, 0.75)) {
                    strike(p, f.j, e, 4); effect(e, MobEffects.f_19613_, 30, 0);
                }
            }
            case DRAGON_SCALE_GUARD -> { if (f.age % 10 == 0) ring(p, f.j, p.m_20182_().m_82520_(0, 1, 0), 1); }
            case IRON_SAND_WORLD_METHOD, SKILLED_MIST -> {
                Vec3 center = f.origin;
                // Skilled Mist covers a 6-block radius and Iron Sand a 4-block radius, both around
                // the fixed origin and not around the caster's current position.
                int radius = f.j == CanonExpansionJutsu.SKILLED_MIST ? 6 : 4;
                if (f.age % 5 == 0) {
                    if (f.j == CanonExpansionJutsu.IRON_SAND_WORLD_METHOD)
                        JutsuVisuals.send(p, JutsuVisuals.Shape.IRON_SAND_BRANCHES, center,
                                center, 0x30343F, radius, 6);
                    else ring(p, f.j, center.m_82520_(0, 1, 0), radius);
                }
                // Every 20 ticks, enemies inside the radius and in sight take 3 damage, so a
                // 120-tick Iron Sand field pulses 6 times.
                if (f.age % 20 == 0) for (LivingEntity e : enemies(p, center, radius, true)) {
                    strike(p, f.j, e, 3);
                    if (f.j == CanonExpansionJutsu.IRON_SAND_WORLD_METHOD)
                        effect(e, MobEffects.f_19597_, 25, 3);
                    else effect(e, MobEffects.f_19613_, 40, 1);
                }
            }
            case GOLD_DUST_PROTECTIVE_WALL -> { if (f.age % 5 == 1)
                JutsuVisuals.send(p, JutsuVisuals.Shape.GOLD_DUST_WALL, f.origin, f.origin, 0xD6A52D, 2.5, 6); }
            // The wall direction runs from where the caster stood to the wall origin, which was
            // placed 3 blocks ahead.
            case RUBBER_WALL -> LavaReleaseJutsus.rubberWall(p, f.origin,
                    f.origin.m_82546_(f.casterOrigin), f.age);
            // The field's lifetime is whatever tickMeltingApparition decides, so releasing the key
            // ends it early.
            case MELTING_APPARITION -> { return tickMeltingApparition(p, f); }
            case FLOWER_FRUIT_MOUNTAIN -> {
                // A pool shows for the first 20 ticks and an eruption after that.
                if (f.age % 5 == 0)
                    JutsuVisuals.send(p, f.age < 20 ? JutsuVisuals.Shape.LAVA_POOL
                            : JutsuVisuals.Shape.LAVA_ERUPTION, f.origin, f.origin,
                            0xFF681C, 7.0, f.age < 20 ? 6 : 12);
                // The eruption hits once at age 20: enemies within 7 blocks that stand less than 5
                // above the origin and have a clear line from 0.4 above it take 24 damage, a lift,
                // and 5 seconds of burning.
                if (f.age == 20) for (LivingEntity e : enemies(p, f.origin, 7, false))
                    if (e.m_20186_() - f.origin.f_82480_ < 5
                            && LavaReleaseJutsus.clear(p, f.origin.m_82520_(0, 0.4, 0),
                            e.m_20191_().m_82399_())) {
                        strike(p, f.j, e, 24); push(p, e, 1.2, 1.1); e.m_20254_(5);
                    }
            }
            case UNRIVALLED_STRENGTH, ICE_BREAKING_FIST -> {
                if (f.age % 5 == 0) {
                    // The sideways unit comes from crossing the look with world up and is scaled
                    // to 0.65, placing two small rings left and right at chest height.
                    Vec3 side = p.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.65);
                    ring(p, f.j, p.m_146892_().m_82549_(side).m_82520_(0, -0.6, 0), 0.25);
                    ring(p, f.j, p.m_146892_().m_82546_(side).m_82520_(0, -0.6, 0), 0.25);
                }
            }
            case C2_DRAGON -> {
                // The dragon's size shrinks as 2.5 - age/180, reaching 2.0 at age 90.
                if (f.age % 4 == 1) JutsuVisuals.send(p, JutsuVisuals.Shape.CLAY_DRAGON, f.origin,
                        f.origin, 0xF3EBD8, 2.5 - f.age / 180.0, 5);
                Vec3 aim = f.target == null ? JutsuAim.point(p, f.j.range) : f.target.m_146892_();
                // Each launch needs a clear line from the dragon to the aim point. The bolt starts
                // 2 blocks ahead of the dragon at speed 0.75 and homes on the field's target if
                // there is one.
                if ((f.age == 20 || f.age == 45 || f.age == 70)
                        && BakutonEffects.clear(p, f.origin, aim)) {
                    Vec3 direction = aim.m_82546_(f.origin).m_82541_();
                    s.bolts.add(new Bolt(p, f.j, f.origin.m_82549_(direction.m_82490_(2)),
                            direction.m_82490_(0.75), f.target));
                }
            }
            case C3 -> {
                // On the first update the probe runs upward 9 blocks from 0.4 above the origin.
                // The bomb sits 0.4 below whatever it hits, or 8.6 above the origin when the probe
                // misses.
                if (f.bombPosition == null) {
                    BlockHitResult ceiling = p.m_9236_().m_45547_(new ClipContext(
                            f.origin.m_82520_(0, 0.4, 0), f.origin.m_82520_(0, 9, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                    f.bombPosition = ceiling.m_82450_().m_82520_(0, -0.4, 0);
                }
                Vec3 next = f.bombPosition;
                // After hovering for 20 ticks, the bomb falls faster by 0.055 per tick up to 1.1:
                // at age 30 it drops 0.55 per tick, and from age 40 on it drops the full 1.1.
                if (f.age > 20) next = next.m_82520_(0,
                        -Math.min(1.1, (f.age - 20) * 0.055), 0);
                BlockHitResult collision = AbilityCollision.sweepBlock(p.m_9236_(), p, f.bombPosition,
                        next, JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.CLAY_BOMB, 1.4));
                // The bomb detonates on a swept block hit, on reaching 0.25 above the origin, or
                // on its final tick; the burst sits 0.2 above the hit point or at the planned
                // position.
                if (collision.m_6662_() != HitResult.Type.MISS || next.f_82480_ <= f.origin.f_82480_ + 0.25
                        || f.age == f.duration) {
                    Vec3 impact = collision.m_6662_() != HitResult.Type.MISS
                            ? collision.m_82450_().m_82520_(0, 0.2, 0) : next;
                    BakutonEffects.burst(p, impact, 8, 36, "c3"); return false;
                }
                JutsuVisuals.send(p, JutsuVisuals.Shape.CLAY_BOMB, f.bombPosition,
                        next, 0xF3EBD8, 1.4, 2); f.bombPosition = next;
            }
            case C4_KARURA -> {
                // For the first 25 ticks only the effigy shows, growing as 0.5 + age*0.1 to 2.9 at
                // age 24. The break skips the cloud logic.
                if (f.age < 25) { if (f.age % 4 == 1) JutsuVisuals.send(p, JutsuVisuals.Shape.CLAY_EFFIGY,
                        f.origin, f.origin, 0xF3EBD8, 0.5 + f.age * 0.1, 5); break; }
                Vec3 cloud = f.origin.m_82520_(0, 1.5, 0);
                if (f.age % 5 == 0) ((ServerLevel) p.m_9236_()).m_8767_(
                        new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50129_.m_49966_()), cloud.f_82479_, cloud.f_82480_, cloud.f_82481_,
                        30, 3, 1.5, 3, 0.015);
                // Exposure is collected only at ages 25 to 59, from enemies within 6 blocks of the
                // cloud with a clear line to their eyes that have not been dispelled.
                if (f.age < 60) for (LivingEntity e : enemies(p, cloud, 6, false))
                    if (!e.m_5842_() && BakutonEffects.clear(p, cloud, e.m_146892_())
                            && !f.dispelled.contains(e.m_20148_()))
                        f.exposed.put(e.m_20148_(), e);
                // An exposed entity that currently has the electrocution effect is dispelled
                // permanently, even if it is not touched by the cloud again.
                for (LivingEntity e : f.exposed.values())
                    if (e.m_21023_(GaldeTra.ELECTROCUTION.get()))
                        f.dispelled.add(e.m_20148_());
                // At age 80 every exposed entity that was not dispelled, is still alive, is in the
                // same level and is still an enemy takes 30 damage.
                if (f.age == f.duration) for (LivingEntity e : f.exposed.values())
                    if (!f.dispelled.contains(e.m_20148_()) && e.m_6084_()
                            && e.m_9236_() == p.m_9236_() && enemy(p, e)) {
                        ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123759_,
                                e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 20, 0.3, 0.7, 0.3, 0.025);
                        strike(p, f.j, e, 30);
                    }
            }
            case HUNDRED_HEALINGS -> {
                if (f.age % 20 == 0) p.m_5634_(JutsuMastery.strength(p, f.j.power, f.j.id(), 2));
                if (f.age % 10 == 0) ring(p, f.j, p.m_20182_(), 0.8);
            }
            default -> { }
        }
        return true;
    }

    /**
     * Pins a target to an anchor. It teleports only when the anchor is within 4 blocks (squared
     * 16) and the level reports no collision for the moved box. In every case it then zeroes
     * motion and applies a 3-tick effect at amplifier 10.
     */
    static void hold(LivingEntity p, LivingEntity target, Vec3 anchor) {
        Vec3 delta = anchor.m_82546_(target.m_20182_());
        if (delta.m_82556_() < 16
                && p.m_9236_().m_45756_(target, target.m_20191_().m_82383_(delta)))
            target.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        target.m_20256_(Vec3.f_82478_); target.f_19864_ = true;
        effect(target, MobEffects.f_19597_, 3, 10);
    }

    /** Scans down from the aimed point for a safe landing between 2 and 17 blocks away. */
    static BlockPos riftDestination(LivingEntity p) {
        Vec3 start = p.m_146892_();
        Vec3 end = start.m_82549_(p.m_20154_().m_82490_(16));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a block hit the end backs off 0.6 along the look, so the scan column starts in front
        // of the surface.
        if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_().m_82546_(p.m_20154_().m_82490_(0.6));
        // Scans from 2 blocks above down to 6 below the end height, never below the level's
        // minimum height plus 1. Spots closer than 2 blocks (squared 4) or farther than 17 are
        // skipped, and the first safe landing wins, so higher spots are preferred.
        for (int y = (int) Math.floor(end.f_82480_) + 2; y >= Math.max(
                p.m_9236_().m_141937_() + 1, (int) Math.floor(end.f_82480_) - 6); y--) {
            BlockPos feet = BlockPos.m_274561_(end.f_82479_, y, end.f_82481_);
            if (Vec3.m_82539_(feet).m_82557_(p.m_20182_()) < 4
                    || Vec3.m_82539_(feet).m_82557_(p.m_20182_()) > 17 * 17) continue;
            if (SasukeRinneganEvents.isSafeLanding((ServerLevel) p.m_9236_(), p, feet)) return feet;
        }
        return null;
    }

    /**
     * Builds one of three shapes and succeeds when at least one block was placed. Gold Dust is a
     * 5x5 roof at ceil(height)+1 above the feet. Rubber Wall is 5 wide and 4 tall, 3 blocks ahead.
     * Ice Rock Dome is a 5x5 shell whose 3 wall layers have 16 blocks each, plus a 25-block roof:
     * 73 positions.
     */
    private static boolean structure(LivingEntity p, CanonExpansionJutsu j) {
        BlockPos center = p.m_20183_();
        List<BlockPos> positions = new ArrayList<>();
        BlockState block;
        if (j == CanonExpansionJutsu.GOLD_DUST_PROTECTIVE_WALL) {
            block = Blocks.f_50204_.m_49966_();
            int height = (int) Math.ceil(p.m_20206_()) + 1;
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
                positions.add(center.m_7918_(x, height, z));
        } else if (j == CanonExpansionJutsu.RUBBER_WALL) {
            block = Blocks.f_50543_.m_49966_();
            Direction forward = p.m_6350_(), side = forward.m_122427_();
            for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++)
                positions.add(center.m_5484_(forward, 3).m_5484_(side, x).m_6630_(y));
        } else {
            block = Blocks.f_50354_.m_49966_();
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++)
                if (y == 3 || Math.abs(x) == 2 || Math.abs(z) == 2) positions.add(center.m_7918_(x, y, z));
        }
        int placed = 0;
        for (BlockPos pos : positions) if (TemporaryJutsuBlocks.place((ServerLevel) p.m_9236_(), pos,
                block, j == CanonExpansionJutsu.RUBBER_WALL ? 160 : 120)) placed++;
        return placed > 0;
    }

    /**
     * Launches count bolts spaced evenly across the look direction. Asura Missiles start at the
     * right hand and aim at AsuraWeapons.aim; the others start at the eyes along the look. Every
     * call here passes a null target, so volley bolts do not home.
     */
    private static void volley(State s, CanonExpansionJutsu j, int count, double spread, double speed,
            LivingEntity target) {
        Vec3 origin = j == CanonExpansionJutsu.ASURA_MISSILES
                ? AsuraWeapons.rightHand(s.owner) : s.owner.m_146892_();
        Vec3 look = j == CanonExpansionJutsu.ASURA_MISSILES
                ? AsuraWeapons.aim(s.owner, j.range).m_82546_(origin).m_82541_()
                : s.owner.m_20154_();
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int i = 0; i < count; i++) {
            double offset = (i - (count - 1) / 2.0) * spread;
            s.bolts.add(new Bolt(s.owner, j, origin, look.m_82549_(side.m_82490_(offset))
                    .m_82541_().m_82490_(speed), target));
        }
    }

    /**
     * Moves a bolt one step and returns false to remove it. A bolt expires after 40 ticks, or when
     * its next point lies in a chunk the level reports as not loaded.
     */
    private static boolean updateBolt(State s, Bolt b) {
        LivingEntity p = s.owner;
        if (++b.age > 40) return false;
        // Homing blends velocity as 0.85 of the current value plus a push toward the target's eyes
        // of 0.15 times the speed. For example, velocity (0.75,0,0) with the target straight above
        // becomes (0.6375,0.1125,0).
        if (b.target != null && b.target.m_6084_() && b.target.m_9236_() == p.m_9236_())
            b.velocity = b.velocity.m_82490_(0.85).m_82549_(b.target.m_146892_()
                    .m_82546_(b.position).m_82541_().m_82490_(0.15 * b.velocity.m_82553_()));
        Vec3 end = b.position.m_82549_(b.velocity);
        if (!((ServerLevel) p.m_9236_()).m_46805_(BlockPos.m_274446_(end))) return false;
        JutsuVisuals.Shape bodyShape = switch (b.j) {
            case IRON_SAND_DRIZZLE -> JutsuVisuals.Shape.IRON_SAND_NEEDLES;
            case IRON_SAND_GATHERING_ASSAULT -> JutsuVisuals.Shape.IRON_SAND_ASSAULT;
            case C2_DRAGON -> JutsuVisuals.Shape.CLAY_DRAGON;
            case SUPER_MINI_BEAST_BALL -> JutsuVisuals.Shape.TAILED_BEAST_BOMB;
            case ASURA_MISSILES -> JutsuVisuals.Shape.ASURA_MISSILE;
            case BLACK_RECEIVERS -> JutsuVisuals.Shape.BLACK_ROD;
            default -> JutsuVisuals.Shape.NEEDLE;
        };
        double visualSize = b.j == CanonExpansionJutsu.IRON_SAND_DRIZZLE ? 0.30
                : b.j == CanonExpansionJutsu.IRON_SAND_GATHERING_ASSAULT ? 1.1
                : b.j == CanonExpansionJutsu.C2_DRAGON ? 0.8 : 1.0;
        double bodyRadius = JutsuVisualBounds.projectileRadius(bodyShape, visualSize);
        // On the first tick the spawn point is adjusted by AbilityCollision.launchCenter for the
        // body radius, and the step end is recomputed from the new position.
        if (b.age == 1) {
            b.position = AbilityCollision.launchCenter(p.m_9236_(), p, b.position, b.velocity, bodyRadius);
            end = b.position.m_82549_(b.velocity);
        }
        // The wall check uses the same body shape and size as the visual; a hit shortens the step
        // to the wall point.
        BlockHitResult block = JutsuVisualBounds.projectileWall(p.m_9236_(), p,
                bodyShape, b.position, end, visualSize);
        boolean blocked = block.m_6662_() != HitResult.Type.MISS;
        if (blocked) end = block.m_82450_();
        if (b.j == CanonExpansionJutsu.ASURA_MISSILES || b.j == CanonExpansionJutsu.BLACK_RECEIVERS) JutsuVisuals.send(p,
                b.j == CanonExpansionJutsu.ASURA_MISSILES ? JutsuVisuals.Shape.ASURA_MISSILE
                        : JutsuVisuals.Shape.BLACK_ROD, b.position, end,
                b.j == CanonExpansionJutsu.BLACK_RECEIVERS ? 0x121218 : 0x34343B, 1.0, 2);
        else if (b.j == CanonExpansionJutsu.IRON_SAND_DRIZZLE || b.j == CanonExpansionJutsu.IRON_SAND_GATHERING_ASSAULT) JutsuVisuals.send(p,
                b.j == CanonExpansionJutsu.IRON_SAND_DRIZZLE ? JutsuVisuals.Shape.IRON_SAND_NEEDLES
                        : JutsuVisuals.Shape.IRON_SAND_ASSAULT, b.position, end, 0x30343F,
                b.j == CanonExpansionJutsu.IRON_SAND_DRIZZLE ? 0.30 : 1.1, 2);
        else if (b.j == CanonExpansionJutsu.C2_DRAGON) JutsuVisuals.send(p, JutsuVisuals.Shape.CLAY_DRAGON,
                b.position, end, 0xF3EBD8, 0.8, 2);
        else if (b.j == CanonExpansionJutsu.SUPER_MINI_BEAST_BALL) JutsuVisuals.send(p, bodyShape,
                b.position, end, 0x21102C, visualSize, 2);
        else JutsuVisuals.send(p, bodyShape, b.position, end, color(b.j), visualSize, 2);
        Vec3 clipped = end;
        // Candidates are enemies not yet hit whose box meets the swept body. When the step is
        // blocked, the contact must lie strictly before the wall point, within a 1e-9 margin.
        List<LivingEntity> hits = p.m_9236_().m_6443_(LivingEntity.class,
                JutsuVisualBounds.projectileSearch(bodyShape, b.position, end, visualSize),
                e -> enemy(p, e) && !b.hit.contains(e.m_20148_())
                        && JutsuVisualBounds.projectileContact(e.m_20191_(), bodyShape,
                        b.position, clipped, visualSize).filter(at -> !blocked || at.m_82557_(b.position)
                        < clipped.m_82557_(b.position) - 1e-9).isPresent());
        // Sorting by distance to the contact point makes an explosive bolt detonate on the first
        // entity along its path.
        hits.sort(Comparator.comparingDouble(e -> JutsuVisualBounds.projectileContact(
                e.m_20191_(), bodyShape, b.position, clipped, visualSize).orElse(e.m_20182_())
                .m_82557_(b.position)));
        boolean explosive = switch (b.j) {
            case IRON_SAND_GATHERING_ASSAULT, C2_DRAGON, SUPER_MINI_BEAST_BALL, ASURA_MISSILES -> true;
            default -> false;
        };
        // Piercing bolts damage every candidate in order, while an explosive bolt bursts at the
        // first contact and is removed at once.
        for (LivingEntity e : hits) {
            b.hit.add(e.m_20148_());
            if (explosive) {
                explodeBolt(p, b, JutsuVisualBounds.projectileContact(e.m_20191_(), bodyShape,
                        b.position, clipped, visualSize).orElse(e.m_20191_().m_82399_()));
                return false;
            }
            // Iron Sand Drizzle deals 4, Ice Sword 7 and the remaining piercing bolts 6. The rider
            // effects apply only when strike reports the damage landed.
            float damage = b.j == CanonExpansionJutsu.IRON_SAND_DRIZZLE ? 4
                    : b.j == CanonExpansionJutsu.ICE_SWORD ? 7 : 6;
            if (strike(p, b.j, e, damage, b.power)) {
                if (b.j == CanonExpansionJutsu.IRON_SAND_DRIZZLE) effect(e, MobEffects.f_19614_, 40, 0);
                if (b.j == CanonExpansionJutsu.ICE_SWORD) {
                    // Ice Sword adds 40 to the target's counter, capped at 100 above the threshold
                    // value returned by the target.
                    e.m_146917_(Math.min(e.m_146891_() + 40, e.m_146888_() + 100));
                    effect(e, MobEffects.f_19597_, 60, 2);
                }
                if (b.j == CanonExpansionJutsu.BLACK_RECEIVERS) {
                    effect(e, MobEffects.f_19597_, 40, 2); drain(e, 15);
                }
            }
        }
        // A blocked bolt ends at the wall, and an explosive one bursts at the wall point.
        if (blocked) {
            if (explosive) explodeBolt(p, b, end);
            return false;
        }
        b.position = end;
        return true;
    }

    private static void explodeBolt(LivingEntity p, Bolt b, Vec3 pos) {
        // Asura Missiles use radius 2 and the default 6 damage. The beast ball deals 26 and
        // Gathering Assault 24, both with radius 3, and C2 dragon bolts go through BakutonEffects
        // instead.
        double radius = b.j == CanonExpansionJutsu.ASURA_MISSILES ? 2.0 : 3.0;
        float damage = switch (b.j) {
            case IRON_SAND_GATHERING_ASSAULT -> 24; case C2_DRAGON -> 9;
            case SUPER_MINI_BEAST_BALL -> 26; default -> 6;
        };
        if (b.j == CanonExpansionJutsu.C2_DRAGON) BakutonEffects.burst(p, pos, 3.5, 16, "c2_dragon");
        else blast(p, b.j, pos, radius, damage);
    }

    /**
     * Shows a ring, particles and a sound, then strikes every enemy within the radius whose eyes
     * have a clear block line from the centre and pushes it 0.8 outward and 0.3 up.
     */
    private static void blast(LivingEntity p, CanonExpansionJutsu j, Vec3 pos, double radius, float damage) {
        ring(p, j, pos, radius);
        ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_,
                pos.f_82481_, 4, 1, 1, 1, 0);
        p.m_9236_().m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_11913_, SoundSource.PLAYERS, 1, 0.9F);
        for (LivingEntity e : enemies(p, pos, radius, false)) {
            if (p.m_9236_().m_45547_(new ClipContext(pos, e.m_146892_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) continue;
            strike(p, j, e, damage); push(p, e, 0.8, 0.3);
        }
    }

    /**
     * Returns the nearest enemy whose box, inflated by 0.25, is crossed by the aim segment cut at
     * the first block. The enemy must also lie within range of the caster; null comes back when
     * range is zero or less or nothing qualifies.
     */
    static LivingEntity aimed(LivingEntity p, double range) {
        if (range <= 0) return null;
        Vec3 start = p.m_146892_();
        Vec3 end = start.m_82549_(p.m_20154_().m_82490_(range));
        BlockHitResult obstruction = p.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (obstruction.m_6662_() != HitResult.Type.MISS) end = obstruction.m_82450_();
        Vec3 stop = end;
        return p.m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.6),
                e -> enemy(p, e) && p.m_20280_(e) <= range * range
                        && e.m_20191_().m_82400_(0.25).m_82371_(start, stop).isPresent())
                .stream().min(Comparator.comparingDouble(p::m_20280_)).orElse(null);
    }

    /** The caster's own tamed pets are never enemies. */
    static boolean enemy(LivingEntity p, LivingEntity e) {
        // Mobs use Water Release's enemy rule and everything else uses Canon Jutsu's. A
        // TamableAnimal whose owner UUID equals the caster's UUID is then excluded.
        return (p instanceof Mob ? WaterReleaseJutsus.enemy(p, e) : CanonJutsuEvents.enemy(p, e))
                && (!(e instanceof TamableAnimal pet) || !p.m_20148_().equals(pet.m_21805_()));
    }

    /**
     * The box query is refined by a sphere test against the radius, and optionally by the caster's
     * line of sight.
     */
    static List<LivingEntity> enemies(LivingEntity p, Vec3 center, double radius, boolean sight) {
        return p.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                e -> enemy(p, e)
                        && AbilityCollision.intersectsSphere(e, center, radius)
                        && (!sight || p.m_142582_(e)));
    }

    /**
     * Returns living entities other than the caster within the radius and in sight, that either
     * pass the caster's alliance test or are pets owned by the caster.
     */
    static List<LivingEntity> allies(LivingEntity p, double radius) {
        return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius),
                e -> e != p && e.m_6084_() && p.m_142582_(e)
                        && p.m_20280_(e) <= radius * radius
                        && (p.m_7307_(e) || e instanceof TamableAnimal pet && p.m_20148_().equals(pet.m_21805_())));
    }

    /**
     * Keeps enemies in sight within range whose eye direction from the caster's eyes has a dot
     * product with the look of at least dot; 0.75 is about 41 degrees and 0.65 about 49.
     */
    private static List<LivingEntity> cone(LivingEntity p, double range, double dot) {
        List<LivingEntity> list = enemies(p, p.m_20182_(), range, true);
        list.removeIf(e -> e.m_146892_().m_82546_(p.m_146892_()).m_82541_().m_82526_(p.m_20154_()) < dot);
        return list;
    }

    /**
     * Casts a beam clipped at the first block. The hit width comes from the same shape the line
     * visual uses, lightning for lightning-release jutsu and a plain line otherwise. Each enemy in
     * sight inside the capsule takes the damage, and electrocution follows a successful hit, which
     * also frees entities from a C4 cloud.
     */
    private static void ray(LivingEntity p, CanonExpansionJutsu j, double range, float damage) {
        Vec3 start = p.m_146892_();
        Vec3 end = start.m_82549_(p.m_20154_().m_82490_(range));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_();
        line(p, j, start, end);
        Vec3 stop = end;
        double radius = JutsuVisualBounds.beamRadius(j.prerequisite.equals("lightning_release")
                ? JutsuVisuals.Shape.LIGHTNING : JutsuVisuals.Shape.LINE, 0.025);
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(radius),
                e -> enemy(p, e) && AbilityCollision.intersectsCapsule(e.m_20191_(), start, stop, radius)
                        && p.m_142582_(e)))
            if (strike(p, j, e, damage)) effect(e, GaldeTra.ELECTROCUTION.get(), 40, 0);
    }

    private static boolean strike(LivingEntity p, CanonExpansionJutsu j, LivingEntity e, float amount) {
        // Resolves the power afresh at hit time, unlike bolts, which pass the power recorded at
        // launch.
        return strike(p, j, e, amount, power(p, j));
    }
    /**
     * Re-checks that the target is an enemy, so a target that changed sides takes nothing.
     * Byakugan jutsu use the palm visual instead of the impact burst. The amount is scaled by
     * JutsuMastery for the given power, and the result reports whether the hurt call accepted the
     * damage.
     */
    private static boolean strike(LivingEntity p, CanonExpansionJutsu j, LivingEntity e, float amount, String power) {
        if (!enemy(p, e)) return false;
        if (j.power.equals("byakugan")) ByakuganEvents.palmStrikeVisual(p, e, p.f_19797_);
        else JutsuVisuals.send(p, JutsuVisuals.Shape.IMPACT, e.m_20191_().m_82399_(),
                e.m_20191_().m_82399_(), color(j), 0.6, 6);
        return e.m_6469_(JutsuDamage.typed(p.m_269291_().m_269104_(p, p),
                JutsuDamage.school(j.prerequisite, j.id())),
                JutsuMastery.strength(p, power, j.id(), amount));
    }
    private static void effect(LivingEntity e, MobEffect type, int ticks, int strength) {
        // Effects are never ambient and show no particles, but they do show an icon.
        e.m_7292_(new MobEffectInstance(type, ticks, strength, false, false, true));
    }
    /**
     * Overwrites the target's motion with a horizontal shove away from the caster and a fixed
     * vertical part. If both stand at the same x and z the normalized vector is zero, so only the
     * upward part applies.
     */
    private static void push(LivingEntity p, LivingEntity e, double strength, double up) {
        Vec3 d = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(strength);
        e.m_20334_(d.f_82479_, up, d.f_82481_); e.f_19864_ = true;
    }
    static void drain(LivingEntity target, int amount) {
        // The drain is first offered to Full Counter. If captured, it is applied to the victim
        // Full Counter supplies, scaled and rounded (20 at scale 0.5 gives 10), and the original
        // target is spared.
        if (FullCounter.captureImpact(FullCounter.attackSource(), target,
                (owner, victim, scale) -> drain(victim, Math.round(amount * scale)))) return;
        // Otherwise the drain applies only on the server and for positive amounts, and the chakra
        // bar never goes below zero.
        if (target.m_9236_().f_46443_ || amount <= 0) return;
        EnergyBar bar = NormalChakra.get(target);
        if (bar != null) bar.set(Math.max(0, bar.get() - amount));
    }
    /**
     * Order matters only for Mirror Heaven and Earth, which moves the effects in this order.
     */
    private static List<MobEffect> impairments() {
        return List.of(MobEffects.f_19610_, MobEffects.f_19604_, MobEffects.f_19597_, MobEffects.f_19613_);
    }

    @SubscribeEvent
    public static void melee(LivingHurtEvent event) {
        // Reacts only to hits from a living attacker on the server, of the two checked damage
        // types, against an enemy.
        if (!(event.getSource().m_7639_() instanceof LivingEntity p) || p.m_9236_().f_46443_
                || !event.getSource().m_276093_(DamageTypes.f_268464_)
                        && !event.getSource().m_276093_(DamageTypes.f_268566_)
                || !enemy(p, event.getEntity())) return;
        State s = STATES.get(p.m_20148_());
        // Reads the map directly instead of calling state(), so a hit never creates state, and an
        // entry owned by a stale entity is ignored.
        if (s == null || s.owner != p) return;
        for (Field f : s.fields) {
            if (!available(p, f.j)) continue;
            // Bonuses stack per live field: two Twin Lion Fists fields on one hit add 12, and two
            // Ice Breaking Fist fields add 10.
            if (f.j == CanonExpansionJutsu.TWIN_LION_FISTS
                    && p.m_21023_(GaldeTra.TWIN_LION_FISTS_ACTIVE.get()))
                event.setAmount(event.getAmount() + 6);
            if (f.j == CanonExpansionJutsu.ICE_BREAKING_FIST && !TenTailsMadaraEntity.blocksNinjutsu(event.getEntity(), p)) {
                event.setAmount(event.getAmount() + 5);
                effect(event.getEntity(), MobEffects.f_19597_, 60, 2);
                // The frozen counter is set to 120 rather than raised, so repeated hits keep it at
                // 120.
                event.getEntity().m_146917_(120);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lionDrain(LivingDamageEvent event) {
        // The drain applies only to damage with a positive final amount, dealt directly by the
        // attacker itself, of the two checked types, while the lion marker is on, the jutsu is
        // available and the victim is an enemy.
        if (event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker
                || !event.getSource().m_276093_(DamageTypes.f_268464_) && !event.getSource().m_276093_(DamageTypes.f_268566_)
                || !attacker.m_21023_(GaldeTra.TWIN_LION_FISTS_ACTIVE.get())
                || !available(attacker, CanonExpansionJutsu.TWIN_LION_FISTS)
                || !enemy(attacker, event.getEntity())) return;
        // Apply once, after final reductions, rather than once per active lion field.
        drain(event.getEntity(), 20);
        ByakuganEvents.palmStrikeVisual(attacker, event.getEntity(), attacker.f_19797_);
    }

    /**
     * Power-specific colours win over prerequisite colours; any power containing sharingan falls
     * into the shared red.
     */
    private static int color(CanonExpansionJutsu j) {
        if ("ender_dragon_jinchuriki".equals(j.power)) return 0xD15DFF;
        if ("nine_tails_jinchuriki".equals(j.power)) return 0xFFB52E;
        if ("byakugan".equals(j.power)) return 0x97E9FF;
        if ("rinnegan".equals(j.power)) return 0xA586ED;
        if (j.power.contains("sharingan")) return 0xE53D56;
        return switch (j.prerequisite) {
            case "ice_release" -> 0xB7F3FF; case "scorch_release" -> 0xFFC343;
            case "explosion_release" -> 0xF7DEB1; case "lava_release" -> 0xFF733B;
            case "magnet_release" -> 0x9EA8BF; case "boil_release" -> 0xD1FBC5;
            case "storm_release" -> 0x48C8FF; case "yang_release" -> 0x63F7AC;
            default -> 0x779690;
        };
    }
    private static void line(LivingEntity p, CanonExpansionJutsu j, Vec3 start, Vec3 end) {
        // Vacuum Wall Palm draws a palm burst clipped at the first block. Every other jutsu draws
        // a thin lightning or plain line of width 0.025 that is not clipped.
        if (j == CanonExpansionJutsu.VACUUM_WALL_PALM) {
            BlockHitResult stop = p.m_9236_().m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            JutsuVisuals.send(p, JutsuVisuals.Shape.BYAKUGAN_PALM_BURST,
                    start.m_82520_(0, -0.35, 0), stop.m_82450_(), color(j), 1.5, 8);
        } else JutsuVisuals.send(p, j.prerequisite.equals("lightning_release")
                ? JutsuVisuals.Shape.LIGHTNING : JutsuVisuals.Shape.LINE, start, end, color(j), 0.025, 5);
    }
    private static void ring(LivingEntity p, CanonExpansionJutsu j, Vec3 pos, double r) {
        // Planetary Rasengan is the only jutsu that swaps the ring for its own shape.
        JutsuVisuals.send(p, j == CanonExpansionJutsu.PLANETARY_RASENGAN
                ? JutsuVisuals.Shape.PLANETARY_RASENGAN : JutsuVisuals.Shape.RING, pos, pos,
                color(j), r, 8);
    }
    private static void fan(LivingEntity p, CanonExpansionJutsu j, double length) {
        // Draws five lines fanned sideways at offsets from -0.3 to +0.3 around the look, each
        // normalized to the given length.
        Vec3 side = p.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int i = -2; i <= 2; i++) line(p, j, p.m_146892_(), p.m_146892_()
                .m_82549_(p.m_20154_().m_82549_(side.m_82490_(i * 0.15)).m_82541_().m_82490_(length)));
    }
    private static void tell(LivingEntity p, String message) {
        // Messages go to the action bar of server players; other entities get no feedback.
        if (p instanceof ServerPlayer player) player.m_5661_(
                Component.m_237113_(message), true);
    }

    /**
     * Two-tap flow. The first tap, with no charge, pays the base cost without mastery scaling,
     * stores it as the charge and adds an unending charging effect; this tap has no cooldown
     * check. The second tap, when hurt and off cooldown, spends the charge as healing, starts the
     * active effect and sets the cooldown.
     */
    private static boolean castCreationRebirth(LivingEntity p) {
        int stored = p.getPersistentData().m_128451_(CREATION_REBIRTH_CHARGE);
        if (stored > 0) {
            // A full-health refusal keeps the charge and the charging effect.
            if (p.m_21223_() >= p.m_21233_()) {
                tell(p, "You are already at full health. Creation Rebirth remains charged.");
                return false;
            }
            String key = "galdetra:canon_expansion_cooldown_" + CanonExpansionJutsu.HUNDRED_HEALINGS.id();
            long now = p.m_9236_().m_46467_();
            if (p.getPersistentData().m_128454_(key) > now) {
                tell(p, "This technique is still cooling down.");
                return false;
            }
            // The charge is removed before healing, so it cannot be spent twice.
            p.getPersistentData().m_128473_(CREATION_REBIRTH_CHARGE);
            p.m_21195_(GaldeTra.CREATION_REBIRTH_CHARGING.get());
            p.m_7292_(new MobEffectInstance(GaldeTra.CREATION_REBIRTH_ACTIVE.get(),
                    CREATION_REBIRTH_ACTIVE_TICKS, 0, false, false, false));
            if (p instanceof Player player) TransformationStats.refresh(player);
            // Whatever the heal could not use is kept as a reserve.
            float beforeHealing = p.m_21223_();
            p.m_5634_(stored);
            // The reserve is the charge minus the health actually gained: 150 stored with 12
            // health missing heals 12 and reserves 138.
            p.getPersistentData().m_128350_("galdetra:yang_healing_reserve",
                    Math.max(0, stored - (p.m_21223_() - beforeHealing)));
            YangReleaseSupport.visual(p, JutsuVisuals.Shape.YANG_HEAL);
            p.m_21195_(MobEffects.f_19614_);
            p.m_21195_(MobEffects.f_19615_);
            p.m_20095_();
            ring(p, CanonExpansionJutsu.HUNDRED_HEALINGS, p.m_20182_(), 1);
            p.getPersistentData().m_128356_(key, now + CanonExpansionJutsu.HUNDRED_HEALINGS.cooldown);
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 0.65F, 1.1F);
            return true;
        }

        EnergyBar bar = energy(p, CanonExpansionJutsu.HUNDRED_HEALINGS);
        int cost = CanonExpansionJutsu.HUNDRED_HEALINGS.cost;
        if (bar == null || bar.get() < cost) {
            tell(p, "Not enough chakra (" + cost + " required).");
            return false;
        }
        bar.set(bar.get() - cost);
        p.getPersistentData().m_128405_(CREATION_REBIRTH_CHARGE, cost);
        p.m_7292_(new MobEffectInstance(GaldeTra.CREATION_REBIRTH_CHARGING.get(),
                -1, 0, false, false, false));
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.65F, 0.85F);
        tell(p, "Strength of a Hundred charged with " + cost + " chakra. Tap again to heal.");
        return true;
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        // State is cleared for any entity; for players the stored charge and both rebirth effects
        // are dropped too, so a charge does not survive death.
        clear(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getPersistentData().m_128473_(CREATION_REBIRTH_CHARGE);
            player.m_21195_(GaldeTra.CREATION_REBIRTH_CHARGING.get());
            player.m_21195_(GaldeTra.CREATION_REBIRTH_ACTIVE.get());
        }
    }
    /**
     * Drops all live fields and bolts at once and removes the lion marker, because tickEffects no
     * longer runs for this entity to remove it.
     */
    static void clear(LivingEntity p) {
        STATES.remove(p.m_20148_());
        p.m_21195_(GaldeTra.TWIN_LION_FISTS_ACTIVE.get());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity()); }
    /**
     * Clears every state when the server stops; the per-player handlers above clear single
     * entries.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { STATES.clear(); }
}
