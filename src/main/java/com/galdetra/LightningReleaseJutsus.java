/*
 * Runs a set of lightning techniques as timed casts on the server. Each player tick, `input` polls
 * every move's ability and calls `cast`. `cast` checks the cooldown, chakra cost and move-specific
 * prerequisites, then hands off to `execute`, which either acts at once (held moves) or queues a
 * `Cast` in PENDING. Each level tick, `tickEffects` merges PENDING into ACTIVE and advances each
 * cast through `update`, disposing the clone and temporary blocks of any cast that ends.
 * Projectile casts can be captured mid-flight and re-queued under a new owner. The static lists
 * are shared by all players and levels; `clear`, `logout`, `dimension` and `stop` remove one
 * owner's casts or all of them.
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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.util.property.PalladiumProperty;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class LightningReleaseJutsus {
    /**
     * Each constant holds its base chakra cost, before `JutsuMastery.cost` adjusts it, and its
     * cooldown, which `cast` adds to the level time stored under a per-move key. The lowercase
     * constant name is the ability id looked up in the power holder.
     */
    enum Move {
        LIGHTNING_DRAGON_BULLET(150, 100), CHIDORI_SHARP_SPEAR(12, 0), KIRIN(200, 400),
        CHIDORI_STREAM(3, 0), THUNDERCLAP(100, 200), PARALYSIS_TOUCH(65, 160),
        CHIDORI_SENBON(80, 120), LIGHTNING_FALSE_DARKNESS(100, 160), LIGHTNING_TRANSMISSION(130, 240),
        LIGHTNING_BEAST(100, 180), BLACK_PANTHER(130, 240), WAVE_OF_INSPIRATION(110, 200),
        LIGHTNING_CHAKRA_MODE(140, 360), BODY_PATHWAY_DERANGEMENT(95, 240), PURPLE_ELECTRICITY(120, 220),
        CHIDORI_KATANA(100, 240), SIXTEEN_PILLAR_BIND(86, 240), LIGHTNING_ROD(142, 300),
        INDRAS_ARROW(350, 700);

        final int cost;
        final int cooldown;

        Move(int cost, int cooldown) {
            this.cost = cost;
            this.cooldown = cooldown;
        }

        /**
         * For example, LIGHTNING_DRAGON_BULLET gives "lightning_dragon_bullet". The same string is
         * the ability key, the suffix of the cooldown key and the id passed to mastery and
         * copying.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Only Indra's Arrow is read from the "sasuke_rinnegan" holder; every other move is read
         * from "chakra".
         */
        String power() {
            return this == Move.INDRAS_ARROW ? "sasuke_rinnegan" : "chakra";
        }

        /**
         * Held moves fire on every player tick while their ability is enabled. Their `Cast` is
         * built and used within that tick and is never queued.
         */
        boolean held() {
            return this == CHIDORI_SHARP_SPEAR || this == CHIDORI_STREAM;
        }

        /**
         * Contact moves arm a queued cast that `melee` spends on the next qualifying empty-handed
         * hit. `cast` and `update` both require an empty main hand for them.
         */
        boolean touch() {
            return this == PARALYSIS_TOUCH || this == BODY_PATHWAY_DERANGEMENT || this == LIGHTNING_ROD;
        }
    }

    /**
     * Default tint for lines and shapes; `color` uses it when no move-specific or redirect colour
     * applies.
     */
    public static final int LIGHTNING_COLOR = 0x79D8FF;
    /**
     * Filled once in the static block from every constant's id; `handles` answers from it.
     */
    private static final Map<String, Move> MOVES = new HashMap<>();
    /**
     * Casts advanced by `tickEffects`. Only `tickEffects`' own `removeIf` removes entries while
     * iterating, so nothing else may add to this list during an update.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();
    /**
     * New casts go here, including those created inside `update` (Indra's Arrow spawning its bolt,
     * redirected projectiles re-queuing themselves). Adding straight to ACTIVE during its
     * `removeIf` would throw a ConcurrentModificationException. They join ACTIVE at the start of
     * the next `tickEffects`.
     */
    private static final List<Cast> PENDING = new ArrayList<>();
    /**
     * Per player, the non-held moves already fired during the current enabled stretch of their
     * ability. A move is removed once its ability is no longer enabled, which re-arms it.
     */
    private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();

    static {
        for (Move move : Move.values()) MOVES.put(move.id(), move);
    }

    private LightningReleaseJutsus() {
    }

    /**
     * True only for the id of one of these moves, e.g. "kirin".
     */
    static boolean handles(String id) {
        return MOVES.containsKey(id);
    }

    /**
     * Cancels enemy projectile casts, meaning those with a velocity that are still within their
     * duration, in the owner's level, inside the box spanning from and to widened by radius, and
     * visible from from. Setting `duration` to 0 makes the next `update` fail its age check, so
     * the cast is disposed on the next level tick. Both lists are scanned, so a bolt queued this
     * tick is caught too. Returns how many casts were cancelled.
     */
    static int absorb(LivingEntity owner, Vec3 from, Vec3 to, double radius) {
        int absorbed = 0;
        AABB bounds = new AABB(from, to).m_82400_(radius);
        for (List<Cast> list : List.of(ACTIVE, PENDING))
            for (Cast cast : list)
                if (cast.velocity != null && cast.duration > cast.age && cast.level == owner.m_9236_()
                        && enemy(owner, cast.owner) && bounds.m_82390_(cast.pos) && clear(owner, from, cast.pos)) {
                    cast.duration = 0;
                    absorbed++;
                }
        return absorbed;
    }

    /**
     * Returns at the first live cast in either list for which
     * `NpcSupplementalJutsus.incomingJutsu` reports a threat to defender. Non-projectile casts are
     * passed with a null velocity.
     */
    static boolean incoming(Mob defender) {
        for (List<Cast> list : List.of(ACTIVE, PENDING))
            for (Cast cast : list)
                if (cast.age < cast.duration
                        && NpcSupplementalJutsus.incomingJutsu(defender, cast.owner, cast.pos, cast.velocity)) return true;
        return false;
    }

    /**
     * Only ACTIVE is scanned, so a mode cast queued this tick reports false until the next merge.
     * Ages strictly between delay and duration count. At age == duration it already reports false,
     * which `update` relies on when it refreshes stats on that tick.
     */
    static boolean chakraModeActive(Player player) {
        for (Cast cast : ACTIVE) {
            if (cast.owner == player && cast.move == Move.LIGHTNING_CHAKRA_MODE && cast.age > cast.delay
                    && cast.age < cast.duration && canContinue(cast)) return true;
        }
        return false;
    }

    /**
     * A cast stops when its owner fails any of the entity checks, is in another level than the
     * cast, or the block at `cast.pos` fails the level check. For a server player whose cast has
     * not been redirected (both scales still 1), the ability must still exist. It must also be
     * bought when the bought property is registered, or else unlocked.
     */
    private static boolean canContinue(Cast cast) {
        if (!cast.owner.m_6084_() || cast.owner.m_213877_() || cast.owner.m_5833_() || cast.owner.m_9236_() != cast.level
                || !cast.level.m_46805_(BlockPos.m_274446_(cast.pos))) return false;
        // Redirected casts no longer depend on the caster's own ability state.
        if (cast.owner instanceof ServerPlayer player && cast.counterScale == 1.0F && cast.redRinneganScale == 1.0F) {
            // Looked up again on every tick, so losing the ability mid-cast ends the cast on its
            // next update.
            IPowerHolder holder = FiftyJutsuEvents.holder(player, cast.move.power());
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(cast.move.id());
            if (ability == null) return false;
            // When the ability registers the buyable property, its bought flag decides and unlock
            // state is ignored; otherwise `isUnlocked` decides.
            PalladiumProperty<Boolean> bought = BuyableCondition.BOUGHT;
            return ability.getPropertyManager().isRegistered(bought)
                    ? Boolean.TRUE.equals(ability.getProperty(bought)) : ability.isUnlocked();
        }
        return true;
    }

    /**
     * Runs on the END phase for server-side players only. Dead players and those failing the
     * second check have all their casts and pressed state cleared. A held move calls `cast` on
     * every tick its ability is enabled. Any other move calls `cast` only when `pressed.add`
     * succeeds, i.e. on the first enabled tick: enabling an ability for five ticks fires it once.
     * A failed cast still leaves the move pressed, so the ability must be disabled and re-enabled
     * to try again.
     */
    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }
        Set<Move> pressed = PRESSED.computeIfAbsent(player.m_20148_(), ignored -> EnumSet.noneOf(Move.class));
        for (Move move : Move.values()) {
            IPowerHolder holder = FiftyJutsuEvents.holder(player, move.power());
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
            boolean enabled = ability != null && ability.isUnlocked() && ability.isEnabled();
            if (enabled && (move.held() || pressed.add(move))) cast(player, move);
            else if (!enabled) pressed.remove(move);
        }
    }

    /**
     * Returns true only when the move ran. Checks run in this order: owner and ability, cooldown,
     * energy and cost, move-specific requirements, the per-owner cast cap, targeting, the Kirin
     * and pillar site checks, and finally `execute`. Cost and cooldown are charged only after
     * `execute` succeeds, so a failed prerequisite or a blocked clone spawn costs nothing. Most
     * failures send a message; the cooldown, the cap and a failed spawn return quietly.
     */
    static boolean cast(LivingEntity player, Move move) {
        IPowerHolder holder = FiftyJutsuEvents.holder(player, move.power());
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
        if (!player.m_6084_() || player.m_5833_() || ability == null || !ability.isUnlocked()) return false;
        // Stored in the owner's persistent data as the level time at which the move may fire
        // again.
        String cooldownKey = "galdetra:lightning_cooldown_" + move.id();
        if (player.getPersistentData().m_128454_(cooldownKey) > player.m_9236_().m_46467_()) return false;
        // A server player's Indra's Arrow draws from its own energy bar; every other move, and
        // Indra's Arrow from a non-player, uses the holder's "chakra" bar.
        EnergyBar energy = move == Move.INDRAS_ARROW && player instanceof ServerPlayer serverPlayer
                ? FiftyJutsuEvents.energy(serverPlayer, FiftyJutsu.INDRAS_ARROW)
                : holder.getEnergyBars().get("chakra");
        int cost = JutsuMastery.cost(player, "chakra", move.id(), move.cost);
        // Affordability is judged by `YachihokoJutsus.available`, while the charge below is taken
        // from `energy` after `execute`.
        if (energy == null || YachihokoJutsus.available(player) < cost) return fail(player, "Not enough chakra (" + cost + " required).");
        if (move == Move.INDRAS_ARROW && !susanoo(player)) return fail(player, "Indra's Arrow requires Sasuke's Perfect Susanoo.");
        if (move.touch() && !player.m_21205_().m_41619_()) return fail(player, "Use an empty hand for this contact technique.");
        if (move == Move.CHIDORI_KATANA && !(player.m_21205_().m_41720_() instanceof SwordItem)) return fail(player, "Hold a sword to channel Chidori through its blade.");
        // The cap counts queued casts in both lists; held moves never queue, so they don't count.
        // With 48 existing casts the check passes (48 is not > 48), so an owner can reach 49.
        if (ACTIVE.stream().filter(cast -> cast.owner == player).count()
                + PENDING.stream().filter(cast -> cast.owner == player).count() > 48L) return false;
        // Aim range is 48 for Kirin, 10 for the pillar bind and 28 otherwise. An aimed entity that
        // is not an enemy is dropped, leaving a null target.
        LivingEntity rawTarget = CanonExpansionEvents.aimed(player, move == Move.KIRIN ? 48.0D : move == Move.SIXTEEN_PILLAR_BIND ? 10.0D : 28.0D);
        LivingEntity target = rawTarget == null || enemy(player, rawTarget) ? rawTarget : null;
        // Used only by the Kirin and pillar checks below. `execute` recomputes the same point for
        // those two moves.
        Vec3 aimedPoint = JutsuAim.feetOrPoint(player, target, move == Move.KIRIN ? 48.0D : 10.0D);
        // Kirin needs the block above the aim point to pass the sky check, plus `stormReady`.
        // `stormReady` passes outright in a storming level, and otherwise needs the charge built
        // by `prepareStorm`.
        if (move == Move.KIRIN && (!((ServerLevel) player.m_9236_()).m_45527_(BlockPos.m_274446_(aimedPoint).m_7494_())
                || !stormReady(player, aimedPoint))) {
            return fail(player, "Kirin needs open sky and a thunderstorm, or three powerful upward fire casts followed by four seconds of storm preparation.");
        }
        if (move == Move.SIXTEEN_PILLAR_BIND && !pillarSpace(player, aimedPoint)) {
            return fail(player, "The sixteen pillars need clear, solid ground around your aim.");
        }
        if (!execute(player, move, target)) return false;
        energy.set(energy.get() - cost);
        player.getPersistentData().m_128356_(cooldownKey, player.m_9236_().m_46467_() + move.cooldown);
        SharinganJutsuCopying.performed(player, "chakra", move.id());
        // Both keys are removed only after a successful Kirin, so the next Kirin outside a storm
        // needs three fresh `prepareStorm` calls.
        if (move == Move.KIRIN) {
            // A successful Kirin consumes the prepared storm.
            player.getPersistentData().m_128473_("galdetra:kirin_heat");
            player.getPersistentData().m_128473_("galdetra:kirin_ready");
        }
        // Held moves fire every tick, so they skip the cast sound.
        if (!move.held()) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12089_,
                    SoundSource.PLAYERS, 0.35F, 1.7F);
        }
        return true;
    }

    /**
     * Returns false only when the transmission clone cannot be placed or spawned. Eye-level
     * origins serve the listed moves and hand origins the rest. Held moves act immediately with a
     * throwaway `Cast`, touch moves arm a field, and all others queue one or more casts.
     */
    private static boolean execute(LivingEntity player, Move move, LivingEntity target) {
        Vec3 origin = switch (move) {
            case LIGHTNING_FALSE_DARKNESS, CHIDORI_STREAM, KIRIN, LIGHTNING_CHAKRA_MODE, SIXTEEN_PILLAR_BIND ->
                    player.m_146892_();
            default -> hand(player);
        };
        Vec3 look = player.m_20154_();
        Vec3 side = side(look);
        // The throwaway cast has age 0 and an empty hit set each tick. So `aura` always draws, and
        // the sharp spear can damage the same target on every held tick.
        if (move.held()) {
            Cast cast = new Cast(player, move, player.m_20182_(), 1);
            // A 5-unit ray along the look direction dealing 6 base damage, with hits enabled.
            if (move == Move.CHIDORI_SHARP_SPEAR) ray(cast, origin, origin.m_82549_(look.m_82490_(5.0D)), 0.13D, 6.0F, true);
            else {
                // Chidori Stream: a radius-4 aura every tick, and on level times divisible by 10
                // every visible enemy within 4 takes 4 base damage and has its horizontal movement
                // scaled by 0.6.
                aura(cast, 4.0D);
                if ((player.m_9236_().m_46467_() % 10L) == 0L)
                    for (LivingEntity entity : enemies(cast, player.m_20182_(), 4.0D, true)) {
                        hit(cast, entity, 4.0F, 20);
                        motion(entity, entity.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
                    }
            }
            return true;
        }
        // Only one armed contact technique per owner: any earlier touch cast, queued or active,
        // gets duration 0 and ends on its next update. The new one lasts 60 ticks unless `melee`
        // spends it.
        if (move.touch()) {
            for (List<Cast> list : List.of(ACTIVE, PENDING))
                for (Cast cast : list)
                    if (cast.owner == player && cast.move.touch()) cast.duration = 0;
            field(player, move, player.m_20182_(), 60);
            return true;
        }
        switch (move) {
            case LIGHTNING_DRAGON_BULLET -> bolt(player, move, origin, look.m_82490_(1.3D), target, 20.0F, 1.0D, 0);
            // Nine needles fanned across the side vector with offsets (i-4)*0.035, from -0.14 at
            // i=0 to +0.14 at i=8. Delays i/3 give 0,0,0,1,1,1,2,2,2, so they launch as three
            // volleys one tick apart.
            case CHIDORI_SENBON -> {
                for (int i = 0; i < 9; i++) {
                    Vec3 direction = look.m_82549_(side.m_82490_((i - 4) * 0.035D)).m_82541_();
                    bolt(player, move, origin, direction.m_82490_(3.0D), null, 5.0F, 0.1D, i / 3);
                }
            }
            case LIGHTNING_BEAST, BLACK_PANTHER -> bolt(player, move, origin, look.m_82490_(0.85D), target, 14.0F, 0.65D, 0);
            case THUNDERCLAP -> field(player, move, player.m_20182_(), 20);
            // `radial`, taken from the owner's state at cast time, chooses between the 5-unit
            // burst and the 20-unit beam that `update` fires at age 4.
            case PURPLE_ELECTRICITY -> {
                Cast cast = field(player, move, origin, 12);
                cast.radial = player.m_6144_();
            }
            case CHIDORI_KATANA -> field(player, move, player.m_20182_(), 160);
            case LIGHTNING_CHAKRA_MODE -> field(player, move, player.m_20182_(), 160);
            case WAVE_OF_INSPIRATION -> field(player, move, player.m_20182_(), 60);
            // A 24-tick cast: the cloud builds until age 20, when the strike lands.
            case KIRIN -> field(player, move, JutsuAim.feetOrPoint(player, target, 48.0D), 24);
            // Centered on the middle of the aimed block, so the pillar ring aligns with the grid
            // that `pillarSpace` already checked.
            case SIXTEEN_PILLAR_BIND -> field(player, move, Vec3.m_82539_(BlockPos.m_274446_(
                    JutsuAim.feetOrPoint(player, target, 10.0D))), 100);
            // Two bolts from just below eye level, angled ±0.09 along the side vector, moving 2.4
            // per tick with 14 base damage. Both pierce, as `projectile` does not stop them at the
            // first target.
            case LIGHTNING_FALSE_DARKNESS -> {
                Vec3 mouth = player.m_146892_().m_82520_(0.0D, -0.15D, 0.0D);
                for (int i = -1; i <= 1; i += 2) {
                    Vec3 direction = look.m_82549_(side.m_82490_(i * 0.09D)).m_82541_().m_82490_(2.4D);
                    bolt(player, move, mouth, direction, null, 14.0F, 0.25D, 0);
                }
            }
            // The clone stands 4 units to the side. Its 0.6-wide, 1.8-tall box must pass the level
            // check, and the line from the owner's eye to one unit above the clone's feet must be
            // clear. It is stored in the cast's summons, so `dispose` removes it when the 80-tick
            // cast ends.
            case LIGHTNING_TRANSMISSION -> {
                Vec3 position = player.m_20182_().m_82549_(side.m_82490_(4.0D));
                TechniqueCloneEntity clone = GaldeTra.TECHNIQUE_CLONE.get().m_20615_(player.m_9236_());
                if (clone == null || !player.m_9236_().m_45772_(new AABB(
                        position.m_82520_(-0.3D, 0.0D, -0.3D), position.m_82520_(0.3D, 1.8D, 0.3D)))
                        || !clear(player, player.m_146892_(), position.m_82520_(0.0D, 1.0D, 0.0D))) {
                    return fail(player, "No clear space beside you for the transmission clone.");
                }
                clone.configure(player, ExpandedJutsu.LIGHTNING_TRANSMISSION);
                clone.m_146884_(position);
                if (!player.m_9236_().m_7967_(clone)) return false;
                field(player, move, player.m_20182_(), 80).summons.add(clone);
            }
            // Charges for up to 30 ticks; `update` fires the arrow bolt at age 25.
            case INDRAS_ARROW -> field(player, move, origin, 30);
            // Every non-held, non-touch constant has a case above, so this is reached only if a
            // new constant is added without one.
            default -> throw new IllegalStateException(move.name());
        }
        return true;
    }

    /**
     * Queues into PENDING rather than ACTIVE, which is what lets `update` call this while ACTIVE
     * is being iterated. The cast starts with delay 0 and damage 0.
     */
    private static Cast field(LivingEntity owner, Move move, Vec3 position, int duration) {
        Cast cast = new Cast(owner, move, position, duration);
        PENDING.add(cast);
        return cast;
    }

    /**
     * The duration is 60 + delay, so every bolt gets the same 60 ticks of flight once its delay
     * has passed. `rangedTarget` decides the homing target from the aimed entity, which may be
     * null.
     */
    private static void bolt(LivingEntity owner, Move move, Vec3 origin, Vec3 velocity, LivingEntity target,
                             float damage, double radius, int delay) {
        Cast cast = field(owner, move, origin, 60 + delay);
        cast.velocity = velocity;
        cast.target = NpcJutsuCasting.rangedTarget(owner, target);
        cast.damage = damage;
        cast.size = radius;
        cast.delay = delay;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Advances casts once per server level at the END phase.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) tickEffects(level);
    }

    /**
     * A cast is updated only by its own level's tick; casts of other levels stay in ACTIVE
     * untouched. Those whose `update` returns false are disposed and removed.
     */
    static void tickEffects(ServerLevel level) {
        ACTIVE.addAll(PENDING);
        PENDING.clear();
        ACTIVE.removeIf(cast -> {
            if (cast.level != level || update(cast)) return false;
            dispose(cast);
            return true;
        });
    }

    /**
     * Returns true to keep the cast. The FullCounter source is opened and closed around each
     * single update. The age increments first, so a cast with duration 20 updates at ages 1 to 20
     * and is removed at age 21. Ages up to `delay` only pass the continuation checks. Projectiles
     * and touch casts return from their own branches before the per-move switch.
     */
    private static boolean update(Cast cast) {
        try (var fullCounter = FullCounter.source(cast.owner, cast)) {
            cast.age++;
            if (cast.age > cast.duration || !canContinue(cast)) return false;
            if (cast.age <= cast.delay) return true;
            if (cast.velocity != null) return projectile(cast);
            // An armed contact technique ends as soon as the main hand is no longer empty, and
            // otherwise draws a short spark from the hand each tick.
            if (cast.move.touch()) {
                if (!cast.owner.m_21205_().m_41619_()) return false;
                Vec3 hand = hand(cast.owner);
                line(cast, hand, hand.m_82549_(cast.owner.m_20154_().m_82490_(0.4D)), 0.08D);
                return true;
            }
            switch (cast.move) {
                // No per-tick work here: bolts and touch casts were handled above, and held moves
                // are never queued.
                case LIGHTNING_DRAGON_BULLET, LIGHTNING_FALSE_DARKNESS, LIGHTNING_BEAST, BLACK_PANTHER,
                     CHIDORI_SENBON, CHIDORI_SHARP_SPEAR, PARALYSIS_TOUCH, BODY_PATHWAY_DERANGEMENT, LIGHTNING_ROD,
                     CHIDORI_STREAM -> {
                }
                // The cloud sits 28 above the strike point, and losing open sky there ends the
                // cast. Ages 4, 8, 12 and 16 draw the forming cloud. At age 20 visible enemies
                // within 5 take 40 base damage, but only those with the sky check passing above
                // their head. Ages 21 to 24 do nothing before removal.
                case KIRIN -> {
                    Vec3 cloud = cast.origin.m_82520_(0.0D, 28.0D, 0.0D);
                    if (!cast.level.m_45527_(BlockPos.m_274446_(cast.origin).m_7494_())) return false;
                    if (cast.age < 20) {
                        if (cast.age % 4 == 0) {
                            line(cast, cloud.m_82520_(-4.0D, 0.0D, 0.0D), cloud.m_82520_(4.0D, 0.0D, 0.0D), 0.15D);
                            shape(cast, JutsuVisuals.Shape.DRAGON, cloud, 3.0D);
                        }
                    } else if (cast.age == 20) {
                        line(cast, cloud, cast.origin, 0.5D);
                        JutsuVisuals.send(cast.owner, JutsuVisuals.Shape.DRAGON, cloud, cast.origin, 0xB5D9FF, 3.0D, 2);
                        for (LivingEntity target : enemies(cast, cast.origin, 5.0D, true)) {
                            if (cast.level.m_45527_(target.m_20183_().m_7494_())) hit(cast, target, 40.0F, 40);
                        }
                        cast.level.m_5594_(null, BlockPos.m_274446_(cast.origin),
                                SoundEvents.f_12090_, SoundSource.PLAYERS, 1.0F, 0.8F);
                    }
                }
                // For players, stats refresh on the first active tick (age 1) and on age ==
                // duration, where `chakraModeActive` already reports false, so the boost is
                // applied and then removed. A cast cut short is refreshed by `clear` instead.
                // Non-players get their effects directly, renewed every tick with a 6-tick
                // duration.
                case LIGHTNING_CHAKRA_MODE -> {
                    if (cast.owner instanceof Player modePlayer) {
                        if (cast.age == cast.delay + 1 || cast.age == cast.duration) {
                            TransformationStats.refresh(modePlayer);
                        }
                    } else {
                        effect(cast.owner, MobEffects.f_19596_, 6, 2);
                        effect(cast.owner, MobEffects.f_19600_, 6, 0);
                    }
                    effect(cast.owner, MobEffects.f_19606_, 6, 0);
                    if (cast.age % 4 == 0) {
                        JutsuVisuals.steady(cast.owner, JutsuVisuals.Shape.RAIMEI_ARMOR,
                                cast.owner.m_20191_().m_82399_(), cast.owner.m_20191_().m_82399_(),
                                color(cast), cast.owner.m_20206_() * 0.5D, cast.owner.m_19879_());
                    }
                }
                // Handled by `pillars`, which never ends the cast early.
                case SIXTEEN_PILLAR_BIND -> pillars(cast);
                // Five rays at lateral offsets from -1.4 to +1.4. Their length grows 0.8 per tick
                // up to 12, which it reaches at age 15. The hit set is cleared before the rays, so
                // in one tick a target crossed by several rays is damaged only once, and damage
                // happens only on ages divisible by 10.
                case WAVE_OF_INSPIRATION -> {
                    Vec3 mouth = cast.owner.m_146892_().m_82520_(0.0D, -0.15D, 0.0D);
                    Vec3 look = cast.owner.m_20154_();
                    cast.hits.clear();
                    for (int i = -2; i <= 2; i++) {
                        Vec3 end = mouth.m_82549_(look.m_82490_(Math.min(12.0D, cast.age * 0.8D)))
                                .m_82549_(side(look).m_82490_(i * 0.7D));
                        Vec3 clipped = clip(cast.owner, mouth, end).m_82450_();
                        JutsuVisuals.send(cast.owner, JutsuVisuals.Shape.LINE, mouth, clipped, 0x63BEED, 0.2D, 2);
                        ray(cast, mouth, clipped, 0.4D, 4.0F, cast.age % 10 == 0);
                    }
                }
                // The cast ends when the owner stops holding a sword. Its bonus damage is added in
                // `melee`, not here.
                case CHIDORI_KATANA -> {
                    if (!(cast.owner.m_21205_().m_41720_() instanceof SwordItem)) return false;
                    Vec3 hand = hand(cast.owner);
                    line(cast, hand, hand.m_82549_(cast.owner.m_20154_().m_82490_(1.5D)), 0.08D);
                }
                // Ages 1 to 3 show a small aura. Age 4 fires once: a radial 5-unit burst of 16
                // base damage, or a 20-unit beam of 22. Ages 5 to 12 do nothing.
                case PURPLE_ELECTRICITY -> {
                    if (cast.age < 4) {
                        aura(cast, 1.0D);
                        return true;
                    }
                    if (cast.age == 4) {
                        if (cast.radial) {
                            aura(cast, 5.0D);
                            for (LivingEntity target : enemies(cast, cast.owner.m_20182_(), 5.0D, true))
                                hit(cast, target, 16.0F, 25);
                        } else {
                            Vec3 hand = hand(cast.owner);
                            ray(cast, hand, hand.m_82549_(cast.owner.m_20154_().m_82490_(20.0D)), 0.35D, 22.0F, true);
                        }
                    }
                }
                // The radius grows 0.4 per tick up to 6, reached at age 15. The hit set makes each
                // target take its 9 damage and effect only once per cast.
                case THUNDERCLAP -> {
                    double radius = Math.min(6.0D, cast.age * 0.4D);
                    aura(cast, radius);
                    for (LivingEntity target : enemies(cast, cast.owner.m_20182_(), radius, true)) {
                        if (cast.hits.add(target.m_20148_())) {
                            hit(cast, target, 9.0F, 25);
                            effect(target, MobEffects.f_19613_, 80, 1);
                        }
                    }
                }
                // The cast ends if the clone is gone or fails the entity check. The beam from hand
                // to clone is drawn only within the distance limit and with a clear line. It
                // damages on ages divisible by 10, and clearing hits first lets the same target be
                // hit again each pulse.
                case LIGHTNING_TRANSMISSION -> {
                    if (cast.summons.isEmpty() || !cast.summons.get(0).m_6084_()) return false;
                    Entity clone = cast.summons.get(0);
                    Vec3 target = clone.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
                    Vec3 from = hand(cast.owner);
                    if (from.m_82557_(target) <= 100.0D && clear(cast.owner, from, target)) {
                        cast.hits.clear();
                        ray(cast, from, target, 0.2D, 7.0F, cast.age % 10 == 0);
                    }
                }
                // Losing the required effect ends the charge. The arrow shape grows 0.1 per tick
                // from 0.3, so it is 2.8 at age 25. At age 25 a 52-damage bolt is queued with the
                // same move, and this charging cast ends.
                case INDRAS_ARROW -> {
                    if (!susanoo(cast.owner)) return false;
                    shape(cast, JutsuVisuals.Shape.LIGHTNING_ARROW, hand(cast.owner),
                            Math.min(3.0D, 0.3D + cast.age * 0.1D));
                    if (cast.age == 25) {
                        bolt(cast.owner, cast.move, hand(cast.owner), cast.owner.m_20154_().m_82490_(2.4D),
                                null, 52.0F, 2.2D, 0);
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Chidori Senbon and Lightning False Darkness both fall to the needle shape.
     */
    private static JutsuVisuals.Shape projectileShape(Cast cast) {
        return switch (cast.move) {
            case LIGHTNING_DRAGON_BULLET -> JutsuVisuals.Shape.LIGHTNING_DRAGON_BULLET;
            case LIGHTNING_BEAST, BLACK_PANTHER -> JutsuVisuals.Shape.BEAST;
            case INDRAS_ARROW -> JutsuVisuals.Shape.LIGHTNING_ARROW;
            default -> JutsuVisuals.Shape.NEEDLE;
        };
    }

    /**
     * Moves a projectile cast by one tick and returns false when it should end. On its first tick
     * after the delay, the start point is lifted clear of the ground and the launch velocity set.
     * Three capture hooks are tried in order, each against the wall-clipped next step. A captured
     * cast rewires itself, re-queues into PENDING and returns false: it leaves ACTIVE now and
     * returns next tick with age 0. Otherwise it homes, finds contacts, deals damage and advances
     * until it hits a wall or exceeds its range from `origin`.
     */
    private static boolean projectile(Cast cast) {
        JutsuVisuals.Shape projectile = projectileShape(cast);
        double sphereRadius = JutsuVisualBounds.projectileRadius(projectile, cast.size);
        double launchClearance = JutsuVisualBounds.projectileClearance(projectile, cast.velocity, cast.size);
        if (cast.age == cast.delay + 1) {
            cast.pos = ElementalVisualBounds.liftAboveGround(cast.owner, cast.pos,
                    Math.max(sphereRadius, launchClearance));
            cast.velocity = NpcJutsuCasting.launchVelocity(cast.owner, cast.target, cast.pos, cast.velocity, launchClearance);
        }
        // The first red-Rinnegan capture records the caster in `redRinneganSource`, which later
        // captures keep. Each capture doubles the scale (1, 2, 4), keeps the speed with a floor of
        // 0.6, gives at least 60 ticks of life and aims the bolt back at the previous owner.
        // `dispose` on removal only touches summons and blocks, which bolts never hold.
        if (MomoshikiRedRinnegan.capture(cast.owner, cast.pos,
                JutsuVisualBounds.projectileWall(cast.level, cast.owner, projectile, cast.pos,
                        cast.pos.m_82549_(cast.velocity), cast.size).m_82450_(), sphereRadius, (redCounter, position, direction) -> {
                    LivingEntity originalCaster = cast.owner;
                    if (cast.redRinneganSource == null) cast.redRinneganSource = originalCaster;
                    cast.redRinneganScale *= 2.0F;
                    cast.owner = redCounter;
                    cast.origin = position;
                    cast.direction = direction;
                    cast.pos = position;
                    cast.velocity = direction.m_82490_(Math.max(0.6D, cast.velocity.m_82553_()));
                    cast.age = 0;
                    cast.delay = 0;
                    cast.duration = Math.max(60, cast.duration);
                    cast.hits.clear();
                    cast.target = originalCaster;
                    PENDING.add(cast);
                    return true;
                })) {
            return false;
        }
        // Fire-bolt absorption and Full Counter both write `counterSource` and `counterScale`, so
        // chained captures across the two hooks multiply the same scale. A scale above 1 also
        // makes `canContinue` skip the ability check for the new owner.
        if (AdvancedJutsuEvents.absorbFireBolt(cast.owner, cast.pos,
                JutsuVisualBounds.projectileWall(cast.level, cast.owner, projectile, cast.pos,
                        cast.pos.m_82549_(cast.velocity), cast.size).m_82450_(), sphereRadius, (counter, position, direction) -> {
                    LivingEntity originalCaster = cast.owner;
                    if (cast.counterSource == null) cast.counterSource = originalCaster;
                    cast.counterScale *= 2.0F;
                    cast.owner = counter;
                    cast.origin = position;
                    cast.direction = direction;
                    cast.pos = position;
                    cast.velocity = direction.m_82490_(Math.max(0.6D, cast.velocity.m_82553_()));
                    cast.age = 0;
                    cast.delay = 0;
                    cast.duration = Math.max(60, cast.duration);
                    cast.hits.clear();
                    cast.target = originalCaster;
                    PENDING.add(cast);
                    return true;
                })) {
            return false;
        }
        if (FullCounter.capture(cast.owner, cast.pos,
                JutsuVisualBounds.projectileWall(cast.level, cast.owner, projectile, cast.pos,
                        cast.pos.m_82549_(cast.velocity), cast.size).m_82450_(), sphereRadius, (counter, position, direction) -> {
                    LivingEntity originalCaster = cast.owner;
                    if (cast.counterSource == null) cast.counterSource = originalCaster;
                    cast.counterScale *= 2.0F;
                    cast.owner = counter;
                    cast.origin = position;
                    cast.direction = direction;
                    cast.pos = position;
                    cast.velocity = direction.m_82490_(Math.max(0.6D, cast.velocity.m_82553_()));
                    cast.age = 0;
                    cast.delay = 0;
                    cast.duration = Math.max(60, cast.duration);
                    cast.hits.clear();
                    cast.target = originalCaster;
                    PENDING.add(cast);
                    return true;
                })) {
            return false;
        }
        // Boss casters use their own tracking; others home gently onto a visible target.
        if (cast.owner instanceof Mob guidedMob && BossProgression.isBoss(guidedMob.m_6095_())) {
            cast.velocity = NpcJutsuCasting.trackVelocity(
                    cast.owner, cast.target, cast.pos, cast.velocity, launchClearance);
        } else if (cast.target != null && enemy(cast.owner, cast.target)
                && clear(cast.owner, cast.pos, cast.target.m_20191_().m_82399_())) {
            Vec3 desired = cast.target.m_20191_().m_82399_().m_82546_(cast.pos).m_82541_();
            cast.velocity = cast.velocity.m_82541_().m_82490_(0.86D).m_82549_(desired.m_82490_(0.14D)).m_82541_()
                    .m_82490_(cast.velocity.m_82553_());
        }
        Vec3 from = cast.pos;
        Vec3 to = from.m_82549_(cast.velocity);
        // The step is clipped at the first block, and both the hit search and the drawn segment
        // use the clipped tip.
        BlockHitResult wall = JutsuVisualBounds.projectileWall(cast.level, cast.owner, projectile, from, to, cast.size);
        Vec3 tip = wall.m_82450_();
        final Vec3 contactEnd = tip;
        // Candidates are enemies not yet hit by this cast, touching the swept shape between from
        // and tip, and visible from from.
        List<LivingEntity> entities = cast.level.m_6443_(LivingEntity.class,
                JutsuVisualBounds.projectileSearch(projectile, from, tip, cast.size),
                entity -> enemy(cast.owner, entity) && !cast.hits.contains(entity.m_20148_())
                        && JutsuVisualBounds.projectileContact(entity.m_20191_(),
                        projectile, from, contactEnd, cast.size).isPresent()
                        && clear(cast.owner, from, entity.m_20191_().m_82399_()));
        // Nearest first, so non-piercing moves strike the closest contact.
        entities.sort(Comparator.comparingDouble(entity -> entity.m_20238_(from)));
        // Piercing moves (False Darkness and Dragon Bullet) keep the full segment; the others draw
        // only up to their first contact.
        if (!entities.isEmpty() && cast.move != Move.LIGHTNING_FALSE_DARKNESS
                && cast.move != Move.LIGHTNING_DRAGON_BULLET) {
            tip = JutsuVisualBounds.projectileContact(entities.get(0).m_20191_(), projectile,
                    from, tip, cast.size).orElse(tip);
        }
        JutsuVisuals.send(cast.owner, projectile, from, tip, color(cast), cast.size, 2);
        line(cast, from, tip, cast.size * 0.15D);
        // The beast stays tethered to the caster's hand: it ends once too far from the hand or
        // when the line back is blocked, and otherwise draws the tether.
        if (cast.move == Move.LIGHTNING_BEAST) {
            if (from.m_82557_(hand(cast.owner)) > 900.0D) return false;
            if (!clear(cast.owner, hand(cast.owner), from)) return false;
            line(cast, hand(cast.owner), from, 0.04D);
        }
        // Each contact is recorded in hits so later ticks skip it. Indra's Arrow bursts at the
        // first target (radius 6, 52 base damage) and ends. Black Panther hits, then chains, then
        // ends. Other non-piercing moves end after one hit. Piercing moves hit every contact and
        // fly on.
        for (LivingEntity entity : entities) {
            cast.hits.add(entity.m_20148_());
            if (cast.move == Move.INDRAS_ARROW) {
                burst(cast, entity.m_20191_().m_82399_(), 6.0D, 52.0F);
                return false;
            }
            hit(cast, entity, cast.damage, 30);
            if (cast.move == Move.BLACK_PANTHER) {
                chain(cast, entity);
                return false;
            }
            if (cast.move != Move.LIGHTNING_FALSE_DARKNESS && cast.move != Move.LIGHTNING_DRAGON_BULLET) return false;
        }
        // Hitting a wall ends the projectile. Indra's Arrow bursts 0.25 units back along its
        // flight from the tip, so the burst center sits just before the blocking surface.
        if (wall.m_6662_() != HitResult.Type.MISS) {
            if (cast.move == Move.INDRAS_ARROW) burst(cast, tip.m_82546_(cast.velocity.m_82541_().m_82490_(0.25D)), 6.0D, 52.0F);
            return false;
        }
        // The range check uses `origin`, which a capture resets, so a redirected bolt gets full
        // range from its capture point.
        cast.pos = tip;
        return cast.pos.m_82557_(cast.origin) < 1600.0D;
    }

    /**
     * Up to two jumps, each to the nearest visible enemy within 4 of the last one struck that this
     * cast has not hit. The first jump deals 9 base damage and the second 6. Stops early when no
     * candidate remains.
     */
    private static void chain(Cast cast, LivingEntity first) {
        LivingEntity current = first;
        for (int i = 0; i < 2; i++) {
            LivingEntity next = enemies(cast, current.m_20191_().m_82399_(), 4.0D, true).stream()
                    .filter(entity -> !cast.hits.contains(entity.m_20148_()))
                    .min(Comparator.comparingDouble(current::m_20280_)).orElse(null);
            if (next == null) return;
            line(cast, current.m_20191_().m_82399_(), next.m_20191_().m_82399_(), 0.16D);
            cast.hits.add(next.m_20148_());
            hit(cast, next, i == 0 ? 9.0F : 6.0F, 20);
            current = next;
        }
    }

    /**
     * Pillar height is min(4, 1 + age/4): 1 at ages 1 to 3, 2 at 4 to 7, 3 at 8 to 11 and 4 from
     * 12. Blocks are placed on each ring position through age 16, with a lifetime of the remaining
     * duration, and every successful placement is recorded so `dispose` can restore it. From age
     * 16 binding needs at least 12 of the 16 pillars still intact at height 2; otherwise that tick
     * does nothing more.
     */
    private static void pillars(Cast cast) {
        BlockPos center = BlockPos.m_274446_(cast.origin);
        int height = Math.min(4, 1 + cast.age / 4);
        if (cast.age <= 16) {
            for (BlockPos ring : ringPositions()) {
                BlockPos base = center.m_121955_(ring);
                for (int y = 0; y < height; y++) {
                    BlockPos pillar = base.m_6630_(y);
                    if (TemporaryJutsuBlocks.place(cast.level, pillar,
                            Blocks.f_50222_.m_49966_(), cast.duration - cast.age)) cast.blocks.add(pillar);
                }
            }
        }
        if (cast.age < 16) return;
        long floor = ringPositions().stream().filter(ring ->
                cast.level.m_8055_(center.m_121955_(ring).m_6630_(2)).m_60713_(Blocks.f_50222_)).count();
        if (floor < 12) return;
        // The 3×3 roof at height 4 is attempted only on age 16, so if fewer than 12 pillars stand
        // then, no roof is ever placed.
        if (cast.age == 16) {
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) {
                    BlockPos bridge = center.m_7918_(x, 4, z);
                    if (TemporaryJutsuBlocks.place(cast.level, bridge, Blocks.f_50222_.m_49966_(), cast.duration - cast.age))
                        cast.blocks.add(bridge);
                }
        }
        // Every 4 ticks, draws lines between ring indices 0-8, 4-12, 8-0 and 12-4 at pillar height
        // 2.
        if (cast.age % 4 == 0) {
            for (int i = 0; i < 4; i++) {
                BlockPos first = ringPositions().get(i * 4);
                BlockPos opposite = ringPositions().get((i * 4 + 8) % 16);
                line(cast, Vec3.m_82512_(center.m_121955_(first).m_6630_(2)),
                        Vec3.m_82512_(center.m_121955_(opposite).m_6630_(2)), 0.12D);
            }
        }
        // Enemies within 1.8 of the center and less than 3 vertically from it get the effect
        // renewed every tick, and 4 base damage on ages divisible by 20.
        for (LivingEntity entity : enemies(cast, cast.origin, 1.8D, false)) {
            if (Math.abs(entity.m_20186_() - cast.origin.f_82480_) < 3.0D) {
                effect(entity, MobEffects.f_19597_, 6, 4);
                if (cast.age % 20 == 0) hit(cast, entity, 4.0F, 20);
            }
        }
    }

    /**
     * Returns the 16 border cells of a 5×5 square (25 minus the inner 9) as offsets, in x-major
     * order. Indices 0 to 4 are x=-2 with z from -2 to 2, then z=-2 and z=2 for x=-1, 0 and 1,
     * then 11 to 15 for x=2. So index 0 is (-2,0,-2) and index 8 is (0,0,2). A new list is built
     * on each call.
     */
    private static List<BlockPos> ringPositions() {
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if (Math.abs(x) == 2 || Math.abs(z) == 2) positions.add(new BlockPos(x, 0, z));
        }
        return positions;
    }

    /**
     * Every ring position needs the block below its base to pass the solidity check, and all four
     * cells from the base up must pass `canPlace`. That is 64 cells in total, and the first
     * failure returns false.
     */
    private static boolean pillarSpace(LivingEntity owner, Vec3 aim) {
        BlockPos center = BlockPos.m_274446_(aim);
        for (BlockPos ring : ringPositions()) {
            BlockPos base = center.m_121955_(ring);
            if (!owner.m_9236_().m_8055_(base.m_7495_()).m_60838_(owner.m_9236_(), base.m_7495_())) return false;
            for (int y = 0; y < 4; y++) if (!TemporaryJutsuBlocks.canPlace((ServerLevel) owner.m_9236_(), base.m_6630_(y))) return false;
        }
        return true;
    }

    /**
     * Lowest priority, so the bonus is added after other handlers have set the amount. Only
     * positive hits from a server player that pass the damage-type check against a valid enemy
     * count. Casts still in PENDING are not consulted until the next merge.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void melee(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof ServerPlayer player)
                || !event.getSource().m_276093_(DamageTypes.f_268464_) || event.getAmount() <= 0.0F
                || !enemy(player, event.getEntity()) || TenTailsMadaraEntity.blocksNinjutsu(event.getEntity(), player)) return;
        for (Cast cast : ACTIVE) {
            if (cast.owner != player || cast.age >= cast.duration) continue;
            // Applies for each live Chidori Katana cast of the player while a sword is held,
            // adding the affinity-scaled 6 and a 30-tick shock.
            if (cast.move == Move.CHIDORI_KATANA && player.m_21205_().m_41720_() instanceof SwordItem) {
                event.setAmount(event.getAmount() + SageModeNetwork.affinityDamage(
                        player, event.getEntity(), AbilityVisualProfile.Family.LIGHTNING, 6.0F));
                shock(event.getEntity(), 30);
            }
            // A contact technique is spent only with an empty main hand and a target within the
            // distance limit. Setting duration to 0 ends it on the next update.
            if (!cast.move.touch() || !player.m_21205_().m_41619_()
                    || player.m_20280_(event.getEntity()) > 25.0D) continue;
            cast.duration = 0;
            // Lightning Rod adds 24 base, Paralysis Touch 8 and Body Pathway Derangement 0.
            // Paralysis shocks for 50 ticks, the others for 30.
            float bonus = cast.move == Move.LIGHTNING_ROD ? 24.0F
                    : cast.move == Move.PARALYSIS_TOUCH ? 8.0F : 0.0F;
            event.setAmount(event.getAmount() + SageModeNetwork.affinityDamage(
                    player, event.getEntity(), AbilityVisualProfile.Family.LIGHTNING, bonus));
            shock(event.getEntity(), cast.move == Move.PARALYSIS_TOUCH ? 50 : 30);
            line(cast, hand(player), event.getEntity().m_20191_().m_82399_(), 0.18D);
            if (cast.move == Move.BODY_PATHWAY_DERANGEMENT) {
                effect(event.getEntity(), MobEffects.f_19604_, 120, 0);
                effect(event.getEntity(), MobEffects.f_19613_, 120, 1);
                effect(event.getEntity(), MobEffects.f_19597_, 120, 2);
            }
            if (cast.move == Move.LIGHTNING_ROD) {
                Vec3 start = hand(player);
                line(cast, start.m_82520_(0.0D, 4.0D, 0.0D), start, 0.25D);
            }
            // Returns after the first spent touch cast, so one hit consumes at most one.
            TaijutsuNetwork.broadcast(player, 7);
            return;
        }
    }

    /**
     * Builds the Kirin charge outside a storm. It applies only to server players with open sky
     * above them and an aim vector whose f_82480_ component is at least 0.5. Heat carries over
     * only inside the stored window, near the stored center and in the same dimension; otherwise
     * it restarts at 1. It is capped at 3. Every call re-anchors the center, sets the expiry 1200
     * ticks ahead and the ready time 80 ticks ahead. Three qualifying calls therefore give heat 3,
     * usable 80 ticks after the third.
     */
    static void prepareStorm(LivingEntity player, Vec3 aim) {
        if (!(player instanceof ServerPlayer serverPlayer) || aim.f_82480_ < 0.5D
                || !((ServerLevel) serverPlayer.m_9236_()).m_45527_(serverPlayer.m_20183_().m_7494_())) return;
        CompoundTag data = serverPlayer.getPersistentData();
        long now = serverPlayer.m_9236_().m_46467_();
        BlockPos center = BlockPos.m_122022_(data.m_128454_("galdetra:kirin_center"));
        boolean sameArena = now <= data.m_128454_("galdetra:kirin_expiry")
                && !(center.m_123331_(serverPlayer.m_20183_()) > 4096.0D)
                && serverPlayer.m_9236_().m_46472_().m_135782_().toString()
                .equals(data.m_128461_("galdetra:kirin_dimension"));
        int heat = sameArena ? data.m_128451_("galdetra:kirin_heat") : 0;
        data.m_128405_("galdetra:kirin_heat", Math.min(3, heat + 1));
        data.m_128356_("galdetra:kirin_center", serverPlayer.m_20183_().m_121878_());
        data.m_128356_("galdetra:kirin_expiry", now + 1_200L);
        data.m_128356_("galdetra:kirin_ready", now + 80L);
        data.m_128359_("galdetra:kirin_dimension", serverPlayer.m_9236_().m_46472_().m_135782_().toString());
        // Heat here is the value before this call, so the ready message appears on the third call
        // (heat 2 becoming 3) and on any later ones.
        serverPlayer.m_5661_(Component.m_237113_(heat >= 2
                ? "Storm forming. Kirin will be ready in 4 seconds."
                : "Kirin storm heat: " + (heat + 1) + "/3."), true);
    }

    /**
     * Because && binds tighter than ||, a storming level alone is enough. Otherwise every stored
     * condition must hold: heat 3, ready time reached, expiry not passed, same dimension, and the
     * aim within the limit of the stored center.
     */
    private static boolean stormReady(LivingEntity player, Vec3 target) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_9236_().m_46467_();
        return ((ServerLevel) player.m_9236_()).m_46470_() || data.m_128451_("galdetra:kirin_heat") >= 3
                && now >= data.m_128454_("galdetra:kirin_ready")
                && now < data.m_128454_("galdetra:kirin_expiry")
                && player.m_9236_().m_46472_().m_135782_().toString()
                .equals(data.m_128461_("galdetra:kirin_dimension"))
                && BlockPos.m_122022_(data.m_128454_("galdetra:kirin_center")).m_123331_(BlockPos.m_274446_(target)) < 4096.0D;
    }

    /**
     * Requires the Perfect Susanoo effect at amplifier 0 or 9; any other amplifier fails.
     */
    private static boolean susanoo(LivingEntity player) {
        MobEffectInstance instance = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        return instance != null && (instance.m_19564_() == 0 || instance.m_19564_() == 9);
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private static boolean fail(LivingEntity player, String message) {
        if (player instanceof ServerPlayer serverPlayer) serverPlayer.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * Enemies per `WaterReleaseJutsus`, minus targets that `TenTailsMadaraEntity` shields from
     * this source.
     */
    private static boolean enemy(LivingEntity source, LivingEntity target) {
        return WaterReleaseJutsus.enemy(source, target) && !TenTailsMadaraEntity.blocksNinjutsu(target, source);
    }

    /**
     * The electrocution effect lasts the full duration, while the second effect is capped at 30
     * ticks with amplifier 2.
     */
    private static void shock(LivingEntity target, int ticks) {
        effect(target, GaldeTra.ELECTROCUTION.get(), ticks, 0);
        effect(target, MobEffects.f_19597_, Math.min(ticks, 30), 2);
    }

    /**
     * The shock follows only when the damage call returns true. Damage is scaled by `strength`, so
     * redirected casts hit harder.
     */
    private static void hit(Cast cast, LivingEntity target, float amount, int ticks) {
        if (enemy(cast.owner, target) && target.m_6469_(JutsuDamage.typed(cast.owner.m_269291_().m_269104_(cast.owner, cast.owner),
                AbilityVisualProfile.Family.LIGHTNING), strength(cast, amount))) shock(target, ticks);
    }

    /**
     * Damages every visible enemy within radius for 40-tick shocks, then draws the impact shape.
     */
    private static void burst(Cast cast, Vec3 position, double radius, float amount) {
        for (LivingEntity target : enemies(cast, position, radius, true)) hit(cast, target, amount, 40);
        shape(cast, JutsuVisuals.Shape.IMPACT, position, radius);
    }

    /**
     * A box search narrowed to the sphere, with an optional line-of-sight check from 0.2 above the
     * center so ground-level centers are not blocked by the floor.
     */
    private static List<LivingEntity> enemies(Cast cast, Vec3 position, double radius, boolean visible) {
        AABB box = new AABB(position, position).m_82400_(radius);
        return cast.level.m_6443_(LivingEntity.class, box, entity -> enemy(cast.owner, entity)
                && AbilityCollision.intersectsSphere(entity, position, radius)
                && (!visible || clear(cast.owner, position.m_82520_(0.0D, 0.2D, 0.0D), entity.m_20191_().m_82399_())));
    }

    /**
     * The ray is cut at the first block before drawing. When hits is true, each enemy inside the
     * capsule that is visible from from and not already in the cast's hit set takes damage once.
     */
    private static void ray(Cast cast, Vec3 from, Vec3 to, double size, float damage, boolean hits) {
        Vec3 end = clip(cast.owner, from, to).m_82450_();
        line(cast, from, end, size);
        if (!hits) return;
        double radius = JutsuVisualBounds.beamRadius(JutsuVisuals.Shape.LIGHTNING, size);
        for (LivingEntity target : cast.level.m_6443_(LivingEntity.class,
                new AABB(from, end).m_82400_(radius), entity -> enemy(cast.owner, entity))) {
            if (AbilityCollision.intersectsCapsule(target.m_20191_(), from, end, radius)
                    && clear(cast.owner, from, target.m_20191_().m_82399_()) && cast.hits.add(target.m_20148_()))
                hit(cast, target, damage, 20);
        }
    }

    /**
     * Draws on even ages only. Eight spokes at 45° steps from one unit above the owner. Their
     * vertical offsets follow i%3-1, giving -1,0,1,-1,0,1,-1,0 times half the radius, and each
     * spoke is clipped at blocks.
     */
    private static void aura(Cast cast, double radius) {
        if (cast.age % 2 != 0) return;
        Vec3 center = cast.owner.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            Vec3 end = center.m_82520_(Math.cos(angle) * radius, (i % 3 - 1) * radius * 0.5D, Math.sin(angle) * radius);
            line(cast, center, clip(cast.owner, center, end).m_82450_(), 0.07D);
        }
    }

    /**
     * A red-Rinnegan redirect colour takes precedence over the counter colour, and both override
     * the per-move colours.
     */
    private static int color(Cast cast) {
        if (cast.redRinneganScale > 1F) return 0xFF3028;
        if (cast.counterScale > 1F) return 0xB45CFF;
        return cast.move == Move.LIGHTNING_FALSE_DARKNESS ? 0xFFF09B
                : cast.move == Move.BLACK_PANTHER ? 0x292339
                : cast.move == Move.INDRAS_ARROW || cast.move == Move.PURPLE_ELECTRICITY ? 0xB574FF
                : LIGHTNING_COLOR;
    }

    private static void shape(Cast cast, JutsuVisuals.Shape shape, Vec3 position, double size) {
        JutsuVisuals.send(cast.owner, shape, position, position, color(cast), size, 4);
    }

    private static void line(Cast cast, Vec3 from, Vec3 to, double size) {
        JutsuVisuals.send(cast.owner, JutsuVisuals.Shape.LIGHTNING, from, to, color(cast), size, 3);
    }

    private static Vec3 hand(LivingEntity owner) {
        return AsuraWeapons.rightHand(owner);
    }

    /**
     * The horizontal perpendicular to look. Looking straight up or down makes the cross product
     * near zero, so it falls back to the x axis to avoid normalising a zero vector.
     */
    private static Vec3 side(Vec3 look) {
        Vec3 result = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        return result.m_82556_() < 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : result.m_82541_();
    }

    /**
     * Collides with block collision shapes and ignores fluids, so rays pass through water.
     */
    private static BlockHitResult clip(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
    }

    /**
     * True when nothing solid lies between the two points.
     */
    private static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        return clip(owner, from, to).m_6662_() == HitResult.Type.MISS;
    }

    private static void effect(LivingEntity entity, MobEffect effect, int duration, int amplifier) {
        entity.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false, true));
    }

    private static void motion(LivingEntity entity, Vec3 movement) {
        entity.m_20256_(movement);
        entity.f_19864_ = true;
    }

    /**
     * Removes the clone and restores each recorded temporary block, then empties both lists.
     */
    private static void dispose(Cast cast) {
        for (Entity entity : cast.summons) entity.m_146870_();
        cast.summons.clear();
        for (BlockPos pos : cast.blocks) TemporaryJutsuBlocks.restore(cast.level, pos, Blocks.f_50222_.m_49966_());
        cast.blocks.clear();
    }

    /**
     * Disposes and removes every cast owned by this entity in both lists, forgets its pressed
     * moves, and refreshes transformation stats for players so a cut-short chakra mode drops its
     * boost.
     */
    static void clear(LivingEntity player) {
        for (List<Cast> list : List.of(ACTIVE, PENDING))
            list.removeIf(cast -> {
                if (cast.owner != player) return false;
                dispose(cast);
                return true;
            });
        PRESSED.remove(player.m_20148_());
        if (player instanceof Player logical) TransformationStats.refresh(logical);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    /**
     * Disposes every cast so clones are removed and temporary blocks restored, then empties all
     * shared state.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent ignored) {
        ACTIVE.forEach(LightningReleaseJutsus::dispose);
        PENDING.forEach(LightningReleaseJutsus::dispose);
        ACTIVE.clear();
        PENDING.clear();
        PRESSED.clear();
    }

    /**
     * A red-Rinnegan redirect scales the original caster's mastery strength by its doubling
     * factor. Otherwise `FullCounter.strength` decides, given the counter source and scale (null
     * and 1 for an unredirected cast).
     */
    private static float strength(Cast cast, float base) {
        if (cast.redRinneganSource != null)
            return JutsuMastery.strength(cast.redRinneganSource, "chakra", cast.move.id(), base) * cast.redRinneganScale;
        return FullCounter.strength(cast.owner, cast.counterSource, cast.counterScale, cast.move.id(), base);
    }

    /**
     * Mutable per-cast state. `owner`, `origin`, `pos`, `velocity`, `target` and the timers are
     * rewritten when a projectile is captured, while `level` and `move` stay fixed. `hits` holds
     * entity UUIDs so one cast hits each target once unless a branch clears it.
     */
    private static final class Cast {
        LivingEntity owner, counterSource, redRinneganSource;
        float counterScale = 1F, redRinneganScale = 1F;
        final ServerLevel level;
        final Move move;
        Vec3 origin, direction, pos, velocity;
        final Set<UUID> hits = new HashSet<>();
        final List<Entity> summons = new ArrayList<>();
        final List<BlockPos> blocks = new ArrayList<>();
        LivingEntity target;
        int age, duration, delay;
        float damage;
        double size = 0.3D;
        boolean radial;

        /**
         * `pos` starts at `origin` and `direction` at the owner's look; `delay` and `damage` stay
         * 0 and `size` 0.3 unless `bolt` sets them.
         */
        Cast(LivingEntity owner, Move move, Vec3 origin, int duration) {
            this.owner = owner;
            this.level = (ServerLevel) owner.m_9236_();
            this.move = move;
            this.origin = origin;
            this.pos = origin;
            this.direction = owner.m_20154_();
            this.duration = duration;
        }
    }
}
