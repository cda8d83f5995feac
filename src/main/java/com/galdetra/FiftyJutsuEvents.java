/*
 * Hooks each server player's tick, watches for Palladium abilities becoming unlocked and enabled,
 * and casts the matching FiftyJutsu technique once per rising edge. Casting goes through
 * castAvailable, which checks cooldown, chakra, mode and per-technique gates. It then runs
 * executeScoped to deal instant damage, summon something, or queue lingering Field and travelling
 * Bolt records in a per-entity State. A successful cast charges chakra and stamps a cooldown.
 * tickEffects advances every queued field through updateField and every bolt through updateBolt,
 * dropping entries once their ability or mode lapses or their updater returns false. The hurt and
 * death listeners look up active fields to change damage or cancel a death, and logout, dimension
 * change and server stop discard the stored states.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class FiftyJutsuEvents {
    private FiftyJutsuEvents() {
    }

    /**
     * Shared across all states so each Bolt gets its own visualId; only Yasaka Magatama bolts pass
     * this id to JutsuVisuals.projectile. AtomicInteger.getAndIncrement wraps to negative values
     * after Integer.MAX_VALUE instead of failing.
     */
    private static final AtomicInteger NEXT_VISUAL_ID = new AtomicInteger();

    /**
     * One State per entity UUID. state() replaces an entry whose entity object or dimension no
     * longer matches, and clear() or the server-stop listener removes entries.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Per-caster bookkeeping. p is the exact entity object the state was built for, which state()
     * and active() compare by identity. pressed holds the techniques whose toggle was already seen
     * down, so tick() casts only on the transition into the down state. fields and bolts are the
     * lingering effects ticked by tickEffects.
     */
    private static final class State {
        final LivingEntity p;
        final ResourceLocation dimension;
        final EnumSet<FiftyJutsu> pressed = EnumSet.noneOf(FiftyJutsu.class);
        final List<Field> fields = new ArrayList<>();
        final List<Bolt> bolts = new ArrayList<>();

        State(LivingEntity p) {
            this.p = p;
            // Captured once at construction; state() and active() compare it with the entity's
            // current value to detect that the caster has moved to another dimension.
            this.dimension = p.m_9236_().m_46472_().m_135782_();
        }
    }

    /**
     * A lingering effect that updateField runs once per tick until age passes duration. target is
     * null for area fields anchored at origin, the caster itself for self buffs, or an enemy for
     * holds. lastHealth is snapshotted once and never updated; Temple of Nirvana ends as soon as
     * the target's health falls below it.
     */
    private static final class Field {
        final FiftyJutsu j;
        final Vec3 origin;
        final LivingEntity target;
        final int duration;
        int age;
        float lastHealth;

        Field(FiftyJutsu j, Vec3 origin, LivingEntity target, int duration) {
            this.j = j;
            this.origin = origin;
            this.target = target;
            this.duration = duration;
            // No target means no health to remember, so the snapshot is 0 and is never read for
            // targetless fields.
            this.lastHealth = target == null ? 0f : target.m_21223_();
        }
    }

    /**
     * A travelling projectile that updateBolt moves every tick. traveled accumulates distance and
     * caps it at the technique's range. The hit set stops one bolt from striking the same entity
     * twice. A radius above 0 makes the bolt explode through blast on first contact instead of
     * piercing. A tint of -1 means color() decides the colour.
     */
    private static final class Bolt {
        final FiftyJutsu j;
        final LivingEntity target;
        final float damage;
        final double radius;
        final int visualId = NEXT_VISUAL_ID.getAndIncrement();
        int tint = -1;
        final Set<UUID> hit = new HashSet<>();
        Vec3 pos;
        Vec3 velocity;
        double traveled;
        int age;

        Bolt(FiftyJutsu j, Vec3 pos, Vec3 velocity, LivingEntity target, float damage, double radius) {
            this.j = j;
            this.pos = pos;
            this.velocity = velocity;
            this.target = target;
            this.damage = damage;
            this.radius = radius;
        }
    }

    /**
     * Returns the cached State or builds a fresh one. A new object with an unchanged UUID, or a
     * changed dimension, fails the checks, so the old state with its pending fields and bolts is
     * discarded and replaced by an empty one.
     */
    private static State state(LivingEntity p) {
        State s = STATES.get(p.m_20148_());
        if (s == null || s.p != p || !s.dimension.equals(p.m_9236_().m_46472_().m_135782_())) {
            s = new State(p);
            STATES.put(p.m_20148_(), s);
        }
        return s;
    }

    /**
     * Resolves the holder for the power galdetra:id through SasukePowerAccess.holder. It yields
     * null when the entity has no power handler, and otherwise whatever that helper returns.
     */
    static IPowerHolder holder(LivingEntity p, String id) {
        return PowerManager.getPowerHandler(p).map(h -> SasukePowerAccess.holder(
                h.getPowerHolders(), new ResourceLocation("galdetra", id))).orElse(null);
    }

    /**
     * Chooses the power id that abilities are looked up under; the result also becomes the cast's
     * source string, which drives mastery cost, copying and the green_rinnegan branches.
     * Nine-tails techniques use the player's active beast power when there is one. Rinnegan
     * techniques switch to the path of an inherited outer path source holding the ability.
     * Everything else uses j.power unchanged.
     */
    private static String power(LivingEntity p, FiftyJutsu j) {
        if (j.power.equals("nine_tails_jinchuriki")) {
            String active = p instanceof Player player ? BeastRasenganAccess.activePower(player) : null;
            if (active != null) return active;
        }
        if (j.power.equals("rinnegan")) {
            IPowerHolder outer = PowerManager.getPowerHandler(p).map(h -> SasukePowerAccess.holder(
                    h.getPowerHolders(), new ResourceLocation("galdetra", j.power), j.id())).orElse(null);
            if (outer != null && SasukePowerAccess.isInheritedOuterPathSource(outer.getPower().getId())) {
                return outer.getPower().getId().m_135815_();
            }
        }
        return j.power;
    }

    /**
     * Yasaka Magatama is looked up through SharedMangekyoAbilities by ability id; every other
     * technique goes through the power chosen by power().
     */
    private static IPowerHolder holder(LivingEntity p, FiftyJutsu j) {
        return j == FiftyJutsu.YASAKA_MAGATAMA ? SharedMangekyoAbilities.holder(p, j.id()) : holder(p, power(p, j));
    }

    /**
     * Gives the normal chakra bar only when the technique resolves to a holder, and null
     * otherwise, so callers can treat a missing power like a missing bar.
     */
    static EnergyBar energy(LivingEntity p, FiftyJutsu j) {
        return holder(p, j) == null ? null : NormalChakra.get(p);
    }

    /**
     * Scans every power holder for an outer path source whose green-rinnegan status equals storm.
     * Inherited sources count only while listed in the active power set. The first holder in the
     * map's iteration order with the move unlocked wins.
     */
    private static IPowerHolder statueHolder(LivingEntity user, FiftyJutsu move, boolean storm) {
        Set<ResourceLocation> active = SharinganPowerProvider.activePowers(user);
        return PowerManager.getPowerHandler(user).map(handler -> {
            for (var entry : handler.getPowerHolders().entrySet()) {
                ResourceLocation id = entry.getKey();
                // Inherited outer path sources only count while their power is active
                if (!SasukePowerAccess.isOuterPathSource(id) || SharinganPowerProvider.GREEN_RINNEGAN.equals(id) != storm
                        || SasukePowerAccess.isInheritedOuterPathSource(id) && !active.contains(id)) continue;
                AbilityInstance ability = entry.getValue().getAbilities().get(move.id());
                if (ability != null && ability.isUnlocked()) return entry.getValue();
            }
            return null;
        }).orElse(null);
    }

    static boolean hasStatueAbility(LivingEntity user, FiftyJutsu move, boolean storm) {
        return statueHolder(user, move, storm) != null;
    }

    /**
     * Casts Gedo Mazo straight through castAvailable, skipping cast() and available(). The source
     * is "rinnegan" when isRinnegan accepts the holder's id and the id's path otherwise.
     * executeScoped summons the storm husk only when that source equals "green_rinnegan".
     */
    static boolean castStatueRecall(ServerPlayer user, boolean storm) {
        IPowerHolder holder = statueHolder(user, FiftyJutsu.GEDO_MAZO, storm);
        if (holder == null || !user.m_6084_() || user.m_5833_()) return false;
        ResourceLocation id = holder.getPower().getId();
        return castAvailable(user, FiftyJutsu.GEDO_MAZO, SharinganPowerProvider.isRinnegan(id)
                ? "rinnegan" : id.m_135815_());
    }

    /**
     * Requires the ability to exist and be unlocked in the resolved holder. Nine-tails techniques
     * also require a Player passing BeastRasenganAccess.prerequisites, so other living entities
     * never qualify for them.
     */
    static boolean available(LivingEntity p, FiftyJutsu j) {
        IPowerHolder h = holder(p, j);
        AbilityInstance a = h == null ? null : h.getAbilities().get(j.id());
        return a != null && a.isUnlocked() && (!j.power.equals("nine_tails_jinchuriki")
                || p instanceof Player player && BeastRasenganAccess.prerequisites(player, j.id()));
    }

    /**
     * Looks up an ability in the "chakra" power; castAvailable uses it to require the base
     * Rasenshuriken and yin_yang_release abilities for the beast ball variant.
     */
    private static boolean baseUnlocked(LivingEntity p, String id) {
        IPowerHolder h = holder(p, "chakra");
        AbilityInstance a = h == null ? null : h.getAbilities().get(id);
        return a != null && a.isUnlocked();
    }

    /**
     * Form gate that castAvailable checks when casting and tickEffects checks every tick, so
     * dropping the form ends lingering fields and bolts. amp is -1 without the Perfect Susanoo
     * effect, so Indra's Arrow needs that effect at amplifier 0 or 9. Yasaka Magatama accepts
     * either Susanoo effect, and players must also pass SusanooPower.available. Nine-tails
     * techniques need an active beast power, which non-players never have.
     */
    private static boolean mode(LivingEntity p, FiftyJutsu j) {
        MobEffectInstance effect = p.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        int amp = effect == null ? -1 : effect.m_19564_();
        if (j.power.equals("nine_tails_jinchuriki")) {
            return p instanceof Player player && BeastRasenganAccess.activePower(player) != null;
        }
        return switch (j) {
            case INDRAS_ARROW -> amp == 0 || amp == 9;
            case YASAKA_MAGATAMA -> (effect != null || p.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get()))
                    && (!(p instanceof Player) || SusanooPower.available(p));
            default -> true;
        };
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Only the END phase of server-side players is handled, so each player is processed once
        // per tick.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // When either entity check fails, the whole State is dropped via clear(), which also
        // refreshes transformation stats if Lava Chakra Mode was running.
        if (!p.m_6084_() || p.m_5833_()) {
            clear(p);
            return;
        }
        State s = state(p);
        // Lingering effects advance before new casts, so fields and bolts queued this tick get
        // their first update on the next tick.
        tickEffects(p);
        // Per-tick cache of holders keyed by power id. HashMap.computeIfAbsent stores nothing when
        // the lookup returns null, so a missing power is looked up again for each technique that
        // needs it.
        Map<String, IPowerHolder> holders = new HashMap<>();
        for (FiftyJutsu j : FiftyJutsu.values()) {
            // Techniques owned by the element, taijutsu and Kurama handlers are driven by those
            // classes, so this loop never toggles them.
            if (YinReleaseJutsus.handles(j.id()) || WindReleaseJutsus.handles(j.id())
                    || LightningReleaseJutsus.handles(j.id()) || EarthReleaseJutsus.handles(j.id())
                    || WaterReleaseJutsus.handles(j.id()) || FireReleaseJutsus.handles(j.id())
                    || WoodReleaseJutsus.handles(j.id()) || TaijutsuEvents.handles(j.id())
                    || KuramaRasengan.fromId(j.id()) != null
                    || j == FiftyJutsu.KAMUI_LIGHTNING_CUTTER) continue;
            // Yasaka and rinnegan techniques bypass the cache because their holder depends on the
            // technique id as well as the power id.
            IPowerHolder h = j == FiftyJutsu.YASAKA_MAGATAMA || j.power.equals("rinnegan") ? holder(p, j)
                    : holders.computeIfAbsent(power(p, j), id -> holder(p, id));
            AbilityInstance a = h == null ? null : h.getAbilities().get(j.id());
            boolean down = a != null && a.isUnlocked() && a.isEnabled();
            // Cast once on the rising edge of the ability toggle
            if (down && s.pressed.add(j)) cast(p, j);
            // Releasing the toggle re-arms the edge. Enabled on ticks 1 to 3 casts once on tick 1;
            // disabled on tick 4 and enabled on tick 5 casts again. The result of cast() is
            // ignored, so after a failed cast the toggle must be turned off and on to retry.
            if (!down) s.pressed.remove(j);
        }
    }

    /**
     * Runs all per-tick updates inside a FullCounter scope for p, which try-with-resources closes
     * even if an update throws.
     */
    static void tickEffects(LivingEntity p) {
        try (FullCounter.Scope ignored = FullCounter.source(p)) {
        State s = state(p);
        // When either entity check fails, the queued effects are emptied but the State itself
        // stays cached.
        if (!p.m_6084_() || p.m_5833_()) {
            s.fields.clear();
            s.bolts.clear();
            return;
        }
        // The checks short-circuit left to right, so an entry failing available() or mode() is
        // dropped without its updater running. Fields run first; Scorching Stream Rock queues
        // bolts while being updated, and those bolts take their first step in this same tick's
        // bolt pass.
        s.fields.removeIf(f -> !available(p, f.j) || !mode(p, f.j) || !updateField(s, f));
        s.bolts.removeIf(b -> !available(p, b.j) || !mode(p, b.j) || !updateBolt(s, b));
        }
    }

    /**
     * Reports true only for the listed techniques and false for every other constant.
     */
    static boolean prefersTarget(FiftyJutsu j) {
        return switch (j) {
            case SAND_DRIZZLE, ERUPTING_PROPULSION_FIST, FROZEN_CAPTURING_FIELD, BODY_PATHWAY_DERANGEMENT,
                    SILENT_STRANGLE, SUPER_ADDED_WEIGHT, RASENGAN_BARRAGE, THIRTY_TWO_PALMS, WATER_NEEDLE,
                    KAMUI_LIGHTNING_CUTTER, GREAT_FLAME_FLOWER -> true;
            default -> false;
        };
    }

    /**
     * Entry point for a toggle. Big Ball Rasenshuriken is routed to WindReleaseJutsus before the
     * generic checks. Yin techniques are delegated. Techniques owned by other handlers return
     * false here. The rest are gated by the entity checks and available() before castAvailable.
     */
    static boolean cast(LivingEntity p, FiftyJutsu j) {
        if (j == FiftyJutsu.BIG_BALL_RASENSHURIKEN)
            return WindReleaseJutsus.cast(p, WindReleaseJutsus.Move.BIG_BALL_RASENSHURIKEN);
        if (YinReleaseJutsus.handles(j.id())) return YinReleaseJutsus.cast(p, j.id());
        if (WindReleaseJutsus.handles(j.id()) || LightningReleaseJutsus.handles(j.id())
                || EarthReleaseJutsus.handles(j.id()) || WaterReleaseJutsus.handles(j.id())
                || FireReleaseJutsus.handles(j.id()) || WoodReleaseJutsus.handles(j.id())
                || TaijutsuEvents.handles(j.id()) || KuramaRasengan.fromId(j.id()) != null
                || j == FiftyJutsu.KAMUI_LIGHTNING_CUTTER) return false;
        return p.m_6084_() && !p.m_5833_() && available(p, j) && castAvailable(p, j, power(p, j));
    }

    /**
     * Gates run in order and the first failure returns through fail(), so nothing is charged. The
     * cooldown is stored in persistent data as an absolute time. With a cooldown of 200 cast at
     * now 1000, the stored 1200 blocks casts up to 1199 and allows one at 1200.
     */
    private static boolean castAvailable(LivingEntity p, FiftyJutsu j, String source) {
        String key = "galdetra:fifty_cooldown_" + j.id();
        long now = p.m_9236_().m_46467_();
        if (p.getPersistentData().m_128454_(key) > now) return fail(p, "This technique is still cooling down.");
        EnergyBar b = NormalChakra.get(p);
        // Cost is adjusted by JutsuMastery for the source power. Affordability is checked against
        // YachihokoJutsus.available, but the payment at the end is taken from the bar b.
        int cost = JutsuMastery.cost(p, source, j.id(), j.cost);
        if (b == null || YachihokoJutsus.available(p) < cost) return fail(p, "Not enough chakra (" + cost + " required).");
        if (!mode(p, j)) return fail(p, "Activate the required beast chakra mode or Susanoo form first.");
        if (j == FiftyJutsu.BEAST_BALL_RASENSHURIKEN && (!baseUnlocked(p, "rasenshuriken") || !baseUnlocked(p, "yin_yang_release")))
            return fail(p, "Requires Rasenshuriken and Onmyoton.");
        // Phantom Dragons cast by a server player through the green rinnegan pick an enemy with
        // EightTrigramsSealing; every other cast uses CanonExpansionEvents.aimed. Either way
        // target may be null, which executeScoped handles.
        LivingEntity target = j == FiftyJutsu.PHANTOM_DRAGONS_NINE_CONSUMING_SEALS
                && source.equals("green_rinnegan") && p instanceof ServerPlayer caster
                ? EightTrigramsSealing.aimedTarget(caster, j.range,
                e -> CanonExpansionEvents.enemy(caster, e)) : CanonExpansionEvents.aimed(p, j.range);
        if (j == FiftyJutsu.CHIDORI_KATANA && !(p.m_21205_().m_41720_() instanceof SwordItem))
            return fail(p, "Hold a sword in your main hand.");
        State s = state(p);
        // Refuses when more than 48 fields and bolts are already queued. For example, 30 fields
        // plus 19 bolts is refused, while 48 in total still passes.
        if (s.fields.size() + s.bolts.size() > 48) return fail(p, "Wait for your active techniques to finish.");
        try (FullCounter.Scope ignored = FullCounter.source(p)) {
            // A false result from executeScoped leaves chakra and cooldown untouched, because
            // payment and cooldown happen only after this line.
            if (!executeScoped(s, j, target, source)) return false;
        }
        // Any technique whose id contains "rasenshuriken" triggers the TaijutsuNetwork broadcast
        // with 110.
        if (j.id().contains("rasenshuriken")) TaijutsuNetwork.broadcast(p, 110);
        // Charged only after the technique has started, so failed gates and summons cost nothing.
        b.set(b.get() - cost);
        p.getPersistentData().m_128356_(key, now + j.cooldown);
        // Reports the performance to Sharingan copying with the same source string that priced the
        // cast, then plays the cast sound at the caster.
        SharinganJutsuCopying.performed(p, source, j.id());
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 0.65f, 1.2f);
        return true;
    }

    /**
     * Starts the technique's effect. It returns true when something was started, so castAvailable
     * charges. Summons return their own result or a fail() message. Any constant without a case in
     * the switch does nothing and still returns true.
     */
    private static boolean executeScoped(State s, FiftyJutsu j, LivingEntity target, String source) {
        LivingEntity p = s.p;
        // Targeted techniques without a target only show a miss line
        if (target == null) switch (j) {
            case ERUPTING_PROPULSION_FIST, FROZEN_CAPTURING_FIELD, BODY_PATHWAY_DERANGEMENT, SILENT_STRANGLE,
                    SUPER_ADDED_WEIGHT, THIRTY_TWO_PALMS -> {
                // The miss line runs from the eye to the aim point, or stops just short of the
                // first block on the way.
                line(p, j, p.m_146892_(), aimEnd(p, j.range));
                JutsuVisuals.handCast(p, false);
                return true;
            }
            default -> {
            }
        }

        switch (j) {
            // volley arguments are count, spread, speed, homing target, damage and blast radius;
            // Indra's Arrow is one non-homing bolt at speed 2.0 dealing 52 in a radius 6
            // explosion.
            case INDRAS_ARROW -> volley(s, j, 1, 0, 2.0, null, 52f, 6);
            case YASAKA_MAGATAMA -> {
                p.m_21011_(InteractionHand.MAIN_HAND, true);
                // Three bolts fanned by 0.13 give sideways offsets of -0.13, 0 and +0.13 before
                // normalisation.
                volley(s, j, 3, 0.13, 1.7, null, 10f, 2);
            }
            case SAND_DRIZZLE -> volley(s, j, 5, 0.1, 1.6, target, 4f, 0);
            case ERUPTING_PROPULSION_FIST -> {
                // Hits for 24, knocks back at strength 2.7 with 0.5 upward, then draws a ring of
                // radius 1 at the target.
                hit(p, j, target, 24f);
                push(p, target, 2.7, 0.5);
                ring(p, j, target.m_20182_(), 1.0);
            }
            // The 100-tick field holds the target through the shared hold branch of updateField.
            case FROZEN_CAPTURING_FIELD -> field(s, j, target.m_20182_(), target, 100);
            case BODY_PATHWAY_DERANGEMENT -> {
                // Each effect is hidden-particle and lasts 120 ticks, with amplifiers 0, 2 and 1.
                effect(target, MobEffects.f_19604_, 120, 0);
                effect(target, MobEffects.f_19597_, 120, 2);
                effect(target, MobEffects.f_19613_, 120, 1);
                line(p, j, p.m_146892_(), target.m_146892_());
            }
            case SILENT_STRANGLE -> field(s, j, target.m_20182_(), target, 100);
            case SUPER_ADDED_WEIGHT -> {
                hit(p, j, target, 18f);
                // Deals 18 at once, then an 80-tick field keeps pressing the target down.
                field(s, j, target.m_20182_(), target, 80);
            }
            case RASENGAN_BARRAGE, SPIRALLING_STRIFE_SPHERES, SPIRALLING_ABSORPTION_SPHERE -> {
                // Returning false here means castAvailable charges no chakra and sets no cooldown.
                return false;
            }
            case THIRTY_TWO_PALMS -> field(s, j, target.m_20182_(), target, 32);
            case WATER_NEEDLE -> volley(s, j, 5, 0.06, 2.0, target, 4f, 0);
            case KAMUI_LIGHTNING_CUTTER -> {
                return false;
            }
            case GREAT_FLAME_FLOWER -> {
                Vec3 start = p.m_146892_();
                // Casts a ray up to 5 blocks above the eye. The bolts start either at that height
                // or 0.3 below the ceiling it hits, so they never spawn inside a block.
                BlockHitResult ceiling = p.m_9236_().m_45547_(new ClipContext(start,
                        start.m_82520_(0, 5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                Vec3 high = ceiling.m_6662_() == HitResult.Type.MISS
                        ? start.m_82520_(0, 5, 0) : ceiling.m_82450_().m_82520_(0, -0.3, 0);
                // Three bolts aim at points offset by -0.7, 0 and +0.7 along world X, whatever way
                // the caster faces; each flies at speed 1.2 without homing, deals 12 and explodes
                // in radius 2.
                for (int i = -1; i <= 1; i++) {
                    Vec3 end = (target == null ? aimEnd(p, j.range) : target.m_146892_()).m_82520_(i * 0.7, 0, 0);
                    s.bolts.add(new Bolt(j, high, end.m_82546_(high).m_82541_().m_82490_(1.2), null, 12f, 2));
                }
            }
            case ANIMAL_PATH_PANDA -> {
                return AnimalPathPandaEntity.summon(p);
            }
            case ANIMAL_PATH_OX -> {
                // fail() returns false, so a failed summon ends the cast with a message and no
                // charge.
                return AnimalPathOxEntity.summon(p) || fail(p, "Not enough clear space ahead for the ox.");
            }
            case ANIMAL_PATH_BIRD -> {
                return AnimalPathBirdEntity.summon(p) || fail(p, "The bird needs clear space above you.");
            }
            case GEO_DRAGON -> {
                return KageSosei.summon(p) || fail(p,
                        "Activate the right eye and wait for your shadow army to dissolve, or find clear ground.");
            }
            case ANIMAL_PATH_DOG -> {
                return AnimalPathDogEntity.summon(p) || fail(p, "Your dog summon is already active or cannot be summoned here.");
            }
            case ANIMAL_PATH_CHAMELEON -> {
                return AnimalPathChameleonEntity.summon(p) || fail(p, "The chameleon needs clear space behind you.");
            }
            case TEN_TAILS_REVIVAL -> {
                // The source string, not the technique, picks between the storm and normal revival
                // rituals.
                return source.equals("green_rinnegan")
                        ? TenTailsRevivalRitual.beginStorm(p) : TenTailsRevivalRitual.begin(p);
            }
            case PHANTOM_DRAGONS_NINE_CONSUMING_SEALS -> {
                // Without a target only the dragon visual is sent, then the switch falls through
                // to return true, so chakra and cooldown are still charged.
                if (target == null) {
                    JutsuVisuals.send(p, JutsuVisuals.Shape.PHANTOM_DRAGON, p.m_146892_(), aimEnd(p, j.range),
                            0xB7D0DC, 1.0, 20);
                } else {
                    return source.equals("green_rinnegan")
                            ? GedoSealingRitual.beginBoss(p, target) : GedoSealingRitual.begin(p, target);
                }
            }
            case GEDO_MAZO -> {
                // Non-player casters return false and are never charged.
                if (!(p instanceof Player player)) return false;
                if (source.equals("green_rinnegan")) {
                    if (!WitherStormHuskEntity.summon(player)) return fail(p, WitherStormHuskEntity.summonFailure(player));
                } else if (!GedoMazoEntity.summon(player)) {
                    return fail(p, GedoMazoEntity.summonFailure(player));
                }
            }
            case GOLD_DUST_FUNERAL, WIND_CAST_NET -> {
                // Every enemy in the cone takes 24 and 80 ticks of slow for Gold Dust Funeral, or
                // 18 and 60 ticks for Wind Cast Net; the fan draws five visual lines afterwards.
                for (LivingEntity e : cone(p, j.range, 0.55)) {
                    hit(p, j, e, j == FiftyJutsu.GOLD_DUST_FUNERAL ? 24f : 18f);
                    effect(e, MobEffects.f_19597_, j == FiftyJutsu.GOLD_DUST_FUNERAL ? 80 : 60, 2);
                }
                fan(p, j, j.range);
            }
            case QUICKSAND_WATERFALL -> {
                // The cone is fixed at 18 blocks with dot 0.65. The 120-tick area field is centred
                // on the target, or on the aim point up to 12 blocks ahead.
                for (LivingEntity e : cone(p, 18, 0.65)) {
                    hit(p, j, e, 16f);
                    push(p, e, 1.0, 0.15);
                }
                field(s, j, target == null ? aimEnd(p, 12) : target.m_20182_(), null, 120);
                fan(p, j, 18);
            }
            case SAND_BULLET -> volley(s, j, 1, 0, 3.0, null, 14f, 0);
            case SHIELD_OF_SAND -> {
                // Gives the caster a 120-tick buff and a self field that removes hostile
                // projectiles.
                effect(p, MobEffects.f_19606_, 120, 1);
                field(s, j, p.m_20182_(), p, 120);
            }
            case THIRD_EYE -> {
                // The ring goes at the aim point up to 24 blocks ahead, and enemies within 10 of
                // it are affected without a line-of-sight check.
                Vec3 eye = aimEnd(p, 24);
                ring(p, j, eye, 0.5);
                for (LivingEntity e : enemies(p, eye, 10, false))
                    effect(e, MobEffects.f_19619_, 160, 0);
            }
            // The 18-tick self field emits the actual bolts from updateField.
            case SCORCHING_STREAM_ROCK -> field(s, j, p.m_20182_(), null, 18);
            case LAVA_CHAKRA_MODE -> {
                // Stats are refreshed here at the start; updateField refreshes on the field's last
                // tick and clear() refreshes if the state is dropped early.
                effect(p, MobEffects.f_19607_, 160, 0);
                effect(p, MobEffects.f_19606_, 160, 0);
                field(s, j, p.m_20182_(), p, 160);
                if (p instanceof Player player) TransformationStats.refresh(player);
            }
            case LAVA_RASENSHURIKEN, HALO_HURRICANE_ARROW ->
                    volley(s, j, 1, 0, 1.6, null, 36f, 5);
            case TEN_THOUSAND_ICE_PETALS -> volley(s, j, 7, 0.07, 1.9, null, 5f, 0);
            case ICE_CRYSTAL_WALL, WOOD_EXPULSION -> {
                // Fails only when structure() places no block at all; a partly blocked wall still
                // counts as cast.
                if (!structure(p, j)) return fail(p, "No clear space for this barrier.");
            }
            case SHADOW_GATHERING -> field(s, j, p.m_20182_(), p, 80);
            case SHADOW_IMITATION_SHURIKEN -> volley(s, j, 2, 0.08, 1.8, null, 6f, 0);
            case TEMPLE_OF_NIRVANA -> {
                // Every enemy within 8 that the caster can see gets its own 100-tick hold field.
                for (LivingEntity e : enemies(p, p.m_20182_(), 8, true))
                    field(s, j, e.m_20182_(), e, 100);
                ring(p, j, p.m_20182_().m_82520_(0, 2, 0), 8);
            }
            case DELICATE_ILLNESS_EXTRACTION -> {
                // Targets an ally on the aim line within 5 blocks, or the caster when there is
                // none. The cast fails when the patient passes none of the three injury and toxin
                // checks, and otherwise removes the two effects before the visuals.
                LivingEntity ally = aimedAlly(p, 5);
                LivingEntity patient = ally == null ? p : ally;
                if (patient.m_21223_() >= patient.m_21233_() && !patient.m_21023_(MobEffects.f_19614_)
                        && !patient.m_21023_(MobEffects.f_19615_)) return fail(p, "The patient has no injury or toxin.");
                patient.m_21195_(MobEffects.f_19614_);
                patient.m_21195_(MobEffects.f_19615_);
                patient.m_5634_(4);
                YangReleaseSupport.visual(patient, JutsuVisuals.Shape.YANG_EXTRACTION);
                JutsuVisuals.handCast(p, false);
            }
            case HOTEI_TECHNIQUE -> {
                // Each enemy in a 16-block cone with dot 0.6 takes 12 and gets an 80-tick hold
                // field.
                for (LivingEntity e : cone(p, 16, 0.6)) {
                    hit(p, j, e, 12f);
                    field(s, j, e.m_20182_(), e, 80);
                }
            }
            case FLOWERING_TREES -> field(s, j, target == null ? aimEnd(p, 20) : target.m_20182_(), null, 160);
            case GREAT_EXPLODING_WATER_WAVE -> {
                // Enemies within 8 in sight take 22 and are pushed at strength 2.0 with 0.4
                // upward.
                for (LivingEntity e : enemies(p, p.m_20182_(), 8, true)) {
                    hit(p, j, e, 22f);
                    e.m_20095_();
                    push(p, e, 2.0, 0.4);
                }
                ring(p, j, p.m_20182_().m_82520_(0, 1, 0), 8);
            }
            case PURPLE_ELECTRICITY -> beam(p, j, 22f);
            case ASURA_ATTACK -> beam(p, j, 30f);
            // The 160-tick self field only draws sparks; the extra sword damage is added in hurt()
            // while the field is active.
            case CHIDORI_KATANA -> field(s, j, p.m_20182_(), p, 160);
            case THOUSAND_WATER_NEEDLES -> volley(s, j, 9, 0.055, 2.0, null, 4f, 0);
            // The 100-tick self field does nothing but draw rings until hurt() consumes it.
            case WATER_MIRROR -> field(s, j, p.m_20182_(), p, 100);
            case STARCH_SYRUP_FIELD -> field(s, j, target == null ? aimEnd(p, 18) : target.m_20182_(), null, 140);
            case LIGHT_WEIGHT_ROCK -> {
                // Three self buffs of 200 ticks each, with amplifiers 1, 1 and 0.
                effect(p, MobEffects.f_19596_, 200, 1);
                effect(p, MobEffects.f_19603_, 200, 1);
                effect(p, MobEffects.f_19591_, 200, 0);
                ring(p, j, p.m_20182_(), 1);
            }
            case MINI_RASENSHURIKEN -> volley(s, j, 1, 0, 2.8, null, 16f, 0);
            case BEAST_BALL_RASENSHURIKEN -> volley(s, j, 1, 0, 1.6, null, 42f, 6);
            case BIG_BALL_RASENSHURIKEN -> volley(s, j, 1, 0, 1.8, null, 32f, 5);
            case PROTECTING_SIXTY_FOUR_PALMS -> field(s, j, p.m_20182_(), p, 100);
            case FLAMING_ARROW_ARM -> volley(s, j, 1, 0, 2.2, null, 22f, 0);
            // The 120-tick self field is consumed by death() to cancel a death.
            case IZANAGI -> field(s, j, p.m_20182_(), p, 120);
        }
        return true;
    }

    /**
     * Once 48 fields are queued, new ones are dropped silently and the caller is not told,
     * separately from the combined limit in castAvailable.
     */
    private static void field(State s, FiftyJutsu j, Vec3 origin, LivingEntity target, int duration) {
        if (s.fields.size() < 48) s.fields.add(new Field(j, origin, target, duration));
    }

    /**
     * Returns false to end the field. Age rises before the check, so a duration of 100 gives
     * updates at ages 1 to 100 and ends at 101. A targeted field ends when its target fails the
     * entity check, leaves the caster's level, or is neither the caster nor an enemy.
     */
    private static boolean updateField(State s, Field f) {
        LivingEntity p = s.p;
        FiftyJutsu j = f.j;
        if (++f.age > f.duration) return false;
        if (f.target != null && (!f.target.m_6084_() || f.target.m_9236_() != p.m_9236_()
                || f.target != p && !enemy(p, f.target))) return false;
        switch (j) {
            case FROZEN_CAPTURING_FIELD, SILENT_STRANGLE, SHADOW_IMITATION_SHURIKEN, TEMPLE_OF_NIRVANA, HOTEI_TECHNIQUE -> {
                // Hold fields end when sight is lost or the squared distance exceeds (range + 1)
                // squared, or 81 when the range is not positive. A range of 12 allows up to 169,
                // that is 13 blocks.
                if (!p.m_142582_(f.target) || p.m_20280_(f.target)
                        > Math.pow(j.range > 0 ? j.range + 1 : 9.0, 2)) return false;
                if (j == FiftyJutsu.FROZEN_CAPTURING_FIELD && f.target.m_6060_()) return false;
                // Any health below the snapshot taken at creation breaks the field, so one
                // damaging hit ends it.
                if (j == FiftyJutsu.TEMPLE_OF_NIRVANA && f.target.m_21223_() < f.lastHealth) return false;
                CanonExpansionEvents.hold(p, f.target, f.origin);
                if (j == FiftyJutsu.TEMPLE_OF_NIRVANA) effect(f.target, MobEffects.f_19610_, 5, 0);
                if (j == FiftyJutsu.FROZEN_CAPTURING_FIELD) f.target.m_146917_(120);
                // With a 100-tick field this fires at ages 20, 40, 60, 80 and 100, giving five
                // hits of 3 and five drains of 15.
                if (j == FiftyJutsu.SILENT_STRANGLE && f.age % 20 == 0) {
                    hit(p, j, f.target, 3f);
                    CanonExpansionEvents.drain(f.target, 15);
                }
                if (f.age % 8 == 0) {
                    ring(p, j, f.target.m_20182_(), 0.7);
                    line(p, j, p.m_20182_(), f.target.m_20182_());
                }
            }
            case SUPER_ADDED_WEIGHT -> {
                // Holds up to 13 blocks away, since 169 is 13 squared. Each tick the target keeps
                // 10% of its horizontal movement and gets an extra 0.3 downward, and f_19864_ is
                // set as push() does.
                if (!p.m_142582_(f.target) || p.m_20280_(f.target) > 169) return false;
                effect(f.target, MobEffects.f_19597_, 5, 4);
                f.target.m_20256_(f.target.m_20184_().m_82542_(0.1, 1.0, 0.1).m_82520_(0, -0.3, 0));
                f.target.f_19864_ = true;
                if (f.age % 8 == 0) line(p, j, f.target.m_20182_().m_82520_(0, 2, 0), f.target.m_20182_());
            }
            case RASENGAN_BARRAGE, THIRTY_TWO_PALMS -> {
                // Squared distance 25 limits these to 5 blocks. Thirty-Two Palms hits for 2 every
                // 4 ticks over its 32-tick field, which is 8 hits, plus the drain of 40 on age 32,
                // its last update.
                if (!p.m_142582_(f.target) || p.m_20280_(f.target) > 25) return false;
                if (f.age % (j == FiftyJutsu.RASENGAN_BARRAGE ? 5 : 4) == 0)
                    hit(p, j, f.target, j == FiftyJutsu.RASENGAN_BARRAGE ? 12f : 2f);
                if (j == FiftyJutsu.THIRTY_TWO_PALMS && f.age == 32)
                    CanonExpansionEvents.drain(f.target, 40);
            }
            case QUICKSAND_WATERFALL, FLOWERING_TREES, STARCH_SYRUP_FIELD -> {
                // Starch Syrup uses radius 4 and the other two use 5. The slow lasts only 6 ticks
                // and is reapplied every tick, so it fades soon after an enemy leaves. Starch
                // Syrup slows only entities for which m_20096_ holds, and Flowering Trees instead
                // hits for 3 every 20 ticks.
                double radius = j == FiftyJutsu.STARCH_SYRUP_FIELD ? 4 : 5;
                if (f.age % 5 == 0) {
                    ring(p, j, f.origin, 0.6);
                    ring(p, j, f.origin, radius);
                }
                for (LivingEntity e : enemies(p, f.origin, radius, true))
                    if (j == FiftyJutsu.FLOWERING_TREES) {
                        if (f.age % 20 == 0) {
                            hit(p, j, e, 3f);
                            effect(e, MobEffects.f_19604_, 80, 0);
                            effect(e, MobEffects.f_19613_, 30, 1);
                        }
                    } else if (j != FiftyJutsu.STARCH_SYRUP_FIELD || e.m_20096_())
                        effect(e, MobEffects.f_19597_, 6, 3);
            }
            case SHIELD_OF_SAND, PROTECTING_SIXTY_FOUR_PALMS -> {
                double radius = j == FiftyJutsu.SHIELD_OF_SAND ? 3 : 4;
                // Removes projectiles within the radius that the caster can see and does not own,
                // when their owner is an enemy or is not a living entity.
                for (Projectile e : p.m_9236_().m_6443_(Projectile.class, p.m_20191_().m_82400_(radius),
                        e -> e.m_19749_() != p && p.m_20280_(e) <= radius * radius && p.m_142582_(e)))
                    if (!(e.m_19749_() instanceof LivingEntity owner) || enemy(p, owner)) e.m_146870_();
                if (j == FiftyJutsu.PROTECTING_SIXTY_FOUR_PALMS) {
                    if (f.age % 4 == 0)
                        JutsuVisuals.refresh(p, JutsuVisuals.Shape.BYAKUGAN_PROTECTING_PALMS,
                                p.m_20182_().m_82520_(0, 1, 0), p.m_20182_().m_82520_(0, 1, 0),
                                0xB8EBFA, radius, 6, p.m_19879_());
                } else if (f.age % 10 == 0) {
                    ring(p, j, p.m_20182_().m_82520_(0, 1, 0), radius);
                }
                // Protecting Palms also hits enemies within 4 for 4 every 20 ticks.
                if (j == FiftyJutsu.PROTECTING_SIXTY_FOUR_PALMS && f.age % 20 == 0)
                    for (LivingEntity e : enemies(p, p.m_20182_(), 4, true)) hit(p, j, e, 4f);
            }
            case SCORCHING_STREAM_ROCK -> {
                // Over the 18-tick field, bolts leave at ages 1, 5, 9, 13 and 17. Integer division
                // gives age/4 values of 0 to 4, so the side offsets are -0.18, -0.09, 0, 0.09 and
                // 0.18, sweeping the stream across the view; each bolt deals 8 and explodes in
                // radius 1.8.
                if (f.age % 4 == 1) {
                    Vec3 look = p.m_20154_();
                    Vec3 side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                    Vec3 direction = look.m_82549_(side.m_82490_(((f.age / 4) - 2) * 0.09)).m_82541_();
                    s.bolts.add(new Bolt(j, p.m_146892_().m_82520_(0, -0.12, 0), direction.m_82490_(1.25), null, 8f, 1.8));
                }
            }
            case LAVA_CHAKRA_MODE -> {
                // At age equal to duration, the field's last update, stats are refreshed so the
                // mode's end is applied.
                if (f.age == f.duration && p instanceof Player player) TransformationStats.refresh(player);
                JutsuVisuals.send(p, JutsuVisuals.Shape.LAVA_ARMOUR, p.m_20182_(),
                        p.m_20182_().m_82520_(0, p.m_20206_(), 0), 0xFF681C, p.m_20205_(), 2);
                // Every 20 ticks enemies within 1.8 take 2 and get m_20254_(2).
                if (f.age % 20 == 0)
                    for (LivingEntity e : enemies(p, p.m_20182_(), 1.8, true)) {
                        hit(p, j, e, 2f);
                        e.m_20254_(2);
                    }
            }
            case LAVA_RASENSHURIKEN -> {
                // This pool field is created by blast(). Every 20 ticks it hits enemies within 4
                // whose height is within 1.25 of the pool and whose box centre is reachable by an
                // unblocked ray from just above the pool.
                if (f.age % 5 == 0) JutsuVisuals.send(p, JutsuVisuals.Shape.LAVA_POOL, f.origin, f.origin,
                        0xFF681C, 4, 6);
                if (f.age % 20 == 0)
                    for (LivingEntity e : enemies(p, f.origin, 4, false))
                        if (Math.abs(e.m_20186_() - f.origin.f_82480_) < 1.25 && clear(p,
                                f.origin.m_82520_(0, 0.4, 0), e.m_20191_().m_82399_())) {
                            hit(p, j, e, 2f);
                            e.m_20254_(2);
                        }
            }
            case SHADOW_GATHERING -> {
                // Item entities within 12 blocks, 144 squared, that the caster can see are pulled
                // toward half a block above the caster at speed 0.35.
                for (ItemEntity item : p.m_9236_().m_6443_(ItemEntity.class, p.m_20191_().m_82400_(12),
                        e -> e.m_6084_() && p.m_20280_(e) <= 144 && p.m_142582_(e))) {
                    item.m_20256_(p.m_20182_().m_82520_(0, 0.5, 0).m_82546_(item.m_20182_())
                            .m_82541_().m_82490_(0.35));
                    if (f.age % 10 == 0) line(p, j, p.m_20182_(), item.m_20182_());
                }
            }
            case CHIDORI_KATANA -> {
                // Sparks only while a sword is held. They start at 65% of the height, shifted 0.35
                // to the side chosen by the HumanoidArm value and 0.35 forward, and extend 1.25
                // along the look vector.
                if (f.age % 4 == 0 && p.m_21205_().m_41720_() instanceof SwordItem) {
                    Vec3 look = p.m_20154_();
                    Vec3 side = new Vec3(Math.cos(Math.toRadians(p.m_146908_())), 0, Math.sin(Math.toRadians(p.m_146908_())));
                    double hand = p.m_5737_() == HumanoidArm.RIGHT ? -0.35 : 0.35;
                    Vec3 start = p.m_20182_().m_82520_(0, p.m_20206_() * 0.65, 0).m_82549_(side.m_82490_(hand)).m_82549_(look.m_82490_(0.35));
                    JutsuVisuals.send(p, JutsuVisuals.Shape.LIGHTNING, start,
                            start.m_82549_(look.m_82490_(1.25)), 0x55CFFF, 0.08, 4);
                }
            }
            case WATER_MIRROR -> {
                if (f.age % 10 == 0) ring(p, j, p.m_20182_().m_82520_(0, 1, 0), 0.9);
            }
            case SPIRALLING_STRIFE_SPHERES -> {
                if (f.age % 10 == 0)
                    for (LivingEntity e : enemies(p, p.m_20182_(), 6, true)) {
                        hit(p, j, e, 7f);
                        ring(p, j, e.m_146892_(), 0.6);
                    }
            }
            case SPIRALLING_ABSORPTION_SPHERE -> {
                // Every enemy within 7 is drawn toward the caster at 0.4 per tick. On age 40 those
                // within 4 take 28 and are knocked away.
                for (LivingEntity e : enemies(p, p.m_20182_(), 7, true)) {
                    Vec3 d = p.m_20182_().m_82546_(e.m_20182_()).m_82541_().m_82490_(0.4);
                    e.m_20256_(d);
                    e.f_19864_ = true;
                    if (f.age % 10 == 0) line(p, j, p.m_146892_().m_82520_(0, 1, 0), e.m_146892_());
                }
                if (f.age == 40)
                    for (LivingEntity e : enemies(p, p.m_20182_(), 4, true)) {
                        hit(p, j, e, 28f);
                        push(p, e, 1.3, 0.5);
                    }
                if (f.age % 5 == 0) ring(p, j, p.m_146892_().m_82520_(0, 1, 0), 1.3);
            }
            case IZANAGI -> {
                if (f.age % 10 == 0) {
                    Vec3 at = p.m_20191_().m_82399_();
                    JutsuVisuals.refresh(p, JutsuVisuals.Shape.MANGEKYO_RECURRENCE, at, at,
                            0xBA6F89, 0.9, 12, p.m_19879_());
                }
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Bolts start at the eye and follow the look vector, except Flaming Arrow Arm and Yasaka,
     * which fire from the Asura right hand toward AsuraWeapons.aim. Each bolt is offset along the
     * side axis by (i - (count - 1) / 2) * spread, then normalised and scaled, so all share the
     * same speed. Five bolts with spread 0.1 get -0.2, -0.1, 0, 0.1 and 0.2.
     */
    private static void volley(State s, FiftyJutsu j, int count, double spread, double speed,
                               LivingEntity target, float damage, double radius) {
        Vec3 origin = j == FiftyJutsu.FLAMING_ARROW_ARM || j == FiftyJutsu.YASAKA_MAGATAMA
                ? AsuraWeapons.rightHand(s.p) : s.p.m_146892_();
        Vec3 look = j == FiftyJutsu.FLAMING_ARROW_ARM || j == FiftyJutsu.YASAKA_MAGATAMA
                ? AsuraWeapons.aim(s.p, j.range).m_82546_(origin).m_82541_() : s.p.m_20154_();
        // Looking straight up or down makes this cross product zero, so every bolt in the volley
        // then goes in the same direction.
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int i = 0; i < count; i++) {
            Bolt bolt = new Bolt(j, origin, look.m_82549_(side.m_82490_(
                    (i - (count - 1) / 2.0) * spread)).m_82541_().m_82490_(speed), target, damage, radius);
            // Each Yasaka bolt gets its own colour by index and keeps it, since a non-negative
            // tint overrides color().
            if (j == FiftyJutsu.YASAKA_MAGATAMA)
                bolt.tint = SharedMangekyoAbilities.yasakaColor(s.p, i);
            s.bolts.add(bolt);
        }
    }

    /**
     * Returns false to remove the bolt. A bolt lives 60 ticks, or 68 for ids containing
     * "rasenshuriken", and ends once traveled reaches the range.
     */
    private static boolean updateBolt(State s, Bolt b) {
        LivingEntity p = s.p;
        boolean forming = b.j.id().contains("rasenshuriken");
        if (++b.age > 60 + (forming ? 8 : 0) || b.traveled >= b.j.range) return false;
        // Rasenshuriken variants grow in the hand for 8 ticks before launching
        if (forming && b.age <= 8) {
            // While forming, the bolt sits at the hand and grows with age / 8, so age 4 shows half
            // size. It returns before moving, so traveled stays 0 during this phase.
            b.pos = b.j == FiftyJutsu.LAVA_RASENSHURIKEN ? AsuraWeapons.rightHand(p)
                    : p.m_146892_().m_82520_(0, 0.6, 0).m_82549_(p.m_20154_().m_82490_(0.4));
            JutsuVisuals.rightHand(p, JutsuVisuals.shape(b.j), b.pos,
                    b.tint >= 0 ? b.tint : color(p, b.j), JutsuVisuals.size(b.j) * b.age / 8.0);
            return true;
        }
        // The lava variant aims again on its first flying tick from wherever it formed, keeping
        // its speed.
        if (b.j == FiftyJutsu.LAVA_RASENSHURIKEN && b.age == 9)
            b.velocity = AsuraWeapons.aim(p, b.j.range).m_82546_(b.pos).m_82541_().m_82490_(b.velocity.m_82553_());
        // Homing keeps 80% of the current velocity and adds 20% of the speed toward the target's
        // eyes. At speed 2 that is 1.6 along the old path plus 0.4 toward the target, so the
        // result is at most 2.
        if (b.target != null && b.target.m_6084_() && b.target.m_9236_() == p.m_9236_())
            b.velocity = b.velocity.m_82490_(0.8).m_82549_(b.target.m_146892_().m_82546_(b.pos).m_82541_().m_82490_(0.2 * b.velocity.m_82553_()));
        // The step is clipped so total travel never passes the range. With range 30, traveled 29
        // and speed 2, the bolt moves only 1.
        double step = Math.min(b.velocity.m_82553_(), b.j.range - b.traveled);
        Vec3 end = b.pos.m_82549_(b.velocity.m_82541_().m_82490_(step));
        // The bolt ends when the ServerLevel check on the block containing the end point fails.
        if (!((ServerLevel) p.m_9236_()).m_46805_(BlockPos.m_274446_(end))) return false;
        double bodyRadius = JutsuVisualBounds.projectileRadius(
                JutsuVisuals.shape(b.j), JutsuVisuals.size(b.j));
        // On the launch tick, tick 1 or tick 9 for forming bolts, AbilityCollision.launchCenter
        // may move the start for the body radius, so the end is recomputed from the new start.
        if (b.age == (forming ? 9 : 1)) {
            b.pos = AbilityCollision.launchCenter(p.m_9236_(), p, b.pos, b.velocity, bodyRadius);
            end = b.pos.m_82549_(b.velocity.m_82541_().m_82490_(step));
        }
        BlockHitResult wall = JutsuVisualBounds.projectileWall(p.m_9236_(), p,
                JutsuVisuals.shape(b.j), b.pos, end, JutsuVisuals.size(b.j));
        boolean blocked = wall.m_6662_() != HitResult.Type.MISS;
        // A blocked segment is shortened to the wall hit, so the visual and the entity search stop
        // there.
        if (blocked) end = wall.m_82450_();
        if (b.j == FiftyJutsu.YASAKA_MAGATAMA)
            JutsuVisuals.projectile(p, JutsuVisuals.shape(b.j), b.pos, end, b.tint,
                    JutsuVisuals.size(b.j), b.visualId);
        else JutsuVisuals.send(p, JutsuVisuals.shape(b.j), b.pos, end,
                b.tint >= 0 ? b.tint : color(p, b.j), JutsuVisuals.size(b.j), 2);
        Vec3 stop = end;
        // Finds enemies not yet struck whose box meets the swept shape. When a wall blocks, the
        // contact must be strictly nearer than the wall point, with a 1e-9 tolerance, so nobody
        // behind the wall is hit.
        List<LivingEntity> hits = p.m_9236_().m_6443_(LivingEntity.class,
                JutsuVisualBounds.projectileSearch(JutsuVisuals.shape(b.j), b.pos,
                        end, JutsuVisuals.size(b.j)), e -> enemy(p, e)
                        && !b.hit.contains(e.m_20148_())
                        && JutsuVisualBounds.projectileContact(e.m_20191_(),
                        JutsuVisuals.shape(b.j), b.pos, stop,
                        JutsuVisuals.size(b.j)).filter(at -> !blocked || at.m_82557_(b.pos) < stop.m_82557_(b.pos) - 1.0E-9).isPresent());
        // Nearest contacts come first. This matters for exploding bolts, which detonate on the
        // first entry and return.
        hits.sort(java.util.Comparator.comparingDouble(e ->
                JutsuVisualBounds.projectileContact(e.m_20191_(), JutsuVisuals.shape(b.j),
                        b.pos, stop, JutsuVisuals.size(b.j)).orElse(e.m_20182_()).m_82557_(b.pos)));
        for (LivingEntity e : hits) {
            // The UUID is recorded before damage, so a piercing bolt never strikes the same entity
            // again even when this hit fails.
            b.hit.add(e.m_20148_());
            if (b.radius > 0) {
                blast(p, b, JutsuVisualBounds.projectileContact(e.m_20191_(),
                        JutsuVisuals.shape(b.j), b.pos, stop,
                        JutsuVisuals.size(b.j)).orElse(e.m_20191_().m_82399_()));
                return false;
            }
            // Secondary effects apply only when hit() reports the damage landed.
            if (hit(p, b.j, e, b.damage)) switch (b.j) {
                case WATER_NEEDLE -> CanonExpansionEvents.drain(e, 5);
                case SAND_BULLET -> effect(e, MobEffects.f_19604_, 60, 0);
                case TEN_THOUSAND_ICE_PETALS -> {
                    effect(e, MobEffects.f_19597_, 60, 2);
                    e.m_146917_(120);
                }
                case SHADOW_IMITATION_SHURIKEN -> field(s, b.j, e.m_20182_(), e, 60);
                case FLAMING_ARROW_ARM -> push(p, e, 1.7, 0.3);
                default -> {
                }
            }
        }
        if (blocked) {
            // The explosion is placed 0.03 back along the flight direction, so its centre is not
            // inside the wall block.
            if (b.radius > 0) blast(p, b, end.m_82546_(b.velocity.m_82541_().m_82490_(0.03)));
            return false;
        }
        b.traveled += step;
        b.pos = end;
        return true;
    }

    /**
     * Explodes at center. The lava variant also leaves a 60-tick pool field on ground found within
     * 5. Enemies in radius are chosen without a sight check but need an unblocked ray from the
     * centre to their eyes. Each enemy whose hit lands gets the technique's extra effect and is
     * knocked back at 1.8 for Big Ball Rasenshuriken or 0.8 otherwise.
     */
    private static void blast(LivingEntity p, Bolt b, Vec3 center) {
        if (b.j == FiftyJutsu.LAVA_RASENSHURIKEN) {
            Vec3 ground = LavaReleaseJutsus.ground(p, center, 5);
            if (ground != null) field(state(p), b.j, ground, null, 60);
        }
        JutsuVisuals.send(p, b.j == FiftyJutsu.LAVA_RASENSHURIKEN || b.j == FiftyJutsu.SCORCHING_STREAM_ROCK
                ? JutsuVisuals.Shape.LAVA_BURST : b.j == FiftyJutsu.HALO_HURRICANE_ARROW
                ? JutsuVisuals.Shape.SCORCH_HALO_BURST : JutsuVisuals.Shape.IMPACT,
                center, center, b.tint >= 0 ? b.tint : color(p, b.j), b.radius, 12);
        p.m_9236_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.2f);
        for (LivingEntity e : enemies(p, center, b.radius, false)) {
            if (!clear(p, center, e.m_146892_()) || !hit(p, b.j, e, b.damage)) continue;
            switch (b.j) {
                case INDRAS_ARROW -> effect(e, GaldeTra.ELECTROCUTION.get(), 60, 0);
                case GREAT_FLAME_FLOWER, SCORCHING_STREAM_ROCK, LAVA_RASENSHURIKEN -> e.m_20254_(4);
                case HALO_HURRICANE_ARROW -> SharinganEvents.applyAmaterasu(e, false);
                default -> {
                }
            }
            push(p, e, b.j == FiftyJutsu.BIG_BALL_RASENSHURIKEN ? 1.8 : 0.8, 0.3);
        }
    }

    /**
     * Fires an instant beam from the eye, or from the Asura hand with the end clipped by
     * AsuraWeapons.clip. Every visible enemy whose box meets the capsule along the beam is hit,
     * with no limit on how many it passes through. Purple Electricity also adds a 40-tick
     * electrocution when the hit lands.
     */
    private static void beam(LivingEntity p, FiftyJutsu j, float damage) {
        if (j == FiftyJutsu.ASURA_ATTACK) JutsuVisuals.handCast(p, true);
        Vec3 start = j == FiftyJutsu.ASURA_ATTACK ? AsuraWeapons.rightHand(p) : p.m_146892_();
        Vec3 end = aimEnd(p, j.range);
        if (j == FiftyJutsu.ASURA_ATTACK) end = AsuraWeapons.clip(p, start, end);
        Vec3 stop = end;
        line(p, j, start, end);
        JutsuVisuals.Shape shape = j == FiftyJutsu.ASURA_ATTACK
                ? JutsuVisuals.Shape.ASURA_CANNON
                : j.prerequisite.equals("lightning_release")
                ? JutsuVisuals.Shape.LIGHTNING : JutsuVisuals.Shape.LINE;
        double radius = JutsuVisualBounds.beamRadius(shape, 0.025);
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(radius),
                e -> enemy(p, e) && AbilityCollision.intersectsCapsule(e.m_20191_(),
                        start, stop, radius) && p.m_142582_(e)))
            if (hit(p, j, e, damage) && j == FiftyJutsu.PURPLE_ELECTRICITY)
                effect(e, GaldeTra.ELECTROCUTION.get(), 40, 0);
    }

    /**
     * Walks a 5 by 4 by 5 grid of 100 positions. The ice wall keeps only z equal to 0: a 5-wide,
     * 4-tall wall of 20 blocks placed 3 blocks ahead and spread along the side axis. The wood dome
     * keeps the y = 3 roof of 25 plus the 16 edge positions on each of three lower layers, 73 in
     * all, centred on the caster. Each block is placed as temporary with 140, and success needs at
     * least one placement.
     */
    private static boolean structure(LivingEntity p, FiftyJutsu j) {
        int placed = 0;
        BlockPos center = p.m_20183_();
        Direction forward = p.m_6350_();
        Direction side = forward.m_122427_();
        for (int x = -2; x <= 2; x++)
            for (int y = 0; y <= 3; y++)
                for (int z = -2; z <= 2; z++) {
                    // Ice wall is a single flat slice; wood dome is a hollow shell
                    if (j == FiftyJutsu.ICE_CRYSTAL_WALL && z != 0
                            || j == FiftyJutsu.WOOD_EXPULSION && y != 3 && Math.abs(x) != 2 && Math.abs(z) != 2) continue;
                    BlockPos pos = j == FiftyJutsu.ICE_CRYSTAL_WALL
                            ? center.m_5484_(forward, 3).m_5484_(side, x).m_6630_(y) : center.m_7918_(x, y, z);
                    if (TemporaryJutsuBlocks.place((ServerLevel) p.m_9236_(), pos,
                            (j == FiftyJutsu.ICE_CRYSTAL_WALL ? Blocks.f_50354_ : Blocks.f_50011_).m_49966_(), 140))
                        placed++;
                }
        return placed > 0;
    }

    /**
     * Picks allies within range whose box, grown by 0.3, meets the segment from the eye to the aim
     * point, and takes the nearest by squared distance.
     */
    private static LivingEntity aimedAlly(LivingEntity p, double range) {
        Vec3 start = p.m_146892_(), end = aimEnd(p, range);
        return CanonExpansionEvents.allies(p, range).stream()
                .filter(e -> e.m_20191_().m_82400_(0.3).m_82371_(start, end).isPresent())
                .min(java.util.Comparator.comparingDouble(p::m_20280_)).orElse(null);
    }

    /**
     * Read-only lookup that never creates a state. It considers only the first matching field with
     * age below duration, so a field of 100 counts as active through age 99 but not on its final
     * update. If that field's technique fails available() or mode(), it returns null without
     * checking later fields.
     */
    private static Field active(LivingEntity p, FiftyJutsu j) {
        State s = STATES.get(p.m_20148_());
        if (s == null || s.p != p || !s.dimension.equals(p.m_9236_().m_46472_().m_135782_())) return null;
        for (Field f : s.fields) if (f.j == j && f.age < f.duration)
            return available(p, j) && mode(p, j) ? f : null;
        return null;
    }

    /**
     * True only when all four entity checks pass and a Lava Chakra Mode field counts as active.
     */
    static boolean chakraModeActive(Player p) {
        return !p.m_9236_().f_46443_ && p.m_6084_() && !p.m_213877_() && !p.m_5833_()
                && active(p, FiftyJutsu.LAVA_CHAKRA_MODE) != null;
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        // Lava Chakra Mode punishes an enemy attacker within 3 blocks, 9 squared, that deals one
        // of the two listed damage types, unless TenTailsMadaraEntity blocks it.
        if (active(e.getEntity(), FiftyJutsu.LAVA_CHAKRA_MODE) != null
                && (e.getSource().m_276093_(DamageTypes.f_268464_) || e.getSource().m_276093_(DamageTypes.f_268566_))
                && e.getSource().m_7640_() instanceof LivingEntity a
                && enemy(e.getEntity(), a) && e.getEntity().m_20280_(a) < 9
                && !TenTailsMadaraEntity.blocksNinjutsu(a, e.getEntity())) a.m_20254_(3);
        if (e.getEntity() instanceof ServerPlayer
                && (e.getSource().m_276093_(DamageTypes.f_268464_) || e.getSource().m_276093_(DamageTypes.f_268566_))) {
            ServerPlayer p = (ServerPlayer) e.getEntity();
            Field f = active(p, FiftyJutsu.WATER_MIRROR);
            // Water Mirror is used up on the first qualifying hit from a visible enemy within 6
            // blocks. The player takes half and the attacker takes the original damage capped at
            // 24: a 30-point hit leaves the player 15 and returns 24.
            if (f != null && e.getSource().m_7640_() instanceof LivingEntity a && enemy(p, a)
                    && p.m_20280_(a) <= 36 && p.m_142582_(a)) {
                state(p).fields.remove(f);
                float damage = e.getAmount();
                e.setAmount(damage * 0.5f);
                hit(p, FiftyJutsu.WATER_MIRROR, a, Math.min(24f, damage));
            }
        }
        if (e.getSource().m_7639_() instanceof LivingEntity p
                && (e.getSource().m_276093_(DamageTypes.f_268464_) || e.getSource().m_276093_(DamageTypes.f_268566_))
                && enemy(p, e.getEntity())) {
            // Returning here also skips the Chidori Katana bonus below, because both bonuses sit
            // after this check.
            if (TenTailsMadaraEntity.blocksNinjutsu(e.getEntity(), p)) return;
            if (active(p, FiftyJutsu.LAVA_CHAKRA_MODE) != null) {
                // Non-player attackers in Lava Chakra Mode add a flat 5 damage; every such
                // attacker gets m_20254_(4) applied to the victim.
                if (!(p instanceof Player)) e.setAmount(e.getAmount() + 5);
                e.getEntity().m_20254_(4);
            }
            if (active(p, FiftyJutsu.CHIDORI_KATANA) != null && p.m_21205_().m_41720_() instanceof SwordItem) {
                // Chidori Katana adds affinity damage for the lightning family with base 6, but
                // only while a sword is in the main hand.
                e.setAmount(e.getAmount() + SageModeNetwork.affinityDamage(p, e.getEntity(),
                        AbilityVisualProfile.Family.LIGHTNING, 6));
                effect(e.getEntity(), GaldeTra.ELECTROCUTION.get(), 30, 0);
            }
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // Only server players are protected, and deaths from either of the two listed damage types
        // are never cancelled.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_5833_()
                || e.getSource().m_276093_(DamageTypes.f_268724_)
                || e.getSource().m_276093_(DamageTypes.f_286979_)) return;
        Field f = active(p, FiftyJutsu.IZANAGI);
        if (f != null) {
            // The Izanagi field is consumed before the death is cancelled, so it saves one death.
            // The player is then restored to the smaller of 8 and the m_21233_ value, given 20 in
            // the same f_19802_ field that hit() clears, and a 300-tick effect.
            state(p).fields.remove(f);
            e.setCanceled(true);
            p.m_21153_(Math.min(8, p.m_21233_()));
            p.f_19802_ = 20;
            p.m_20095_();
            effect(p, MobEffects.f_19610_, 300, 0);
            JutsuVisuals.send(p, JutsuVisuals.Shape.MANGEKYO_RECURRENCE, p.m_20191_().m_82399_(),
                    p.m_20191_().m_82399_(), 0xD39CAE, 1.2, 18);
        }
    }

    private static boolean enemy(LivingEntity p, LivingEntity e) {
        return CanonExpansionEvents.enemy(p, e);
    }

    private static List<LivingEntity> enemies(LivingEntity p, Vec3 center, double radius, boolean sight) {
        return CanonExpansionEvents.enemies(p, center, radius, sight);
    }

    /**
     * Keeps enemies within range and sight whose direction from the caster's eyes has a dot
     * product of at least dot with the look vector; 0.55 allows roughly 57 degrees off centre.
     */
    private static List<LivingEntity> cone(LivingEntity p, double range, double dot) {
        List<LivingEntity> list = enemies(p, p.m_20182_(), range, true);
        list.removeIf(e -> e.m_146892_().m_82546_(p.m_146892_()).m_82541_().m_82526_(p.m_20154_()) < dot);
        return list;
    }

    /**
     * True when a block-collider ray from a to b, ignoring fluids, hits nothing.
     */
    private static boolean clear(LivingEntity p, Vec3 a, Vec3 b) {
        return p.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Projects range blocks along the look vector. On a block hit the point is pulled 0.05 back
     * toward the caster, so it lies just outside the block face.
     */
    private static Vec3 aimEnd(LivingEntity p, double range) {
        Vec3 a = p.m_146892_();
        Vec3 b = a.m_82549_(p.m_20154_().m_82490_(range));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.MISS ? b : hit.m_82450_().m_82546_(p.m_20154_().m_82490_(0.05));
    }

    /**
     * Returns whether the damage landed, and callers gate every secondary effect on that.
     * Non-enemies are rejected before any visual. Byakugan techniques draw a palm strike and
     * others draw a rasengan or impact burst. The damage is scaled by JutsuMastery.strength and
     * typed by the technique's school.
     */
    private static boolean hit(LivingEntity p, FiftyJutsu j, LivingEntity e, float damage) {
        if (!enemy(p, e)) return false;
        if (j.power.equals("byakugan"))
            ByakuganEvents.palmStrikeVisual(p, e, p.f_19797_);
        else
            JutsuVisuals.send(p, JutsuVisuals.shape(j) == JutsuVisuals.Shape.RASENGAN
                    ? JutsuVisuals.Shape.RASENGAN : JutsuVisuals.Shape.IMPACT,
                    e.m_20191_().m_82399_(), e.m_20191_().m_82399_(), color(p, j), 0.6, 6);
        // Bypass hurt immunity frames, restoring them if the hit did not land
        int invulnerable = e.f_19802_;
        e.f_19802_ = 0;
        boolean hurt = e.m_6469_(JutsuDamage.typed(p.m_269291_().m_269104_(p, p),
                JutsuDamage.school(j.prerequisite, j.id())), JutsuMastery.strength(p, j.power, j.id(), damage));
        if (!hurt) e.f_19802_ = invulnerable;
        return hurt;
    }

    /**
     * Builds the effect with ambient false, particles hidden and the icon shown; ticks is the
     * duration and strength the amplifier.
     */
    private static void effect(LivingEntity e, MobEffect effect, int ticks, int strength) {
        e.m_7292_(new MobEffectInstance(effect, ticks, strength, false, false, true));
    }

    /**
     * Knockback runs horizontally away from the caster at the given strength with vertical motion
     * up. If both share the same horizontal spot, the normalised direction is zero and only the
     * upward part remains.
     */
    private static void push(LivingEntity p, LivingEntity e, double strength, double up) {
        Vec3 d = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(strength);
        e.m_20334_(d.f_82479_, up, d.f_82481_);
        e.f_19864_ = true;
    }

    /**
     * Sends the message only to server players and always returns false, which lets callers write
     * return fail(...).
     */
    private static boolean fail(LivingEntity p, String message) {
        if (p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * Colour priority is Yasaka's per-index colour, then the sand techniques, nine-tails beast
     * colour, Byakugan, Halo Hurricane Arrow, Sharingan owners, Rinnegan, and finally the
     * technique's prerequisite, with 0x9b7ab8 for anything unmatched.
     */
    private static int color(LivingEntity p, FiftyJutsu j) {
        if (j == FiftyJutsu.YASAKA_MAGATAMA) return SharedMangekyoAbilities.yasakaColor(p, 0);
        if (j == FiftyJutsu.SAND_DRIZZLE || j == FiftyJutsu.QUICKSAND_WATERFALL || j == FiftyJutsu.SAND_BULLET
                || j == FiftyJutsu.SHIELD_OF_SAND || j == FiftyJutsu.THIRD_EYE) return 0xd8bc73;
        if (j.power.equals("nine_tails_jinchuriki"))
            return p instanceof Player player ? BeastRasenganAccess.color(player) : 0xffae32;
        if (j.power.equals("byakugan")) return 0xbbf6ff;
        if (j == FiftyJutsu.HALO_HURRICANE_ARROW) return 0x30253a;
        if (j.power.contains("sharingan"))
            return j.power.startsWith("shisui") ? 0x54FF86
                    : j.power.startsWith("obito") ? 0x52DBFF : 0xFF665C;
        if (j.power.contains("rinnegan")) return 0xc093ff;
        return switch (j.prerequisite) {
            case "wind_release" -> 0xb3eedb;
            case "earth_release" -> 0xc6a47b;
            case "lightning_release", "chidori" -> 0xbd7dff;
            case "ice_release", "water_release" -> 0x8bdfff;
            case "boil_release" -> 0xd9f5ce;
            case "fire_release", "lava_release" -> 0xff7348;
            case "magnet_release" -> 0xd8bc73;
            case "wood_release" -> 0x80bb65;
            case "yang_release" -> 0x72ecae;
            default -> 0x9b7ab8;
        };
    }

    private static void line(LivingEntity p, FiftyJutsu j, Vec3 start, Vec3 end) {
        // Gold Dust Funeral draws its own wave one block lower at both ends instead of a line.
        if (j == FiftyJutsu.GOLD_DUST_FUNERAL) {
            JutsuVisuals.send(p, JutsuVisuals.Shape.GOLD_DUST_WAVE, start.m_82520_(0, -1, 0),
                    end.m_82520_(0, -1, 0), 0xd6a52d, 1.0, 20);
            return;
        }
        JutsuVisuals.send(p, j == FiftyJutsu.ASURA_ATTACK ? JutsuVisuals.Shape.ASURA_CANNON
                : j.prerequisite.equals("lightning_release") ? JutsuVisuals.Shape.LIGHTNING
                : JutsuVisuals.Shape.LINE, start, end, color(p, j), 0.025, 5);
    }

    /**
     * Rings reuse the technique's own shape, with r passed as the size and 10 as the last visual
     * argument.
     */
    private static void ring(LivingEntity p, FiftyJutsu j, Vec3 pos, double r) {
        JutsuVisuals.send(p, JutsuVisuals.shape(j), pos, pos, color(p, j), r, 10);
    }

    /**
     * Draws five lines, their directions offset by -0.5 to 0.5 of the side axis before
     * normalisation, each stopped at the first block.
     */
    private static void fan(LivingEntity p, FiftyJutsu j, double r) {
        Vec3 side = p.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int i = -2; i <= 2; i++) {
            Vec3 end = p.m_146892_().m_82549_(p.m_20154_().m_82549_(
                    side.m_82490_(i * 0.25)).m_82541_().m_82490_(r));
            BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(
                    p.m_146892_(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            line(p, j, p.m_146892_(), block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_());
        }
    }

    static void clear(LivingEntity p) {
        // Removal happens first, so chakraModeActive already reports false when the stats refresh
        // runs for a player who had Lava Chakra Mode queued.
        State state = STATES.remove(p.m_20148_());
        if (state != null && p instanceof Player player
                && state.fields.stream().anyMatch(f -> f.j == FiftyJutsu.LAVA_CHAKRA_MODE))
            TransformationStats.refresh(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out drops the state so no fields or bolts remain queued for that UUID.
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // A dimension change drops everything queued in the old dimension; state() would also
        // replace the entry on the next lookup.
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        // Drops every state at once without the per-player stats refresh that clear() does.
        STATES.clear();
    }
}
