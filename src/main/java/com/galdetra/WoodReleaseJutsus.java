/*
 * Runs the server side of a set of chakra-based wood techniques. A player-tick handler watches
 * ability toggles and calls cast once per press. cast checks cooldown, chakra and space, then
 * builds a Growth that holds planned blocks and block-display visuals, and adds it to the shared
 * ACTIVE list. Each level tick passes every Growth in that level through update, which places
 * planned blocks and applies the technique's effects until it expires or a condition fails; its
 * visuals are then discarded. ACTIVE and PRESSED are static and shared by all players, so logout,
 * dimension change and server stop clear them, and reloaded visual entities are refused.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class WoodReleaseJutsus {
    /**
     * Each constant holds the technique's chakra cost, cooldown and lifetime in ticks.
     * wood_expulsion has no constant; cast supplies its values directly (cost 140, cooldown 300,
     * duration 140).
     */
    enum Move {
        TREE_BIND(120, 170 + 110, 200), DEEP_FOREST_EMERGENCE(220, 330 + 170, 200), BINDING_POLLEN(100, 160 + 80, 100), SIPHONING_ROOTS(100, 160 + 80, 100), WOOD_LOCKING_WALL(100, 160 + 120, 160), FOUR_PILLAR_PRISON(120, 180 + 120, 160), FOUR_PILLAR_HOUSE(150, 170 + 330, 600), WOOD_CUTTING(90, 130 + 30, 60), HOTEI_TECHNIQUE(160, 220 + 100, 80), SILENT_STRANGLE(120, 160 + 120, 100), FLOWERING_TREES(190, 220 + 160, 160);
        final int cost, cooldown, duration;

        Move(int cost, int cooldown, int duration) {
            this.cost = cost;
            this.cooldown = cooldown;
            this.duration = duration;
        }

        /**
         * Gives the ability key used in the power holder, e.g. TREE_BIND becomes tree_bind. cast
         * reverses this by calling valueOf on the uppercased key.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Holds every ability key this class answers to: all Move ids plus wood_expulsion.
     */
    private static final Set<String> IDS = new HashSet<>();

    static {
        IDS.add("wood_expulsion");
        for (Move m : Move.values()) IDS.add(m.id());
    }

    static boolean handles(String id) {
        return IDS.contains(id);
    }

    /**
     * Persistent-data flag that box sets on each spawned display entity. loaded uses it to refuse
     * those entities when they come back from disk.
     */
    private static final String VISUAL = "galdetra:wood_visual";
    /**
     * Holds every running Growth for all owners and levels. It is removed from while iterating
     * only in tickEffects and clear.
     */
    private static final List<Growth> ACTIVE = new ArrayList<>();
    /**
     * For each player, holds the ability keys seen held on the previous tick, so that a held
     * toggle casts once rather than every tick.
     */
    private static final Map<UUID, Set<String>> PRESSED = new HashMap<>();

    /**
     * One planned block. open and the tick effects compare the live block state with this state to
     * tell whether the piece is still standing.
     */
    private record Piece(BlockPos pos, BlockState block) {
    }

    /**
     * One live technique instance. structure or forest may fill plan up front; update walks cursor
     * through it and copies each successful placement to placed. exposure, lastPollen and sleeping
     * track pollen state per target UUID, and age counts ticks against duration.
     */
    private static final class Growth implements AdvancedJutsuEvents.SolidChakra {
        final LivingEntity owner, target;
        final ServerLevel level;
        final String id;
        final Vec3 origin;
        final int duration;
        final List<Entity> visuals = new ArrayList<>();
        final List<Piece> plan = new ArrayList<>(), placed = new ArrayList<>();
        final Map<UUID, Integer> exposure = new HashMap<>(), lastPollen = new HashMap<>();
        final Map<UUID, Float> sleeping = new HashMap<>();
        /**
         * Set only for binding_pollen (the cast-time look direction) and wood_cutting spikes;
         * spike zeroes it after a hit.
         */
        Vec3 velocity;
        int age, cursor;

        Growth(LivingEntity o, String id, Vec3 origin, LivingEntity target, int duration) {
            this.owner = o;
            // Fixed at creation. update ends the growth if the owner is later in a different
            // level.
            this.level = (ServerLevel) o.m_9236_();
            this.id = id;
            this.origin = origin;
            this.target = target;
            this.duration = duration;
        }

        /**
         * Discards the display entities but leaves the visuals list and any placed blocks; spike
         * empties the list itself, and open removes blocks before calling this.
         */
        void clear() {
            visuals.forEach(Entity::m_146870_);
        }
    }

    private WoodReleaseJutsus() {
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent e) {
        // Only the END phase for server players goes on, so client ticks never touch PRESSED.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        IPowerHolder h = FiftyJutsuEvents.holder(p, "chakra");
        // A player failing these checks, or with no chakra holder, loses all growths and press
        // state.
        if (!p.m_6084_() || p.m_5833_() || h == null) {
            clear(p);
            return;
        }
        // seen.add is true only on the first tick an ability is both unlocked and enabled, so
        // casting is edge-triggered. Disabling the ability removes the key, which lets the next
        // enable cast again. The result of cast is ignored, so a failed attempt still uses up that
        // press.
        Set<String> seen = PRESSED.computeIfAbsent(p.m_20148_(), x -> new HashSet<>());
        for (Map.Entry<String, AbilityInstance> en : h.getAbilities().entrySet()) {
            if (!handles(en.getKey())) continue;
            boolean down = en.getValue().isUnlocked() && en.getValue().isEnabled();
            if (down && seen.add(en.getKey())) cast(p, en.getKey());
            if (!down) seen.remove(en.getKey());
        }
    }

    /**
     * Returns true when a technique starts or an existing wood_expulsion is dismissed. Chakra is
     * spent and the cooldown stamped only after every check and the plan building succeed, so each
     * fail path costs nothing.
     */
    static boolean cast(LivingEntity p, String id) {
        if (!handles(id) || !p.m_6084_() || p.m_5833_()) return false;
        IPowerHolder h = FiftyJutsuEvents.holder(p, "chakra");
        AbilityInstance a = h == null ? null : h.getAbilities().get(id);
        if (a == null || !a.isUnlocked()) return false;
        // Casting wood_expulsion again while one stands removes that dome's blocks and visuals
        // instead of building another. This path skips the cooldown and the cost.
        if (id.equals("wood_expulsion")) {
            Growth old = ACTIVE.stream().filter(x -> x.owner == p && x.id.equals(id)).findFirst().orElse(null);
            if (old != null) {
                open(old);
                ACTIVE.remove(old);
                return true;
            }
        }
        Move m = id.equals("wood_expulsion") ? null : Move.valueOf(id.toUpperCase(Locale.ROOT));
        // The cost goes through JutsuMastery.cost, but the cooldown is fixed; e.g. TREE_BIND gives
        // a base cost of 120 and a cooldown of 170 + 110 = 280 ticks.
        int cost = JutsuMastery.cost(p, "chakra", id, m == null ? 140 : m.cost), cool = m == null ? 300 : m.cooldown;
        String tag = "galdetra:wood_cooldown_" + id;
        // The tag stores the time at which the technique becomes usable again: the current time
        // plus cool, written on success.
        if (p.getPersistentData().m_128454_(tag) > p.m_9236_().m_46467_()) return false;
        EnergyBar bar = h.getEnergyBars().get("chakra");
        // Affordability is checked through YachihokoJutsus.available, while the cost is later
        // taken from the chakra bar alone.
        if (bar == null || YachihokoJutsus.available(p) < cost)
            return fail(p, "Not enough chakra (" + cost + " required).");
        // Caps each owner at 20 live growths; the three wood_cutting spikes count as three.
        if (ACTIVE.stream().filter(x -> x.owner == p).count() >= 20) return fail(p, "Wait for your wood to recede.");
        LivingEntity target = CanonExpansionEvents.aimed(p, 24);
        boolean aim = Set.of("tree_bind", "siphoning_roots", "silent_strangle", "four_pillar_prison", "hotei_technique").contains(id);
        // siphoning_roots reaches 12 blocks, hotei_technique and silent_strangle 16, and the
        // others 24. Squared distances are compared, so a target 14 blocks away gives 196 > 144
        // and is dropped for siphoning_roots.
        double range = id.equals("siphoning_roots") ? 12 : (id.equals("hotei_technique") || id.equals("silent_strangle") ? 16 : 24);
        if (target != null && p.m_20280_(target) > range * range) target = null;
        Vec3 center = aim ? JutsuAim.feetOrPoint(p, target, range) : p.m_20182_();
        if (id.equals("four_pillar_house") || id.equals("flowering_trees")) {
            // Casts a 20-block block ray from the eyes along the look vector; the center becomes
            // the block above the one hit.
            BlockHitResult g = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(20)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (g.m_6662_() == HitResult.Type.MISS) return fail(p, "Aim at solid ground within 20 blocks.");
            center = Vec3.m_82539_(g.m_82425_().m_7494_());
        }
        // An aimed technique with no target lasts only 20 ticks, showing its visual briefly.
        // four_pillar_prison is the exception and keeps its full duration.
        Growth g = new Growth(p, id, center, aim ? target : null, aim && target == null && !id.equals("four_pillar_prison") ? 20 : (m == null ? 140 : m.duration));
        if (id.equals("binding_pollen")) g.velocity = p.m_20154_();
        // These techniques fail only if no planned position at all can be placed; partly blocked
        // plans still go ahead.
        if (Set.of("wood_locking_wall", "wood_expulsion", "four_pillar_prison", "four_pillar_house").contains(id)) {
            structure(g);
            if (g.plan.stream().noneMatch(s -> TemporaryJutsuBlocks.canPlace(g.level, s.pos)))
                return fail(p, "There is no open space for the wood to grow.");
        } else if (id.equals("deep_forest_emergence") || id.equals("flowering_trees")) {
            forest(g);
            if (g.plan.isEmpty()) return fail(p, "The forest needs open ground nearby.");
        } else if (id.equals("wood_cutting")) {
            // side is the horizontal perpendicular of the look vector. The three spikes are offset
            // by -0.09, 0 and +0.09 of it and move 1.5 blocks per tick. Each spike is its own
            // 60-tick Growth, and g itself is never added.
            Vec3 side = p.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_();
            for (int i = -1; i <= 1; i++) {
                Growth s = new Growth(p, id, p.m_146892_(), null, 60);
                s.velocity = p.m_20154_().m_82549_(side.m_82490_(i * .09)).m_82541_().m_82490_(1.5);
                // This first segment becomes visuals.get(0), the entity that spike moves each
                // tick.
                segment(s, s.origin, s.origin.m_82549_(s.velocity), .16F);
                ACTIVE.add(s);
            }
        } else if (aim) bindingVisual(g);
        if (!id.equals("wood_cutting")) ACTIVE.add(g);
        bar.set(bar.get() - cost);
        p.getPersistentData().m_128356_(tag, p.m_9236_().m_46467_() + cool);
        SharinganJutsuCopying.performed(p, "chakra", id);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12635_, SoundSource.PLAYERS, 1, .65f);
        return true;
    }

    private static boolean fail(LivingEntity p, String s) {
        // Only players get the message, and false is always returned, so callers can return this
        // call directly.
        if (p instanceof ServerPlayer sp) sp.m_5661_(Component.m_237113_(s), true);
        return false;
    }

    /**
     * Entry point for other code. It starts a 100-tick hold at the target's feet with a thicker
     * 30-segment coil, charges nothing, and does nothing to non-enemies.
     */
    static void dragonBind(LivingEntity o, LivingEntity t) {
        if (!enemy(o, t)) return;
        Growth g = new Growth(o, "wood_dragon_bullet", t.m_20182_(), t, 100);
        bindingVisual(g);
        ACTIVE.add(g);
    }

    private static boolean enemy(LivingEntity o, LivingEntity t) {
        // A victim must pass CanonJutsuEvents.enemy, not be shielded by
        // TenTailsMadaraEntity.blocksNinjutsu, not be protected by NinjaTeams.friendlyDamage, and
        // not be a tamed animal whose stored UUID equals the owner's.
        return CanonJutsuEvents.enemy(o, t) && !TenTailsMadaraEntity.blocksNinjutsu(t, o) && !NinjaTeams.friendlyDamage(t, o) && (!(t instanceof TamableAnimal tame) || !o.m_20148_().equals(tame.m_21805_()));
    }

    private static void bindingVisual(Growth g) {
        // The coil radius is at least 0.65 and otherwise 0.65 of the target's width; e.g. a 2-wide
        // target gives 1.3.
        float r = Math.max(.65f, g.target == null ? .65f : g.target.m_20205_() * .65f);
        if (g.id.equals("hotei_technique")) {
            // The hand scale follows the target's width, clamped to 1.4..5.
            float s = g.target == null ? 1.4f : Math.max(1.4f, Math.min(5f, g.target.m_20205_()));
            for (int d : new int[]{-1, 1}) {
                // Builds two mirrored hands at x = ±(r + s/2). Each gets a forearm, four two-part
                // fingers spread along z by (f - 1.5) * s * 0.25, and a thumb.
                Vec3 hand = g.origin.m_82520_(d * (r + s * .5), 0, 0);
                segment(g, hand.m_82520_(0, -1, 0), hand.m_82520_(0, s * 1.3, 0), s * .6f);
                for (int f = 0; f < 4; f++) {
                    Vec3 a = hand.m_82520_(0, s, (f - 1.5) * s * .25), b = a.m_82520_(-d * s * .2, s * .9, 0);
                    segment(g, a, b, s * .18f);
                    segment(g, b, b.m_82520_(-d * s * .65, -s * .2, 0), s * .18f);
                }
                segment(g, hand.m_82520_(0, s * .4, -s * .6), hand.m_82520_(-d * s * .7, s * .9, -s * .4), s * .25f);
            }
        } else {
            int n = g.id.equals("wood_dragon_bullet") ? 30 : 18;
            double h = g.target == null ? 1.8 : Math.max(1.6, g.target.m_20206_());
            for (int i = 0; i < n; i++) {
                // n segments span 4π, i.e. two full turns rising to height h; with n = 18, segment
                // i runs from i*40° to (i+1)*40°.
                double a = i * Math.PI * 4 / n, b = (i + 1) * Math.PI * 4 / n;
                segment(g, g.origin.m_82520_(Math.cos(a) * r, h * i / n, Math.sin(a) * r), g.origin.m_82520_(Math.cos(b) * r, h * (i + 1) / n, Math.sin(b) * r), g.id.equals("wood_dragon_bullet") ? .4f : .22f);
            }
            if (g.id.equals("tree_bind")) {
                segment(g, g.origin.m_82520_(r, 0, 0), g.origin.m_82520_(r, h + 1, 0), .6f);
                box(g, Blocks.f_50050_.m_49966_(), g.origin.m_82520_(r, h, 0), 2, 1.3f, 2, null);
            }
            if (g.id.equals("wood_dragon_bullet")) {
                box(g, Blocks.f_50011_.m_49966_(), g.origin.m_82520_(r - .3, h - .3, -.4), .8f, .65f, 1.2f, null);
                segment(g, g.origin.m_82520_(r - .4, h + .2, 0), g.origin.m_82520_(r - .6, h + .9, .3), .18f);
                segment(g, g.origin.m_82520_(r + .4, h + .2, 0), g.origin.m_82520_(r + .6, h + .9, .3), .18f);
            }
            if (g.id.equals("silent_strangle") || g.id.equals("siphoning_roots")) {
                // Adds a vine from the owner's lower body to the anchor, drawn in 8 pieces by
                // interpolation.
                Vec3 a = g.owner.m_20182_().m_82520_(0, .35, 0), b = g.origin.m_82520_(0, .4, 0);
                for (int i = 0; i < 8; i++)
                    segment(g, a.m_165921_(b, i / 8.0), a.m_165921_(b, (i + 1) / 8.0), .18f);
            }
        }
        // Every piece starts 0.48 lower. update raises each by 0.04 per tick for the first 12
        // ticks, which is exactly 0.48, so the wood appears to grow up out of the ground.
        for (Entity en : g.visuals) en.m_146884_(en.m_20182_().m_82520_(0, -.48, 0));
    }

    private static void structure(Growth g) {
        // Fills plan around the origin block. The radius is 3 for four_pillar_house and
        // wood_expulsion and 2 otherwise, and y is scanned from 0 to r + 2.
        BlockPos b = BlockPos.m_274446_(g.origin);
        int r = g.id.equals("four_pillar_house") || g.id.equals("wood_expulsion") ? 3 : 2;
        for (int y = 0; y <= r + 2; y++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            boolean keep;
            BlockState block = Blocks.f_50011_.m_49966_();
            if (g.id.equals("four_pillar_house") || g.id.equals("four_pillar_prison")) {
                boolean edge = Math.abs(x) == r || Math.abs(z) == r;
                // The pillar structures get walls on the square's edge below y 3 and a full layer
                // at y 3.
                keep = y == 3 || (y < 3 && edge);
                // Opens a two-block doorway at the front centre (z = -r, x = 0).
                if (g.id.equals("four_pillar_house") && z == -r && x == 0 && y < 2) keep = false;
                // Cuts single-block openings at y 2, mid-wall on the x sides and at x = 1 on the z
                // sides.
                if (g.id.equals("four_pillar_house") && y == 2 && ((Math.abs(x) == r && z == 0) || (Math.abs(z) == r && x == 1))) keep = false;
                // The prison walls keep only edge cells where x + z is even; with r = 2, (2, 2)
                // stays but (2, 1) is removed, giving bars.
                if (g.id.equals("four_pillar_prison") && edge && y < 3 && Math.floorMod(x + z, 2) == 1) keep = false;
                if (g.id.equals("four_pillar_house")) {
                    // The house gets extra layers: 5x5 at y 4 and 3x3 at y 5. Its four corner
                    // columns use a different block state from the rest.
                    if ((y == 4 && Math.abs(x) <= 2 && Math.abs(z) <= 2) || (y == 5 && Math.abs(x) <= 1 && Math.abs(z) <= 1))
                        keep = true;
                    block = (Math.abs(x) == r && Math.abs(z) == r ? Blocks.f_49999_ : Blocks.f_50705_).m_49966_();
                }
            } else {
                // Builds the dome shell. d is the squared distance, with height counted from y 1.
                // With r = 3, cells with d from 5 to 11 are kept, so (3, 0, 0) with d = 9 stays
                // and (1, 0, 1) with d = 2 is left hollow.
                double d = x * x + z * z + Math.pow(Math.max(0, y - 1), 2);
                keep = d <= r * r + 2 && d >= (r - 1) * (r - 1) + 1;
            }
            if (keep) g.plan.add(new Piece(b.m_7918_(x, y, z), block));
        }
        // wood_expulsion adds a 5-wide, 2-high slab at z = -4 and a mirrored set of three pieces
        // on each side.
        if (g.id.equals("wood_expulsion")) for (int x = -2; x <= 2; x++)
            for (int y = 1; y <= 2; y++) g.plan.add(new Piece(b.m_7918_(x, y, -4), Blocks.f_50011_.m_49966_()));
        if (g.id.equals("wood_expulsion")) for (int d : new int[]{-1, 1}) {
            g.plan.add(new Piece(b.m_7918_(d * 2, 3, -3), Blocks.f_50044_.m_49966_()));
            g.plan.add(new Piece(b.m_7918_(d * 2, 4, -1), Blocks.f_50011_.m_49966_()));
            g.plan.add(new Piece(b.m_7918_(d * 2, 5, 0), Blocks.f_50011_.m_49966_()));
        }
    }

    private static void forest(Growth g) {
        // Plans 12 trees at 30° steps, at distances cycling 3, 5, 7 by i % 3 and heights 4, 5, 6.
        // A tree is skipped when ground finds nothing or its base can't be placed.
        boolean flower = g.id.equals("flowering_trees");
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2 / 12, r = 3 + i % 3 * 2;
            BlockPos bottom = ground(g.level, BlockPos.m_274446_(g.origin.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r)));
            if (bottom == null || !TemporaryJutsuBlocks.canPlace(g.level, bottom)) continue;
            int h = 4 + i % 3;
            for (int y = 0; y < h; y++) g.plan.add(new Piece(bottom.m_6630_(y), Blocks.f_49999_.m_49966_()));
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++)
                    if (x * x + z * z <= 5)
                        g.plan.add(new Piece(bottom.m_7918_(x, h, z), (flower ? Blocks.f_152471_ : Blocks.f_50050_).m_49966_().m_61124_(LeavesBlock.f_54419_, true)));
            // Adds one extra piece per tree beside the trunk, two below the canopy.
            g.plan.add(new Piece(bottom.m_7918_(1, h - 2, 0), Blocks.f_50011_.m_49966_()));
        }
    }

    private static BlockPos ground(ServerLevel l, BlockPos b) {
        // Scans from 3 above to 5 below and returns the first loaded position whose own block and
        // the block under it pass the two state checks; null if none of the nine do.
        for (int y = 3; y >= -5; y--) {
            BlockPos p = b.m_7918_(0, y, 0);
            if (l.m_46805_(p) && l.m_8055_(p).m_60795_() && l.m_8055_(p.m_7495_()).m_60838_(l, p.m_7495_())) return p;
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.level instanceof ServerLevel l) tickEffects(l);
    }

    static void tickEffects(ServerLevel level) {
        // Each level's tick handles only its own growths, so a Growth is advanced once per server
        // tick whatever number of levels exist.
        for (var it = ACTIVE.iterator(); it.hasNext(); ) {
            Growth g = it.next();
            // Growths in other levels are left for their own level's tick.
            if (g.level == level && !update(g)) {
                g.clear();
                it.remove();
            }
        }
    }

    /**
     * Returns false to end the growth. A growth stops once age passes duration, when the owner is
     * gone or in another level, or when the origin position is no longer loaded.
     */
    static boolean update(Growth g) {
        if (++g.age > g.duration || !g.owner.m_6084_() || g.owner.m_213877_() || g.owner.m_5833_() || g.owner.m_9236_() != g.level || !g.level.m_46805_(BlockPos.m_274446_(g.origin)))
            return false;
        if (g.owner instanceof ServerPlayer owner) {
            IPowerHolder h = FiftyJutsuEvents.holder(owner, "chakra");
            AbilityInstance a = h == null ? null : h.getAbilities().get(g.id);
            // Player owners must still have this ability marked bought; non-player owners, such as
            // those from dragonBind, skip this check.
            if (a == null || !Boolean.TRUE.equals(a.getProperty(BuyableCondition.BOUGHT))) return false;
        }
        // Places up to 16 pieces per tick, each lasting the ticks remaining so the blocks expire
        // with the growth. cursor advances even when placement fails, so a blocked spot is never
        // retried.
        for (int i = 0; i < 16 && g.cursor < g.plan.size(); i++) {
            Piece p = g.plan.get(g.cursor++);
            if (TemporaryJutsuBlocks.place(g.level, p.pos, p.block, g.duration - g.age)) g.placed.add(p);
        }
        // wood_cutting growths take their whole result from spike.
        if (g.id.equals("wood_cutting")) return spike(g);
        if (g.id.equals("binding_pollen")) {
            Vec3 v = g.velocity;
            // Affects visible enemies within 8 blocks whose direction from the owner's eyes has a
            // dot product above 0.65 with the fixed cast-time direction, i.e. within about 49° of
            // it.
            for (LivingEntity e : enemies(g, 8)) if (g.owner.m_142582_(e) && e.m_146892_().m_82546_(g.owner.m_146892_()).m_82541_().m_82526_(v) > .65) pollen(g, e);
            if (g.age % 5 == 0) particles(g, g.origin.m_82549_(v.m_82490_(4)).m_82520_(0, 1, 0), 2);
        }
        if (g.id.equals("deep_forest_emergence") || g.id.equals("flowering_trees")) {
            for (LivingEntity e : enemies(g, 9)) {
                // A root is a placed trunk block still standing with no trunk block under it,
                // within 1.5 blocks of the entity's feet height and within 4 blocks of it (squared
                // distance 16).
                Piece root = g.placed.stream().filter(s -> s.block.m_60713_(Blocks.f_49999_) && g.level.m_8055_(s.pos).equals(s.block) && !g.level.m_8055_(s.pos.m_7495_()).m_60713_(Blocks.f_49999_) && Math.abs(s.pos.m_123342_() - e.m_20186_()) < 1.5 && Vec3.m_82512_(s.pos).m_82557_(e.m_20182_()) < 16).findFirst().orElse(null);
                // The line check starts 0.8 blocks from the root centre toward the entity, so the
                // trunk block itself doesn't block it.
                if (root != null && clearLine(g.owner, Vec3.m_82512_(root.pos).m_82549_(e.m_20182_().m_82546_(Vec3.m_82512_(root.pos)).m_82541_().m_82490_(.8)), e.m_20182_().m_82520_(0, .5, 0))) {
                    if (g.id.equals("flowering_trees")) pollen(g, e);
                    else {
                        effect(e, MobEffects.f_19597_, 5, 4);
                        // Keeps 5% of horizontal motion each tick; every 20 ticks the victim takes
                        // 4 base damage and loses up to 20 chakra.
                        e.m_20256_(e.m_20184_().m_82542_(.05, 1, .05));
                        e.f_19864_ = true;
                        if (g.age % 20 == 0) {
                            hurt(g, e, 4);
                            drain(e, 20);
                        }
                        if (g.age % 10 == 0)
                            g.level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50011_.m_49966_()), e.m_20185_(), e.m_20186_() + .3, e.m_20189_(), 8, .5, .4, .5, 0);
                    }
                }
            }
            // Every 8 ticks each standing flowering canopy block has a 1 in 12 chance to emit
            // particles 2 blocks below it.
            if (g.id.equals("flowering_trees") && g.age % 8 == 0) for (Piece p : g.placed)
                if (p.block.m_60713_(Blocks.f_152471_) && g.level.m_8055_(p.pos).equals(p.block) && g.level.f_46441_.m_188503_(12) == 0)
                    particles(g, Vec3.m_82512_(p.pos).m_82520_(0, -2, 0), 1.2);
        }
        // Growths without a target, and prisons, are finished here; targeted ones must keep their
        // target.
        if (g.target == null || g.id.equals("four_pillar_prison")) return true;
        // The hold breaks if the target stops being an enemy, changes level, drifts over 4 blocks
        // from the anchor (16 squared) or is over 32 blocks from the owner (1024 squared).
        if (!enemy(g.owner, g.target) || g.target.m_9236_() != g.level || g.target.m_20182_().m_82557_(g.origin) > 16 || g.owner.m_20280_(g.target) > 1024) return false;
        if ((g.id.equals("silent_strangle") || g.id.equals("siphoning_roots")) && !g.owner.m_142582_(g.target))
            return false;
        if (g.age <= 12) for (Entity e : g.visuals)
            e.m_6034_(e.m_20185_(), e.m_20186_() + .04, e.m_20189_());
        hold(g.target, g.origin);
        if (g.age % 20 == 0) {
            if (g.id.equals("siphoning_roots")) {
                // The owner regains only what was actually drained, capped at the bar maximum;
                // e.g. a target with 12 chakra left gives 12, not 20.
                int taken = drain(g.target, 20);
                if (g.owner instanceof ServerPlayer sp) {
                    IPowerHolder h = FiftyJutsuEvents.holder(sp, "chakra");
                    EnergyBar b = h == null ? null : h.getEnergyBars().get("chakra");
                    if (b != null) b.set(Math.min(b.getMax(), b.get() + taken));
                }
            } else if (g.id.equals("silent_strangle") || g.id.equals("wood_dragon_bullet")) {
                hurt(g, g.target, 3);
                drain(g.target, g.id.equals("wood_dragon_bullet") ? 30 : 15);
            } else if (g.id.equals("hotei_technique") && g.age == 20) hurt(g, g.target, 12);
        }
        return true;
    }

    private static List<LivingEntity> enemies(Growth g, double r) {
        // Gets candidates from the cube around the origin, then filters them by enemy status and
        // an exact sphere test.
        return g.level.m_6443_(LivingEntity.class, new AABB(g.origin, g.origin).m_82400_(r), e -> enemy(g.owner, e) && AbilityCollision.intersectsSphere(e, g.origin, r));
    }

    private static void pollen(Growth g, LivingEntity e) {
        // Exposure counts near-continuous contact: a gap of 3 or more ticks since the last contact
        // resets both the count and sleep. The default of -100 makes a first contact reset
        // harmlessly.
        if (g.lastPollen.getOrDefault(e.m_20148_(), -100) < g.age - 2) {
            g.exposure.remove(e.m_20148_());
            g.sleeping.remove(e.m_20148_());
        }
        g.lastPollen.put(e.m_20148_(), g.age);
        int c = g.exposure.merge(e.m_20148_(), 1, Integer::sum);
        Float old = g.sleeping.get(e.m_20148_());
        // Health is snapshotted each tick while asleep. Any drop wakes the victim, and the -30
        // count means 60 more exposures are needed before sleep returns.
        if (old != null && e.m_21223_() < old) {
            g.sleeping.remove(e.m_20148_());
            g.exposure.put(e.m_20148_(), -30);
            return;
        }
        effect(e, MobEffects.f_19613_, 30, 1);
        effect(e, MobEffects.f_19604_, 80, 0);
        // At 30 exposures the victim sleeps: two short effects are applied, all motion except
        // falling is removed, and a mob's navigation and target are cleared.
        if (c >= 30) {
            g.sleeping.put(e.m_20148_(), e.m_21223_());
            effect(e, MobEffects.f_19610_, 10, 0);
            effect(e, MobEffects.f_19597_, 10, 6);
            e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);
            e.f_19864_ = true;
            if (e instanceof Mob m) {
                m.m_21573_().m_26573_();
                m.m_6710_(null);
            }
        }
    }

    /**
     * Moves one spike a step per tick and returns false when its block sweep hits something. r is
     * half the diagonal of the 0.16-wide square cross-section, about 0.113.
     */
    private static boolean spike(Growth g) {
        if (g.velocity.m_82556_() == 0) return true;
        Entity v = g.visuals.get(0);
        Vec3 s = v.m_20182_(), n = s.m_82549_(g.velocity);
        double r = .16 * Math.sqrt(2) / 2;
        // The block sweep looks two steps ahead (from s to n plus velocity), and the entity search
        // then runs only up to where that sweep ended.
        BlockHitResult b = AbilityCollision.sweepBlock(g.level, g.owner, s, n.m_82549_(g.velocity), r);
        Vec3 end = b.m_82450_();
        // Picks the enemy nearest the spike's position among those whose box meets the capsule and
        // that the owner can see.
        LivingEntity e = g.level.m_6443_(LivingEntity.class, new AABB(s, end).m_82400_(r), q -> enemy(g.owner, q) && AbilityCollision.intersectsCapsule(q.m_20191_(), s, end, r) && clearLine(g.owner, s, q.m_20191_().m_82399_())).stream().min(Comparator.comparingDouble(q -> q.m_20182_().m_82557_(s))).orElse(null);
        if (e != null) {
            if (hurt(g, e, 16)) effect(e, MobEffects.f_19597_, 40, 3);
            g.clear();
            g.visuals.clear();
            for (int i = 0; i < 5; i++)
                segment(g, e.m_20182_().m_82520_(0, .6, 0), e.m_20182_().m_82520_(Math.cos(i * 1.26) * 1.3, 1 + i * .3, Math.sin(i * 1.26) * 1.3), .15f);
            g.velocity = Vec3.f_82478_;
            // After a hit the spike stops and its age jumps so it ends within 12 ticks; the burst
            // visuals stay until then.
            g.age = Math.max(g.age, g.duration - 12);
            return true;
        }
        if (g.velocity.m_82556_() == 0) return true;
        v.m_146884_(n);
        return b.m_6662_() == HitResult.Type.MISS;
    }

    private static void hold(LivingEntity e, Vec3 anchor) {
        Vec3 p = anchor.m_82546_(e.m_20182_());
        // Snaps the target back to the anchor only when it is within 4 blocks and its bounding box
        // moved there passes the level's m_45756_ check; otherwise it is only stopped.
        if (p.m_82556_() < 16 && e.m_9236_().m_45756_(e, e.m_20191_().m_82383_(p)))
            e.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        e.m_20256_(Vec3.f_82478_);
        e.f_19864_ = true;
        e.f_19789_ = 0;
        if (e instanceof Mob m) m.m_21573_().m_26573_();
        effect(e, MobEffects.f_19597_, 3, 10);
    }

    /**
     * Takes up to amount from the chakra bars of every power holder except those with "eternal" in
     * their path, skipping eternal_chakra. The identity set makes a bar shared by two holders
     * drain once. For example, 20 from bars holding 5 and 30 takes 5 then 15. Negative bars count
     * as empty, and the amount actually taken is returned.
     */
    static int drain(LivingEntity e, int amount) {
        PowerHandler h = PowerManager.getPowerHandler(e).orElse(null);
        if (h == null) return 0;
        int left = amount;
        Set<EnergyBar> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<ResourceLocation, IPowerHolder> p : h.getPowerHolders().entrySet()) {
            if (p.getKey().m_135815_().contains("eternal")) continue;
            for (Map.Entry<String, EnergyBar> b : p.getValue().getEnergyBars().entrySet())
                if (b.getKey().contains("chakra") && !b.getKey().equals("eternal_chakra") && seen.add(b.getValue())) {
                    EnergyBar bar = b.getValue();
                    int n = Math.min(left, Math.max(0, bar.get()));
                    bar.set(bar.get() - n);
                    left -= n;
                    if (left == 0) return amount;
                }
        }
        return amount - left;
    }

    private static boolean hurt(Growth g, LivingEntity e, float d) {
        // The FullCounter scope attributes the hit to this growth. Damage is scaled by
        // JutsuMastery.strength, and non-enemies return false without being hit.
        try (FullCounter.Scope ignored = FullCounter.source(g.owner, g)) {
            return enemy(g.owner, e) && e.m_6469_(g.owner.m_269291_().m_269104_(g.owner, g.owner), JutsuMastery.strength(g.owner, "chakra", g.id, d));
        }
    }

    private static void effect(LivingEntity e, MobEffect effect, int d, int a) {
        // Creates the effect non-ambient with hidden particles and a shown icon.
        e.m_7292_(new MobEffectInstance(effect, d, a, false, false, true));
    }

    private static boolean clearLine(LivingEntity o, Vec3 a, Vec3 b) {
        return o.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, o)).m_6662_() == HitResult.Type.MISS;
    }

    private static void particles(Growth g, Vec3 p, double s) {
        g.level.m_8767_(ParticleTypes.f_175832_, p.f_82479_, p.f_82480_, p.f_82481_, 12, s, 1, s, 0);
    }

    /**
     * Turns the line a-b into a box of width w, with its y axis rotated onto the direction;
     * lengths under 0.001 are skipped because they have no usable direction.
     */
    private static void segment(Growth g, Vec3 a, Vec3 b, float w) {
        Vec3 d = b.m_82546_(a);
        float l = (float) d.m_82553_();
        if (l < .001) return;
        Quaternionf r = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), d.m_82541_().m_252839_());
        box(g, Blocks.f_50011_.m_49966_(), a, w, l, w, r);
    }

    private static void box(Growth g, BlockState s, Vec3 p, float x, float y, float z, Quaternionf r) {
        // Configures the display through NBT. The translation centres an unrotated box on p
        // horizontally with its base at p, and a null rotation becomes the identity quaternion.
        Display.BlockDisplay b = EntityType.f_268573_.m_20615_(g.level);
        if (b == null) return;
        CompoundTag t = new CompoundTag();
        t.m_128365_("block_state", NbtUtils.m_129202_(s));
        CompoundTag tr = new CompoundTag();
        tr.m_128365_("scale", floats(x, y, z));
        tr.m_128365_("translation", floats(-x / 2, 0, -z / 2));
        tr.m_128365_("left_rotation", r == null ? floats(0, 0, 0, 1) : floats(r.x, r.y, r.z, r.w));
        tr.m_128365_("right_rotation", floats(0, 0, 0, 1));
        t.m_128365_("transformation", tr);
        t.m_128350_("view_range", 1);
        b.m_20258_(t);
        b.m_146884_(p);
        b.getPersistentData().m_128379_(VISUAL, true);
        g.level.m_7967_(b);
        g.visuals.add(b);
    }

    private static ListTag floats(float... values) {
        ListTag tag = new ListTag();
        for (float f : values) tag.add(FloatTag.m_128566_(f));
        return tag;
    }

    private static void open(Growth g) {
        // Removes only pieces whose block still matches the placed state, so blocks changed since
        // placement are left alone.
        for (Piece p : g.placed) if (g.level.m_8055_(p.pos).equals(p.block)) g.level.m_7471_(p.pos, false);
        g.clear();
    }

    @SubscribeEvent
    public static void shield(LivingHurtEvent e) {
        // Sleeping pollen victims can't deal damage: the hit is cancelled while the attacker has
        // the sleep effect, is marked sleeping and was exposed within the last tick by a growth
        // that still treats it as an enemy.
        if (e.getEntity().m_9236_().f_46443_) return;
        if (e.getSource().m_7639_() instanceof LivingEntity a && (a.m_21023_(MobEffects.f_19610_) && ACTIVE.stream().anyMatch(g -> g.level == a.m_9236_() && g.sleeping.containsKey(a.m_20148_()) && g.lastPollen.getOrDefault(a.m_20148_(), -100) >= g.age - 1 && enemy(g.owner, a)))) {
            e.setCanceled(true);
            return;
        }
        // Damage with no source position is never reduced; otherwise, hits from more than 3 blocks
        // outside a wood_expulsion dome on entities within 2 blocks of its centre drop to 25%
        // while at least 20 of its blocks stand.
        if (e.getSource().m_7270_() == null) return;
        for (Growth g : ACTIVE)
            if (e.getSource().m_7270_().m_82557_(g.origin) > 9 && g.id.equals("wood_expulsion") && g.level == e.getEntity().m_9236_() && e.getEntity().m_20182_().m_82557_(g.origin) < 4 && g.placed.stream().filter(s -> g.level.m_8055_(s.pos).equals(s.block)).count() >= 20) {
                e.setAmount(e.getAmount() * .25f);
                return;
            }
    }

    /**
     * Removes the owner's growths with their visuals; placed blocks stay until their timed
     * removal.
     */
    static void clear(LivingEntity owner) {
        ACTIVE.removeIf(g -> {
            if (g.owner != owner) return false;
            g.clear();
            return true;
        });
        PRESSED.remove(owner.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        ACTIVE.forEach(Growth::clear);
        ACTIVE.clear();
        PRESSED.clear();
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        // Refuses any visual display read back from disk, so no stray wood displays survive a
        // restart or chunk reload.
        if (!e.getLevel().f_46443_ && e.loadedFromDisk() && e.getEntity().getPersistentData().m_128471_(VISUAL))
            e.setCanceled(true);
    }
}
