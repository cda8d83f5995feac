/*
 * Runs server-side fire techniques as timed effects. A player tick turns each newly enabled
 * ability into one call to cast(), which checks conditions, runs a breath wind-up, charges chakra,
 * sets a cooldown, and then spawns a fireball entity or adds Cast records to ACTIVE. Each server
 * level tick first moves PENDING into ACTIVE, then updates that level's casts and drops any whose
 * update returns false. PENDING exists so that code running inside that removeIf (redirected bolts
 * and new fire fields) never adds to the list being filtered. Other code can query bolts through
 * absorb() and incoming(), and logout, dimension change and server stop clear the shared lists.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class FireReleaseJutsus {
    /**
     * Each constant carries a base chakra cost, adjusted later by JutsuMastery.cost, and a
     * cooldown in ticks added to the game time. id() is the lowercase constant name, used both as
     * the ability key and as the cooldown key suffix, e.g. "fireball_jutsu".
     */
    enum Move {
        FIREBALL_JUTSU(50, 100),
        FIRE_DRAGON_BULLET(150, 240),
        MAJESTIC_DESTROYER_FLAME(200, 300),
        PHOENIX_FLOWER_JUTSU(120, 200),
        ASH_PILE_BURNING(180, 320),
        FLAME_SWEEP(80, 160),
        EMBER_BRAND(65, 200),
        INTELLIGENT_HARD_WORK(130, 240),
        FLAMING_HAIL(90, 120),
        HIDING_IN_ASH(100, 240),
        DRAGON_FLAME_SONG(150, 240),
        PHOENIX_NAIL_CRIMSON(80, 140),
        GREAT_FLAME_FLOWER(150, 280);

        final int cost; final int cooldown;
        Move(int cost, int cooldown) { this.cost = cost; this.cooldown = cooldown; }
        String id() { return this.name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Lookup from ability id to Move, filled once from every constant; handles() tests membership
     * here.
     */
    private static final Map<String, Move> MOVES = new HashMap<>();
    static {
        for (Move move : Move.values()) MOVES.put(move.id(), move);
    }

    /**
     * ACTIVE holds the casts updated each level tick. PENDING holds casts created while ACTIVE is
     * being filtered, and they join ACTIVE at the start of the next tickEffects.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();
    private static final List<Cast> PENDING = new ArrayList<>();
    /**
     * Per-player set of ability ids seen enabled on the previous tick, so an ability that stays
     * enabled starts only one cast.
     */
    private static final Map<UUID, Set<String>> PRESSED = new HashMap<>();
    /**
     * Next free visual id; each Cast takes a block of 128 from here when it is constructed.
     */
    private static int nextVisual = 1_400_000_000;
    private FireReleaseJutsus() {}

    /**
     * True only for the lowercase ids of the Move constants, such as "flame_sweep"; any other
     * string is false.
     */
    static boolean handles(String id) {
        return MOVES.containsKey(id);
    }

    // Snuffs out enemy fire bolts inside the given swept area; returns how many were absorbed.
    static int absorb(LivingEntity sharkOwner, Vec3 from, Vec3 to, double radius) {
        // The search box spans the two sweep ends and is grown by radius on every side.
        AABB area = new AABB(from, to).m_82400_(radius);
        int count = 0;
        for (List<Cast> list : List.of(ACTIVE, PENDING)) for (Cast cast : list) {
            // Skips casts without velocity (streams, clouds and fields), Phoenix Nail bolts, casts
            // already at the end of their life, other levels, non-enemy owners, bolts outside the
            // box, and bolts with a block or fluid between the sweep start and the bolt.
            if (cast.velocity == null || cast.move == Move.PHOENIX_NAIL_CRIMSON || cast.duration <= cast.age
                    || cast.level != sharkOwner.m_9236_() || !enemy(sharkOwner, cast.owner)
                    || !area.m_82390_(cast.position) || !clearLine(sharkOwner, from, cast.position)) continue;
            // Setting age to duration ends the bolt: the next update raises age past duration and
            // returns false, for both ACTIVE and PENDING entries.
            cast.age = cast.duration;
            count++;
        }
        return count;
    }

    // True when an enemy fire bolt's path will pass close to the defender soon.
    static boolean incoming(Mob defender) {
        // Only bolts in the defender's level that are within 24 blocks (576 is 24 squared) and
        // move faster than 0.1 per tick (squared speed 0.01) are considered.
        Vec3 center = defender.m_20191_().m_82399_();
        for (List<Cast> list : List.of(ACTIVE, PENDING)) for (Cast cast : list) {
            if (cast.level != defender.m_9236_() || cast.move == Move.PHOENIX_NAIL_CRIMSON || cast.velocity == null || cast.age >= cast.duration
                    || !enemy(defender, cast.owner) || cast.position.m_82557_(center) > 576
                    || cast.velocity.m_82556_() < 0.01) continue;
            // Ticks until closest approach on a straight path, found by projecting the
            // bolt-to-defender offset onto the velocity. Example: bolt at (0,0,0) with velocity
            // (1.25,0,0) and defender centre (10,0,2) gives 12.5 / 1.5625 = 8 ticks.
            double time = center.m_82546_(cast.position).m_82526_(cast.velocity) / cast.velocity.m_82556_();
            // Ignores bolts already moving away (negative time) and approaches more than 24 ticks
            // ahead.
            if (time < 0 || time > 24) continue;
            Vec3 closest = cast.position.m_82549_(cast.velocity.m_82490_(time));
            // In the example, the closest point is (10,0,0), which is 4 squared from the centre,
            // so it is within 3 blocks (9 squared) and counts if the line from the bolt is
            // unblocked.
            if (closest.m_82557_(center) <= 9 && clearLine(defender, cast.position, center)) return true;
        }
        return false;
    }

    // Each cast gets its own block of 128 visual ids.
    private static int reserveVisuals() {
        // Returns the current base and advances by 128. flameRay uses base plus slot and
        // visualBolt uses base plus 127, so ids from different casts do not collide.
        int key = nextVisual;
        nextVisual += 128;
        return key;
    }

    /**
     * One running effect: a stream, an ash cloud, a bolt (velocity set) or a fire field (field
     * set). Which update path runs is chosen from these fields.
     */
    private static final class Cast {
        final ServerLevel level; final Move move; Vec3 position; Vec3 origin; Vec3 direction; Vec3 velocity;
        LivingEntity owner;
        LivingEntity target;
        LivingEntity counterSource;
        LivingEntity redRinneganSource;
        /**
         * Both scales start at 1 and double on each redirect of that kind, so a value above 1
         * marks a redirected bolt. It changes the bolt colour, multiplies damage and skips the
         * bought check.
         */
        float counterScale = 1f;
        float redRinneganScale = 1f;
        final int visualBase = reserveVisuals();
        /**
         * Counts stream segments drawn this update; reset to 0 at the top of update.
         */
        int visualSlot;
        /**
         * age counts updates, and the cast ends once age exceeds duration. delay is the number of
         * ticks a bolt waits before moving. damage and radius are used by bolts.
         */
        int age; int delay; final int duration; boolean ignite; boolean field; float damage; double radius;
        /**
         * UUIDs already damaged in the current window; streams clear it every 10 ticks and a
         * redirect clears it.
         */
        final Set<UUID> hit = new HashSet<>();
        /**
         * position starts at origin. The target is picked by NpcJutsuCasting.rangedTarget with no
         * preferred entity, and bolt() replaces it.
         */
        Cast(LivingEntity owner, Move move, Vec3 origin, Vec3 direction, int duration) {
            this.owner = owner; this.level = (ServerLevel) owner.m_9236_(); this.move = move;
            this.origin = origin; this.position = origin; this.direction = direction; this.duration = duration;
            this.target = NpcJutsuCasting.rangedTarget(owner, null);
        }
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        // Acts only at the end of the tick and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        IPowerHolder holder = FiftyJutsuEvents.holder(player, "chakra");
        // Without a chakra holder, or when dead or spectating, the player loses every running cast
        // and pressed state.
        if (holder == null || !player.m_6084_() || player.m_5833_()) { clear(player); return; }
        Set<String> pressed = PRESSED.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        for (Move move : Move.values()) {
            AbilityInstance ability = holder.getAbilities().get(move.id());
            // An ability counts as held only while it is both unlocked and enabled.
            boolean down = ability != null && ability.isUnlocked() && ability.isEnabled();
            // Set.add returns true only on the first enabled tick, so enabling once gives one cast
            // attempt however long it stays enabled. Disabling removes the id and re-arms it.
            if (down && pressed.add(move.id())) cast(player, move);
            if (!down) pressed.remove(move.id());
        }
    }

    /**
     * Returns true when the technique was performed, queued behind a wind-up, or used to ignite an
     * ash cloud; false when refused. Checks run in a fixed order so nothing is charged until every
     * one passes.
     */
    static boolean cast(LivingEntity player, Move move) {
        IPowerHolder holder = FiftyJutsuEvents.holder(player, "chakra");
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(move.id());
        if (!player.m_6084_() || player.m_5833_() || ability == null || !ability.isUnlocked()) return false;
        // Casting Ash Pile Burning again ignites the existing cloud.
        if (move == Move.ASH_PILE_BURNING) {
            // A second Ash Pile Burning while the owner's cloud is active detonates that cloud.
            // This skips the water, cooldown and cost checks and charges nothing.
            Cast existing = ACTIVE.stream().filter(c -> c.owner == player && c.move == move).findFirst().orElse(null);
            if (existing != null) { existing.ignite = true; return true; }
        }
        if (player.m_20069_()) return fail(player, "Leave the water before breathing fire.");
        String key = "galdetra:fire_cooldown_" + move.id();
        // The stored value is the game time when the move is ready again. Example: Fireball cast
        // at time 1000 stores 1100, so a call at 1099 is refused without any message.
        if (player.getPersistentData().m_128454_(key) > player.m_9236_().m_46467_()) return false;
        EnergyBar bar = holder.getEnergyBars().get("chakra");
        // Cost comes from mastery, and availability is checked through YachihokoJutsus rather than
        // the bar's own value. A missing bar is treated as too little chakra.
        int cost = JutsuMastery.cost(player, "chakra", move.id(), move.cost);
        if (bar == null || YachihokoJutsus.available(player) < cost) return fail(player, "Not enough chakra (" + cost + " required).");
        // Only ACTIVE entries are counted, and 33 or more owned casts block new ones.
        if (ACTIVE.stream().filter(c -> c.owner == player).count() > 32L) return fail(player, "Wait for your flames to disperse.");

        // The aimed entity within 28 blocks feeds the homing target of Phoenix Flower, Dragon
        // Flame Song and Phoenix Nail, and the landing point of Great Flame Flower.
        LivingEntity target = CanonExpansionEvents.aimed(player, 28);
        // Phoenix Nail needs an inventory, so non-player casters are refused.
        if (move == Move.PHOENIX_NAIL_CRIMSON && !(player instanceof ServerPlayer)) return false;
        // Non-creative players must carry at least three shuriken summed across all main inventory
        // stacks. This is checked before the wind-up, and the shuriken are taken only after it.
        if (move == Move.PHOENIX_NAIL_CRIMSON && player instanceof ServerPlayer phoenixNail && !phoenixNail.m_7500_()) {
            int shurikenCount = 0;
            for (ItemStack stack : phoenixNail.m_150109_().f_35974_) {
                if (stack.m_150930_(GaldeTra.SHURIKEN.get())) shurikenCount += stack.m_41613_();
            }
            if (shurikenCount < 3) return fail(player, "Phoenix Sage Flower Nail Crimson needs three shuriken.");
        }
        // Without an active release, a wind-up starts with a callback that calls cast again. That
        // second call repeats every check and does the actual charging, so this first call returns
        // true while charging nothing.
        if (!FireBreathingCasting.releasing(player)) {
            FireBreathingCasting.start(player, () -> cast(player, move), false);
            return true;
        }
        // Takes three shuriken from the stacks in inventory order, e.g. stacks of 2 and 5 become 0
        // and 4.
        if (move == Move.PHOENIX_NAIL_CRIMSON && player instanceof ServerPlayer phoenixNail && !phoenixNail.m_7500_()) {
            int remaining = 3;
            for (ItemStack stack : phoenixNail.m_150109_().f_35974_) {
                if (!stack.m_150930_(GaldeTra.SHURIKEN.get())) continue;
                int taken = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(taken);
                remaining -= taken;
                if (remaining == 0) break;
            }
        }
        // The fire leaves from just below the eyes. dir is the unit look vector, and right is its
        // horizontal perpendicular, used to spread bolts sideways.
        Vec3 mouth = mouth(player); Vec3 dir = player.m_20154_().m_82541_(); Vec3 right = side(dir);
        switch (move) {
            // Fireball is a real entity launched at speed 1.1 with no inaccuracy. If the entity
            // cannot be created, the cast fails before any chakra is spent.
            case FIREBALL_JUTSU -> {
                AnimeFireballEntity fireball = GaldeTra.ANIME_FIREBALL.get().m_20615_(player.m_9236_());
                if (fireball == null) return false;
                fireball.m_5602_(player); fireball.m_146884_(mouth);
                fireball.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.1f, 0f);
                ((ServerLevel) player.m_9236_()).m_7967_(fireball);
            }
            // majestic() checks the release again, but it is already active here, so the stream is
            // added at once.
            case MAJESTIC_DESTROYER_FLAME -> majestic(player, dir);
            // Both streams last 32 ticks, and the flame sweep's swing is timed to that length.
            case FIRE_DRAGON_BULLET, FLAME_SWEEP -> ACTIVE.add(new Cast(player, move, mouth, dir, 32));
            // Clouds last 160 ticks unless ignited.
            case ASH_PILE_BURNING, HIDING_IN_ASH -> ACTIVE.add(new Cast(player, move, mouth, dir, 160));
            // Ember Brand is one bolt at speed 1.5 with 8 damage and radius 0.3.
            case EMBER_BRAND -> bolt(player, move, mouth, dir.m_82490_(1.5), null, 0, 8f, .3);
            case PHOENIX_FLOWER_JUTSU, DRAGON_FLAME_SONG, FLAMING_HAIL, PHOENIX_NAIL_CRIMSON -> {
                // Bolt counts: Dragon Flame Song 4, Phoenix Nail 3, Flaming Hail 13, Phoenix
                // Flower 9.
                int count = move == Move.DRAGON_FLAME_SONG ? 4 : move == Move.PHOENIX_NAIL_CRIMSON ? 3 : move == Move.FLAMING_HAIL ? 13 : 9;
                for (int i = 0; i < count; i++) {
                    // Offsets are centred on the middle bolt. For Phoenix Flower, i=0 gives
                    // (0-4)*0.065 = -0.26 and i=8 gives +0.26; for Dragon Flame Song they run from
                    // -0.27 to +0.27.
                    double spread = (i - (count - 1) / 2.0) * (move == Move.DRAGON_FLAME_SONG ? .18 : .065);
                    // Even bolts tilt up 0.06 and odd ones down 0.03 before normalising, then
                    // every bolt gets speed 1.25.
                    Vec3 velocity = dir.m_82549_(right.m_82490_(spread)).m_82520_(0, (i % 2 == 0 ? .06 : -.03), 0).m_82541_().m_82490_(1.25);
                    // Delay i*2 staggers the launches. Hail bolts get no preferred target. Damage
                    // is 12 for Dragon Flame Song, 9 for Phoenix Nail and 6 otherwise; radius is
                    // 0.8 for Dragon Flame Song and 0.3 otherwise.
                    bolt(player, move, mouth, velocity, move == Move.FLAMING_HAIL ? null : target, i * 2,
                            move == Move.DRAGON_FLAME_SONG ? 12f : move == Move.PHOENIX_NAIL_CRIMSON ? 9f : 6f,
                            move == Move.DRAGON_FLAME_SONG ? .8 : .3);
                }
            }
            // One bolt at speed 1.2 with 12 damage and radius 0.8; its impact creates a fire field
            // in tickBolt.
            case INTELLIGENT_HARD_WORK -> bolt(player, move, mouth, dir.m_82490_(1.2), null, 0, 12f, .8);
            case GREAT_FLAME_FLOWER -> {
                // The launch point is up to 7 blocks above the mouth, or 0.3 below a ceiling if
                // the upward clip hits one.
                Vec3 high = clip(player, mouth, mouth.m_82520_(0, 7, 0)).m_82450_().m_82492_(0, .3, 0);
                JutsuVisuals.send(player, JutsuVisuals.Shape.FIRE_STREAM, mouth, high, 0xff681a, .6, 8);
                Vec3 ground = JutsuAim.feetOrPoint(player, target, 28);
                // Five bolts fall from the high point toward ground points spaced 1.8 apart along
                // right (-3.6 to +3.6), with delays 0, 3, 6, 9 and 12. Each has speed 1.1, 14
                // damage and radius 1.8, and bursts on impact.
                for (int i = -2; i <= 2; i++) bolt(player, move, high, ground.m_82549_(right.m_82490_(i * 1.8)).m_82546_(high).m_82541_().m_82490_(1.1), null, (i + 2) * 3, 14f, 1.8);
            }
        }
        // Chakra is taken only after the effect is spawned, and always from the bar's current
        // value.
        bar.set(bar.get() - cost);
        // Cooldown is stored in the caster's persistent data as an absolute game time.
        player.getPersistentData().m_128356_(key, player.m_9236_().m_46467_() + move.cooldown);
        SharinganJutsuCopying.performed(player, "chakra", move.id());
        // These three moves also call LightningReleaseJutsus.prepareStorm with the cast direction.
        if (move == Move.FIRE_DRAGON_BULLET || move == Move.MAJESTIC_DESTROYER_FLAME || move == Move.DRAGON_FLAME_SONG) {
            LightningReleaseJutsus.prepareStorm(player, dir);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1f, .8f);
        return true;
    }

    /**
     * Shows the message on the action bar for server players and returns false, so callers can
     * return the result directly.
     */
    private static boolean fail(LivingEntity player, String message) {
        if (player instanceof ServerPlayer server) server.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * Starts Majestic Destroyer Flame for any caster. It does nothing outside a server level or in
     * water, and goes through the same wind-up re-entry as cast.
     */
    static void majestic(LivingEntity owner, Vec3 direction) {
        if (!(owner.m_9236_() instanceof ServerLevel) || owner.m_20069_()) return;
        if (!FireBreathingCasting.releasing(owner)) {
            FireBreathingCasting.start(owner, () -> majestic(owner, direction), false);
            return;
        }
        // Boss mobs use their own current look direction instead of the one passed in.
        Vec3 forward = owner instanceof Mob mob && BossProgression.isBoss(mob.m_6095_()) ? owner.m_20154_() : direction;
        // A 40-tick stream from the mouth; the direction is normalised because the stream update
        // scales it.
        ACTIVE.add(new Cast(owner, Move.MAJESTIC_DESTROYER_FLAME, mouth(owner), forward.m_82541_(), 40));
    }

    private static void bolt(LivingEntity owner, Move move, Vec3 origin, Vec3 velocity, LivingEntity target, int delay, float damage, double radius) {
        // Duration is 70 plus the delay, so each bolt gets at most 70 ticks of movement after
        // waiting. direction is stored normalised while velocity keeps its speed.
        Cast cast = new Cast(owner, move, origin, velocity.m_82541_(), 70 + delay);
        // The given target is passed to rangedTarget as a preference, and the result replaces the
        // constructor's choice.
        cast.velocity = velocity; cast.target = NpcJutsuCasting.rangedTarget(owner, target); cast.delay = delay; cast.damage = damage; cast.radius = radius; ACTIVE.add(cast);
    }

    /**
     * Places an 80-tick burning ring at ground level under center.
     */
    static void fireField(LivingEntity owner, Vec3 center) {
        if (!(owner.m_9236_() instanceof ServerLevel)) return;
        // Looks for ground from 0.2 above to 5 below. No ground, or water at the hit block, means
        // no field.
        BlockHitResult ground = clip(owner, center.m_82520_(0, .2, 0), center.m_82520_(0, -5, 0));
        if (ground.m_6662_() == HitResult.Type.MISS || owner.m_9236_().m_6425_(ground.m_82425_()).m_205070_(FluidTags.f_13131_)) return;
        // Uses the INTELLIGENT_HARD_WORK move with a zero direction; the field flag, not the move,
        // selects tickField.
        Cast cast = new Cast(owner, Move.INTELLIGENT_HARD_WORK, ground.m_82450_().m_82520_(0, .15, 0), Vec3.f_82478_, 80);
        cast.field = true;
        // Goes to PENDING because this is reached from tickBolt while ACTIVE is being filtered by
        // removeIf.
        PENDING.add(cast);
    }

    // Friendly NPCs only hit non-friendly targets, players they are angry at, and untamed animals.
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        // Every condition must hold. Besides the shared enemy and team tests, an animal tamed by
        // this owner (owner UUID match) is never hit by it, whoever the owner is.
        return CanonJutsuEvents.enemy(owner, target) && !NinjaTeams.friendlyDamage(target, owner)
                && (!(target instanceof TamableAnimal pet) || !owner.m_20148_().equals(pet.m_21805_()))
                && (!ShindoNpcRelations.isFriendlyNpc(owner) || (!ShindoNpcRelations.isFriendlyNpc(target)
                        && (!(target instanceof Player) || (owner instanceof ShinobiEntity guard && guard.angryAt(target)))
                        && (!(target instanceof TamableAnimal tamed) || !tamed.m_21824_())));
    }

    static boolean burn(LivingEntity owner, LivingEntity target, float damage, int seconds) {
        // No damage to non-enemies, fire-immune entities, entities with fire resistance, or
        // entities in water.
        if (!enemy(owner, target) || target.m_5825_() || target.m_21023_(MobEffects.f_19607_) || target.m_20069_()) return false;
        // Builds a damage source of a registry damage type with the owner as attacker, then tags
        // it as fire through JutsuDamage.
        DamageSource source = new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268631_), owner);
        boolean hit = target.m_6469_(JutsuDamage.typed(source, AbilityVisualProfile.Family.FIRE), damage);
        // Fire is set only when hurt accepts the damage, and the return value lets callers record
        // only real hits.
        if (hit) target.m_20254_(seconds);
        return hit;
    }

    /**
     * Box query first, then an exact sphere test and a clear line from the centre to each target's
     * box centre. Each target that passes is burned for 4 seconds.
     */
    static void burst(LivingEntity owner, Vec3 center, double range, float damage) {
        for (LivingEntity target : owner.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(range), e -> enemy(owner, e))) {
            if (AbilityCollision.intersectsSphere(target.m_20191_(), center, range) && clearLine(owner, center, target.m_20191_().m_82399_())) burn(owner, target, damage, 4);
        }
        if (owner.m_9236_() instanceof ServerLevel level) level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 24, range * .5, range * .4, range * .5, .04);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per server level at the end of its tick, and each run handles only that
        // level's casts.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        tickEffects(level);
    }

    static void tickEffects(ServerLevel level) {
        // PENDING joins first, so casts queued during the previous filtering are updated this
        // tick. Casts of other levels are kept untouched by the level check.
        ACTIVE.addAll(PENDING);
        PENDING.clear();
        ACTIVE.removeIf(cast -> cast.level == level && !update(cast));
    }

    /**
     * Advances a cast by one tick; false removes it from ACTIVE.
     */
    private static boolean update(Cast cast) {
        cast.visualSlot = 0;
        // All of the update runs inside the FullCounter scope opened for this owner and cast, and
        // the scope closes on every return path.
        try (FullCounter.Scope ignored = FullCounter.source(cast.owner, cast)) {
        cast.age++;
        // The cast ends after its duration, when the owner is dead, removed, spectating or in
        // another level, or when the chunk at its position is not loaded.
        if (cast.age > cast.duration || !cast.owner.m_6084_() || cast.owner.m_213877_() || cast.owner.m_5833_()
                || cast.owner.m_9236_() != cast.level || !cast.level.m_46805_(BlockPos.m_274446_(cast.position))) return false;
        // Unredirected casts by players end once the ability is no longer bought.
        if (cast.counterScale == 1f && cast.redRinneganScale == 1f && cast.owner instanceof ServerPlayer player) {
            IPowerHolder holder = FiftyJutsuEvents.holder(player, "chakra");
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(cast.move.id());
            // Anything other than Boolean.TRUE for the bought property ends the cast, including a
            // missing ability or holder.
            if (ability == null || !Boolean.TRUE.equals(ability.getProperty(BuyableCondition.BOUGHT))) return false;
        }
        // Dispatch order matters: bolts first, then fields (velocity null, field set), then ash
        // clouds, and only the two fire streams fall through.
        if (cast.velocity != null) return tickBolt(cast);
        if (cast.field) { tickField(cast); return true; }
        if (cast.move == Move.ASH_PILE_BURNING || cast.move == Move.HIDING_IN_ASH) return ash(cast);
        // Streams stop if the owner enters water or moves more than 4 blocks (16 squared) from
        // where the cast began.
        if (cast.owner.m_20069_() || cast.owner.m_20182_().m_82557_(cast.origin) > 16) return false;
        // Ages 1 to 4 are a silent lead-in; flame starts at age 5.
        if (cast.age < 5) return true;
        // The aim is re-steered every tick toward the target from the current direction, and kept
        // as a unit vector.
        cast.direction = NpcJutsuCasting.trackVelocity(cast.owner, cast.target, mouth(cast.owner), cast.direction.m_82490_(3)).m_82541_();
        Vec3 mouth = mouth(cast.owner); Vec3 right = side(cast.direction);
        if (cast.move == Move.MAJESTIC_DESTROYER_FLAME) {
            // Reach grows by 1.4 per tick after age 4: age 5 gives 1.4 and age 21 gives 22.4,
            // capped at 24 from age 22 on.
            double reach = Math.min(24, (cast.age - 4) * 1.4);
            // 17 lanes fan out in proportion to reach, so at reach 24 the outer lanes end
            // 8*24*0.06 = 11.52 blocks to the side. Width grows from about 0.45 to 1.29, and the
            // lanes deal 6 damage on ages ending in 5.
            for (int lane = -8; lane <= 8; lane++) {
                Vec3 end = mouth.m_82549_(cast.direction.m_82490_(reach)).m_82549_(right.m_82490_(lane * reach * .06));
                flameRay(cast, mouth, end, .45 + reach * .035, 6f, cast.age % 10 == 5);
            }
        } else if (cast.move == Move.FIRE_DRAGON_BULLET) {
            // Reach grows by 1.5 per tick, capped at 18.
            double reach = Math.min(18, (cast.age - 4) * 1.5);
            for (int lane = -1; lane <= 1; lane++) {
                Vec3 previous = mouth;
                // Each of three lanes is six chained segments offset by sin(t*pi)*4. The side
                // lanes bow out up to 4 blocks at the middle and meet the centre lane again at the
                // tip.
                for (int s = 1; s <= 6; s++) {
                    double t = s / 6.0; Vec3 point = mouth.m_82549_(cast.direction.m_82490_(reach * t)).m_82549_(right.m_82490_(lane * Math.sin(t * Math.PI) * 4));
                    // A blocked segment ends that lane, so flame does not continue past a wall.
                    if (!flameRay(cast, previous, point, .6, 7f, cast.age % 10 == 5)) break; previous = point;
                }
            }
        } else {
            // Flame sweep: the jet swings from one side to the other over the cast.
            double phase = (cast.age - 5) / 27.0;
            double yaw = phase * 1.6 - .8;
            Vec3 jet = cast.direction.m_82490_(Math.cos(yaw)).m_82549_(right.m_82490_(Math.sin(yaw))).m_82541_();
            // An 8-block jet of width 0.9 and 10 damage. It is checked every tick, but the hit set
            // limits each target to one hit per window.
            flameRay(cast, mouth, mouth.m_82549_(jet.m_82490_(8)), .9, 10f, true);
        }
        // Clearing at ages ending in 4 opens a new window just before the damage ticks at ages
        // ending in 5, so a target takes at most one stream hit per 10 ticks.
        if (cast.age % 10 == 4) cast.hit.clear();
        return true;
        }
    }

    /**
     * Draws and damages one segment. It returns true only when no block or fluid cut it short,
     * which lets the dragon bullet chain decide whether to continue.
     */
    private static boolean flameRay(Cast cast, Vec3 start, Vec3 intended, double radius, float damage, boolean damageTick) {
        BlockHitResult block = clip(cast.owner, start, intended);
        Vec3 end = block.m_82450_();
        // Visuals refresh on even ages only. Each call takes the next id from the cast's block, so
        // majestic uses 17 slots per tick and the dragon bullet up to 18.
        if (cast.age % 2 == 0) JutsuVisuals.refresh(
                cast.owner, JutsuVisuals.Shape.FIRE_STREAM, start, end,
                0xff681a, radius, 3, cast.visualBase + cast.visualSlot++);
        // Candidates come from the segment's box grown by radius. A target is recorded only if the
        // fire-stream shape touches it, the line from the start to it is clear, and burn actually
        // hurts it.
        if (damageTick) for (LivingEntity target : cast.level.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(radius), t -> enemy(cast.owner, t))) {
            if (!cast.hit.contains(target.m_20148_())
                    && ElementalVisualBounds.intersectsFireStream(target.m_20191_(), start, end, radius)
                    && clearLine(cast.owner, start, target.m_20191_().m_82399_())
                    && burn(cast.owner, target, strength(cast, damage),
                    4)) cast.hit.add(target.m_20148_());
        }
        return block.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Moves a bolt one step. It returns false on impact, redirect, barrier or range end, and true
     * to keep flying.
     */
    private static boolean tickBolt(Cast cast) {
        // Both the contact radius and the clearance value depend on the bolt's visual shape and
        // radius.
        double contactRadius = JutsuVisualBounds.projectileRadius(boltShape(cast), cast.radius);
        double safeDistance = JutsuVisualBounds.projectileClearance(boltShape(cast), cast.velocity, cast.radius);
        // On the first moving tick (age delay+1) the bolt is lifted clear of the ground, and its
        // velocity is recomputed by NpcJutsuCasting.launchVelocity.
        if (cast.age == cast.delay + 1) {
            cast.position = ElementalVisualBounds.liftAboveGround(cast.owner, cast.position, Math.max(contactRadius, safeDistance));
            cast.velocity = NpcJutsuCasting.launchVelocity(cast.owner, cast.target, cast.position, cast.velocity, safeDistance);
        }
        // A captured bolt is turned back at its previous owner and re-queued.
        if (cast.age > cast.delay && cast.move != Move.PHOENIX_NAIL_CRIMSON
                && AdvancedJutsuEvents.absorbFireBolt(cast.owner, cast.position, boltWall(cast, cast.position, cast.position.m_82549_(cast.velocity)).m_82450_(), contactRadius, (newOwner, origin, direction) -> {
                    LivingEntity previousOwner = cast.owner;
                    // The first original caster is kept as counterSource across repeated
                    // redirects, and the scale doubles each time: 1, 2, 4. Duration stays the
                    // same, but age reset gives a new full lifetime.
                    if (cast.counterSource == null) cast.counterSource = previousOwner;
                    cast.counterScale *= 2f;
                    cast.owner = newOwner;
                    cast.origin = origin;
                    cast.direction = direction;
                    cast.position = origin;
                    // The new speed is at least 0.6, and otherwise keeps the old speed.
                    cast.velocity = direction.m_82490_(Math.max(.6, cast.velocity.m_82553_()));
                    cast.age = 0;
                    cast.delay = 0;
                    cast.hit.clear();
                    cast.target = previousOwner;
                    PENDING.add(cast);
                    return true;
                })) return false;
        if (cast.move != Move.PHOENIX_NAIL_CRIMSON && MomoshikiRedRinnegan.capture(cast.owner, cast.position,
                boltWall(cast, cast.position, cast.position.m_82549_(cast.velocity)).m_82450_(), contactRadius,
                (newOwner, origin, direction) -> {
                    LivingEntity previousOwner = cast.owner;
                    // The Red Rinnegan fields are separate from the counter fields; strength()
                    // prefers them and visualBolt colours them first.
                    if (cast.redRinneganSource == null) cast.redRinneganSource = previousOwner;
                    cast.redRinneganScale *= 2f;
                    cast.owner = newOwner;
                    cast.origin = origin;
                    cast.direction = direction;
                    cast.position = origin;
                    cast.velocity = direction.m_82490_(Math.max(.6, cast.velocity.m_82553_()));
                    cast.age = 0;
                    cast.delay = 0;
                    cast.hit.clear();
                    cast.target = previousOwner;
                    PENDING.add(cast);
                    return true;
                })) return false;
        if (cast.move != Move.PHOENIX_NAIL_CRIMSON && FullCounter.capture(cast.owner, cast.position,
                boltWall(cast, cast.position, cast.position.m_82549_(cast.velocity)).m_82450_(), contactRadius,
                (newOwner, origin, direction) -> {
                    LivingEntity previousOwner = cast.owner;
                    // Full Counter shares counterSource and counterScale with the first capture
                    // path.
                    if (cast.counterSource == null) cast.counterSource = previousOwner;
                    cast.counterScale *= 2f;
                    cast.owner = newOwner;
                    cast.origin = origin;
                    cast.direction = direction;
                    cast.position = origin;
                    cast.velocity = direction.m_82490_(Math.max(.6, cast.velocity.m_82553_()));
                    cast.age = 0;
                    cast.delay = 0;
                    cast.hit.clear();
                    cast.target = previousOwner;
                    PENDING.add(cast);
                    return true;
                })) return false;
        // While waiting out its delay the bolt does not move, but the captures above can still
        // take it.
        if (cast.age <= cast.delay) return true;
        // Boss bolts re-track their target every tick.
        if (cast.owner instanceof Mob mob && BossProgression.isBoss(mob.m_6095_()))
            cast.velocity = NpcJutsuCasting.trackVelocity(cast.owner, cast.target, cast.position, cast.velocity, safeDistance);
        else if (cast.target != null) {
            // Other bolts home only while the target is still an enemy the owner can see. From the
            // fifth moving tick, velocity is 90% old direction and 10% toward the target, then
            // reset to speed 1.25 whatever the original speed.
            if (enemy(cast.owner, cast.target) && cast.owner.m_142582_(cast.target)) {
                if (cast.age > cast.delay + 4) {
                    Vec3 to = cast.target.m_20191_().m_82399_().m_82546_(cast.position).m_82541_(); cast.velocity = cast.velocity.m_82541_().m_82490_(.9).m_82549_(to.m_82490_(.1)).m_82541_().m_82490_(1.25);
                }
            } else cast.target = null;
        }
        // This tick's segment is cut at the nearest block or fluid found by boltWall.
        Vec3 start = cast.position; Vec3 intended = start.m_82549_(cast.velocity); BlockHitResult block = boltWall(cast, start, intended);
        Vec3 end = block.m_82450_();
        // A water barrier on the segment stops the bolt at the barrier point with a final visual
        // and no damage.
        Vec3 barrierHit = WaterReleaseJutsus.barrierHit(cast.owner, start, end);
        if (barrierHit != null) {
            visualBolt(cast, start, barrierHit);
            return false;
        }
        // A final copy of end for use inside the lambdas below.
        Vec3 endpoint = end;
        // Picks the enemy nearest to the segment start among those the projectile shape touches
        // along the segment and that have a clear line from the start.
        LivingEntity hit = cast.level.m_6443_(LivingEntity.class,
                JutsuVisualBounds.projectileSearch(boltShape(cast), start, end, cast.radius),
                        t -> enemy(cast.owner, t) && JutsuVisualBounds.projectileContact(
                                t.m_20191_(), boltShape(cast), start, endpoint,
                                cast.radius).isPresent() && clearLine(
                                        cast.owner, start, t.m_20191_().m_82399_())).stream()
                .min(Comparator.comparingDouble(t -> t.m_20238_(start))).orElse(null);
        // True when the segment ended on a water block.
        boolean water = block.m_6662_() != HitResult.Type.MISS && cast.level.m_6425_(block.m_82425_()).m_205070_(FluidTags.f_13131_);
        if (hit != null) {
            // The bolt stops at the contact point on the target rather than at the wall.
            end = JutsuVisualBounds.projectileContact(
                    hit.m_20191_(), boltShape(cast), start, endpoint, cast.radius)
                    .orElse(endpoint);
            if (cast.move == Move.PHOENIX_NAIL_CRIMSON) {
                // Phoenix Nail hurts through the owner's own damage sources, without the
                // fire-immunity and water checks that burn applies. It sets fire for 4 seconds
                // only if the hit landed and none of those conditions apply.
                boolean burned = hit.m_6469_(JutsuDamage.typed(cast.owner.m_269291_().m_269390_(cast.owner, cast.owner), AbilityVisualProfile.Family.FIRE), strength(cast, cast.damage));
                if (burned && !hit.m_5825_() && !hit.m_21023_(MobEffects.f_19607_) && !hit.m_20069_()) hit.m_20254_(4);
            } else {
                burn(cast.owner, hit, strength(cast, cast.damage), 4);
            }
        }
        visualBolt(cast, start, end);
        cast.position = end;
        // Any hit on an entity or block ends the bolt. A water impact only shows particles and
        // skips the field or burst.
        if (hit != null || block.m_6662_() != HitResult.Type.MISS) {
            if (water) { cast.level.m_8767_(ParticleTypes.f_123796_, end.f_82479_, end.f_82480_, end.f_82481_, 10, .3, .3, .3, .02); return false; }
            // The impact effect is placed 0.2 back along the flight so it does not start inside
            // the wall.
            Vec3 burst = end.m_82546_(cast.velocity.m_82541_().m_82490_(.2));
            if (cast.move == Move.INTELLIGENT_HARD_WORK) fireField(cast.owner, burst);
            else if (cast.move == Move.GREAT_FLAME_FLOWER) burst(cast.owner, burst, 2.8f, strength(cast, cast.damage));
            return false;
        }
        // Flight also ends once the bolt is 40 blocks (1600 squared) from its origin.
        return cast.position.m_82557_(cast.origin) < 1600;
    }

    // Nearest block hit along the bolt's path, also counting fluid surfaces as walls.
    private static BlockHitResult boltWall(Cast cast, Vec3 start, Vec3 intended) {
        JutsuVisuals.Shape shape = boltShape(cast);
        // Starts from the solid-block wall found by projectileWall. Then it scans every loaded
        // block in the projectile's search box for fluid shapes, and any fluid box the projectile
        // touches closer than the current best replaces it.
        BlockHitResult wall = JutsuVisualBounds.projectileWall(
                cast.level, cast.owner, shape, start, intended, cast.radius);
        // No solid hit means any fluid contact is closer.
        double bestDistance = wall.m_6662_() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY : wall.m_82450_().m_82557_(start);
        AABB search = JutsuVisualBounds.projectileSearch(
                shape, start, intended, cast.radius);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(search.f_82288_, search.f_82289_, search.f_82290_),
                BlockPos.m_274561_(search.f_82291_, search.f_82292_, search.f_82293_))) {
            if (!cast.level.m_46805_(pos)) continue;
            FluidState fluid = cast.level.m_6425_(pos);
            if (fluid.m_76178_()) continue;
            VoxelShape shapes = fluid.m_76183_(cast.level, pos);
            for (AABB each : shapes.m_83299_()) {
                Optional<Vec3> contact = JutsuVisualBounds.projectileContact(
                        each.m_82338_(pos), shape, start, intended, cast.radius);
                if (contact.isPresent() && contact.get().m_82557_(start) < bestDistance) {
                    bestDistance = contact.get().m_82557_(start);
                    // The reported face is the direction opposite the velocity. The inside flag is
                    // set only when the contact is at the start point (squared distance below
                    // 1e-9).
                    wall = new BlockHitResult(
                            contact.get(), Direction.m_122366_(
                                    -cast.velocity.f_82479_, -cast.velocity.f_82480_, -cast.velocity.f_82481_),
                            pos.m_7949_(), bestDistance < 1.0e-9);
                }
            }
        }
        return wall;
    }

    /**
     * Dragon Flame Song uses the dragon shape and every other bolt uses the orb. The shape drives
     * contact radius, clearance, search boxes, walls and visuals.
     */
    private static JutsuVisuals.Shape boltShape(Cast cast) {
        return cast.move == Move.DRAGON_FLAME_SONG
                ? JutsuVisuals.Shape.FIRE_DRAGON
                : JutsuVisuals.Shape.FIRE_ORB;
    }

    /**
     * Phoenix Nail also draws a shuriken trail. Colour shows the redirect kind, with Red Rinnegan
     * checked before counter and the default colour otherwise, and the fixed id base+127 keeps the
     * bolt visual stable across ticks.
     */
    private static void visualBolt(Cast cast, Vec3 start, Vec3 end) {
        JutsuVisuals.Shape shape = boltShape(cast);
        if (cast.move == Move.PHOENIX_NAIL_CRIMSON) JutsuVisuals.send(cast.owner, JutsuVisuals.Shape.SHURIKEN, start, end, 0x474750, .35, 2);
        JutsuVisuals.projectile(cast.owner, shape, start, end, cast.redRinneganScale > 1f ? 0xff3028 : cast.counterScale > 1f ? 0xb45cff : 0xff681a,
                cast.radius, cast.visualBase + 127);
    }

    private static void tickField(Cast cast) {
        // The ring grows by 0.18 per tick from 1 and is capped at 6, reached around age 28.
        double radius = Math.min(6, 1 + cast.age * .18);
        // 12 points at 30-degree steps. Each is dropped to ground from 1 above to 3 below, and
        // points with no ground or with water are skipped.
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0; Vec3 point = cast.origin.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            BlockHitResult ground = clip(cast.owner, point.m_82520_(0, 1, 0), point.m_82520_(0, -3, 0));
            if (ground.m_6662_() == HitResult.Type.MISS || cast.level.m_6425_(ground.m_82425_()).m_205070_(FluidTags.f_13131_)) continue; point = ground.m_82450_().m_82520_(0, .25, 0);
            // Flame orbs are shown every 4 ticks, only where the line from the field centre is
            // clear.
            if (clearLine(cast.owner, cast.origin, point) && cast.age % 4 == 0) JutsuVisuals.send(cast.owner, JutsuVisuals.Shape.FIRE_ORB, point, point, 0xff681a, .7, 4);
        }
        // Damage every 10 ticks. An 80-tick field damages at ages 10 through 80, eight rounds,
        // each with 5 base damage and a 3-second burn inside the sphere.
        if (cast.age % 10 == 0) for (LivingEntity target : cast.level.m_6443_(LivingEntity.class, new AABB(cast.origin, cast.origin).m_82377_(radius, 1.5, radius), t -> enemy(cast.owner, t))) {
            if (AbilityCollision.intersectsSphere(target.m_20191_(), cast.origin, radius) && clearLine(cast.owner, cast.origin, target.m_20191_().m_82399_())) burn(cast.owner, target, strength(cast, 5f), 3);
        }
    }

    /**
     * Hiding in Ash is a fixed cloud; Ash Pile Burning grows and can detonate. Returns false only
     * after ignition.
     */
    private static boolean ash(Cast cast) {
        boolean hiding = cast.move == Move.HIDING_IN_ASH;
        // The burning cloud grows by 0.35 per tick from 2, capped at 12. Example age 20: radius 9,
        // centre 4.95 ahead, half-width 4.05. The hiding cloud sits 2 ahead with half-width 5.
        double radius = hiding ? 6 : Math.min(12, 2 + cast.age * .35);
        Vec3 center = cast.origin.m_82549_(cast.direction.m_82490_(hiding ? 2 : radius * .55));
        double half = hiding ? 5 : radius * .45;
        // Every 4 ticks, 18 random points within the half-width horizontally and 1.5 blocks
        // vertically show ash, only where visible from the cloud origin.
        if (cast.age % 4 == 0) for (int i = 0; i < 18; i++) {
            Vec3 point = center.m_82520_((cast.level.f_46441_.m_188500_() - .5) * half * 2, (cast.level.f_46441_.m_188500_() - .5) * 3, (cast.level.f_46441_.m_188500_() - .5) * half * 2);
            if (clearLine(cast.owner, cast.origin, point)) cast.level.m_8767_(ParticleTypes.f_123777_, point.f_82479_, point.f_82480_, point.f_82481_, 2, .2, .3, .2, .005);
        }
        // Targets must be inside the sphere of half-width and have eyes in clear line from the
        // origin. They get 10 ticks of blindness, renewed each tick they stay.
        for (LivingEntity target : cast.level.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(half, 2, half), t -> enemy(cast.owner, t))) {
            if (!AbilityCollision.intersectsSphere(target.m_20191_(), center, half)) continue;
            if (clearLine(cast.owner, cast.origin, target.m_146892_())) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 10, 0, false, false, true));
                // Inside a hiding cloud, mobs lose any current target that is itself within the
                // cloud.
                if (hiding && target instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_20238_(center) < half * half) mob.m_6710_(null);
                // The hiding cloud burns for 3 base every 20 ticks. Ignition hits each target once
                // for 22 base and a 6-second burn.
                if (hiding && cast.age % 20 == 0) burn(cast.owner, target, strength(cast, 3f), 2); if (cast.ignite) burn(cast.owner, target, strength(cast, 22f), 6);
            }
        }
        // Ignition is one burst: flame particles and sound, then the cloud ends.
        if (cast.ignite) {
            cast.level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 60, half * .5, 1, half * .5, .08);
            cast.level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.PLAYERS, 1, .8f); return false;
        }
        return true;
    }

    // Enemies near a Hiding in Ash cloud cannot pick new targets.
    @SubscribeEvent
    public static void obscure(LivingChangeTargetEvent event) {
        // Blocks the new target when it stands within 5 blocks (25 squared) of a hiding cloud's
        // centre in the same level, and both the target and the cloud's owner treat the entity
        // choosing it as an enemy.
        LivingEntity wouldAttack = event.getNewTarget();
        if (wouldAttack == null) return;
        for (Cast cast : ACTIVE) if (cast.move == Move.HIDING_IN_ASH && cast.level == wouldAttack.m_9236_()
                && wouldAttack.m_20238_(cast.origin.m_82549_(cast.direction.m_82490_(2))) < 25 && enemy(wouldAttack, event.getEntity())
                && enemy(cast.owner, event.getEntity())) {
            event.setNewTarget(null); return;
        }
    }

    /**
     * Fire starts 0.12 below eye height.
     */
    private static Vec3 mouth(LivingEntity entity) { return entity.m_146892_().m_82520_(0, -.12, 0); }

    private static Vec3 side(Vec3 direction) {
        // Cross product with up gives the horizontal right of the direction. Looking straight up
        // or down makes it nearly zero, so +X is used instead.
        Vec3 right = direction.m_82537_(new Vec3(0, 1, 0));
        return right.m_82556_() < .001 ? new Vec3(1, 0, 0) : right.m_82541_();
    }

    private static BlockHitResult clip(LivingEntity owner, Vec3 start, Vec3 end) {
        // Clips against block colliders and any fluid, so water also stops rays and lines of
        // sight.
        return owner.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, owner));
    }

    private static boolean clearLine(LivingEntity owner, Vec3 start, Vec3 end) {
        return clip(owner, start, end).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Removes casts owned by this exact entity from both lists, plus its pressed state.
     */
    static void clear(LivingEntity player) { ACTIVE.removeIf(c -> c.owner == player); PENDING.removeIf(c -> c.owner == player); PRESSED.remove(player.m_20148_()); }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Server stop drops every cast and pressed set in all levels.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { ACTIVE.clear(); PENDING.clear(); PRESSED.clear(); }

    /**
     * A Red Rinnegan redirect scores the move with the original caster's mastery times its scale,
     * e.g. base 8 at scale 2 gives twice that caster's strength. Otherwise FullCounter.strength
     * combines owner, counter source and counter scale.
     */
    private static float strength(Cast cast, float base) {
        if (cast.redRinneganSource != null) return JutsuMastery.strength(
                cast.redRinneganSource, "chakra", cast.move.id(), base) * cast.redRinneganScale;
        return FullCounter.strength(cast.owner, cast.counterSource, cast.counterScale, cast.move.id(), base);
    }
}
