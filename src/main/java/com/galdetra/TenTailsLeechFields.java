/*
 * Plans, warns about, activates and runs up to two ground fields of radius 4 around a boss in its
 * third form. plan picks marks, warn and activate act on the marks from the latest plan, and tick
 * advances an age counter that ends every field after 100 ticks or when the boss is removed, dead,
 * incapacitated or transforming. Players inside a field get a speed modifier through per-boss
 * leases in the static SLOWS map, and every 20 ticks they lose chakra to the boss, rate-limited
 * per player by LAST_DRAIN. Static event handlers expire leases each player tick and wipe a
 * player's entries on login, logout, dimension change, respawn and server stop.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Temporary server-side chakra-leech fields fixed to terrain that slow and drain players standing in them. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenTailsLeechFields {
    /**
     * A fixed id lets leaseSlow see that the modifier is already present and lets removeSlow strip
     * it by id, so overlapping fields or bosses add it at most once per player.
     */
    private static final UUID SLOW_ID = UUID.fromString("815d61a0-e972-4437-981d-49ebee842186");
    /**
     * Dust for the pre-activation warning ring; CHAKRA is used for the live ring and for the
     * stream to the boss.
     */
    private static final DustParticleOptions WARNING = new DustParticleOptions(new Vector3f(0.65F, 0.025F, 0.08F), 1.4F);
    private static final DustParticleOptions CHAKRA = new DustParticleOptions(new Vector3f(0.42F, 0.015F, 0.045F), 1.25F);
    /**
     * Player id to (boss id to the game time that boss's lease expires), shared by all instances,
     * so the modifier stays while any boss still holds a lease.
     */
    private static final Map<UUID, Map<UUID, Long>> SLOWS = new HashMap<>();
    /**
     * Game time of each player's last drain, shared across fields and bosses, so no player is
     * drained twice within 20 ticks.
     */
    private static final Map<UUID, Long> LAST_DRAIN = new HashMap<>();

    private final TenTailsFirstFormEntity boss;
    /**
     * planned plus active never exceeds two, because addMark refuses a mark once the combined size
     * reaches two.
     */
    private final List<Field> planned = new ArrayList<>(2);
    private final List<Field> active = new ArrayList<>(2);
    /**
     * Players this instance has slowed, so releaseSlowsExcept drops only this boss's leases.
     */
    private final Set<UUID> slowedPlayers = new HashSet<>();
    /**
     * Ticks since activate or clear; drives the 100-tick lifetime and the effect cadence.
     */
    private int age;

    public TenTailsLeechFields(TenTailsFirstFormEntity boss) { this.boss = boss; }

    /**
     * Rebuilds the pending marks from scratch and reports whether any were placed; capacity is two
     * minus the active count, so with one active field at most one mark is added.
     */
    public boolean plan(List<ServerPlayer> targets) {
        planned.clear();
        if (!(boss.m_9236_() instanceof ServerLevel) || !boss.isThirdForm()
                || boss.isIncapacitated() || active.size() >= 2) {
            return false;
        }
        int capacity = 2 - active.size();
        // Marks go under valid targets first; sideways offsets from those targets fill any remaining slots.
        for (ServerPlayer target : targets) {
            if (planned.size() >= capacity) break;
            if (valid(target) && horizontalDistance(target.m_20182_(), boss.m_20182_()) <= 30.0) {
                addMark(target.m_20182_());
            }
        }
        for (ServerPlayer target : targets) {
            if (planned.size() >= capacity) break;
            if (!valid(target)) continue;
            // The boss-to-target offset is flattened to the horizontal plane and scaled to unit
            // length; a near-zero result, as when the target stands straight above the boss, falls
            // back to the x axis.
            Vec3 toBoss = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            if (toBoss.m_82556_() < 0.01) {
                toBoss = new Vec3(1, 0, 0);
            }
            // Mapping (x, z) to (-z, x) gives a horizontal perpendicular, scaled to 9 blocks. With
            // the boss at the origin and the target at (10, y, 0), the side is (0, 0, 9), so (10,
            // y, 9) is tried, then (10, y, -9); 9 exceeds the 8.5 spacing, so a side mark can sit
            // beside a mark under the same target.
            Vec3 side = new Vec3(-toBoss.f_82481_, 0, toBoss.f_82479_).m_82490_(9.0);
            if (!addMark(target.m_20182_().m_82549_(side))) {
                addMark(target.m_20182_().m_82546_(side));
            }
        }
        return !planned.isEmpty();
    }

    /**
     * A mark is accepted only if capacity remains, it lies within 30 blocks of the boss
     * horizontally, it is at least 8.5 blocks from every planned and active centre, ground is
     * found, and a 0.7-wide, 1.45-tall box above that ground passes the level's entity, block and
     * border checks.
     */
    private boolean addMark(Vec3 desired) {
        if (planned.size() + active.size() >= 2
                || horizontalDistance(desired, boss.m_20182_()) > 30.0) return false;
        double minDistance = 8.5;
        if (planned.stream().anyMatch(field -> horizontalDistance(field.center, desired) < minDistance)
                || active.stream().anyMatch(field -> horizontalDistance(field.center, desired) < minDistance)) return false;
        OptionalDouble ground = findGround(desired.f_82479_, desired.f_82480_, desired.f_82481_);
        if (ground.isEmpty()) return false;
        Vec3 center = new Vec3(desired.f_82479_, ground.getAsDouble(), desired.f_82481_);
        AABB clearance = new AABB(center.f_82479_ - 0.35, center.f_82480_ + 0.05, center.f_82481_ - 0.35,
                center.f_82479_ + 0.35, center.f_82480_ + 1.5, center.f_82481_ + 0.35);
        if (boss.m_9236_().m_186434_(boss, clearance).iterator().hasNext() || boss.m_9236_().m_46855_(clearance)
                || !boss.m_9236_().m_6857_().m_61935_(clearance)) return false;
        // With at most two fields, at most one index is taken, so the new mark gets whichever of 0
        // and 1 is free and the two fields' visual keys differ.
        int index = planned.stream().anyMatch(field -> field.index == 0)
                || active.stream().anyMatch(field -> field.index == 0) ? 1 : 0;
        planned.add(new Field(center, index));
        return true;
    }

    /**
     * Changes no state, so it can be called repeatedly between plan and activate to keep the
     * warning rings visible.
     */
    public void warn() {
        if (!(boss.m_9236_() instanceof ServerLevel)) return;
        for (Field field : planned) {
            JutsuVisuals.refresh(boss, JutsuVisuals.Shape.RING, field.center.m_82520_(0, 0.12, 0),
                    field.center, 0xD12B45, 4.0, 7, key(field, 0));
            terrainRing(field, WARNING, 24);
        }
    }

    /**
     * Any boss-state failure discards the pending marks instead of keeping them for later.
     */
    public void activate() {
        if (!(boss.m_9236_() instanceof ServerLevel) || boss.isIncapacitated() || boss.isTransforming()) {
            planned.clear();
            return;
        }
        for (Field field : planned) {
            if (active.size() >= 2) break;
            // Fields whose centre is not loaded are skipped.
            if (!boss.m_9236_().m_46805_(BlockPos.m_274446_(field.center))) continue;
            active.add(field);
            sound(field.center, SoundEvents.f_11867_, 0.9f, 0.55f);
            particles(ParticleTypes.f_123799_, field.center.m_82520_(0, 0.15, 0), 14, 2.4, 0.03);
        }
        // Marks skipped for an unloaded centre or for lack of room are dropped too.
        planned.clear();
        // Resetting age also gives fields that were already active a fresh 100 ticks.
        age = 0;
    }

    public void tick() {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        if (boss.m_213877_() || !boss.m_6084_() || boss.isIncapacitated() || boss.isTransforming()) {
            clear();
            return;
        }
        if (active.isEmpty()) {
            // With no fields, any leases this boss still holds are released.
            releaseSlowsExcept(Set.of());
            return;
        }
        age++;
        // The age check comes before the drain, and the final clear only after it, so age 100,
        // which is a multiple of 20, still drains before the fields end.
        if (age > 100) {
            clear();
            return;
        }
        // Fields whose centre became unloaded are dropped before players are scanned.
        active.removeIf(field -> !level.m_46805_(BlockPos.m_274446_(field.center)));
        Set<UUID> insideNow = new HashSet<>();
        Map<UUID, ServerPlayer> drainedNow = new HashMap<>();
        for (Field field : active) {
            // The cube only gathers candidates; contains applies the exact radius, height and
            // sight-line test.
            AABB search = new AABB(field.center, field.center).m_82377_(4, 4, 4);
            for (ServerPlayer player : level.m_6443_(ServerPlayer.class, search, this::valid)) {
                if (!contains(field, player)) continue;
                insideNow.add(player.m_20148_());
                // Keyed by player id, so a player standing in both fields is drained once per
                // cycle.
                drainedNow.put(player.m_20148_(), player);
                leaseSlow(player);
            }
            if (age % 5 == 0) showActive(field);
            if (field.streamUntil >= age && age % 4 == 0) stream(field);
        }
        // Players who left every field lose this boss's lease at once instead of waiting for its
        // two-tick expiry.
        releaseSlowsExcept(insideNow);
        if (age % 20 == 0) {
            long now = level.m_46467_();
            for (ServerPlayer player : drainedNow.values()) {
                // A far-past default lets a player with no entry pass the 20-tick gap check.
                long last = LAST_DRAIN.getOrDefault(player.m_20148_(), -4611686018427387904L);
                if (now - last < 20) continue;
                LAST_DRAIN.put(player.m_20148_(), now);
                // A positive absorption turns on the stream for every field holding the player.
                // Streams run earlier in the loop, so a drain at age 40 sets streamUntil to 52 and
                // particles appear at ages 44, 48 and 52.
                if (boss.absorbChakra(player, 20) > 0) {
                    for (Field field : active) if (contains(field, player)) field.streamUntil = age + 12;
                }
            }
        }
        if (age == 100) clear();
    }

    /**
     * Inside means within 4 blocks horizontally, with a floor found under the player's column and
     * the feet between 0.5 below and 2.5 above that floor.
     */
    private boolean contains(Field field, ServerPlayer player) {
        if (horizontalDistance(field.center, player.m_20182_()) > 4.0) return false;
        OptionalDouble floor = field.ground(player.m_20185_(), player.m_20189_());
        if (floor.isEmpty()) return false;
        double feetY = player.m_20186_();
        if (feetY < floor.getAsDouble() - 0.5 || feetY > floor.getAsDouble() + 2.5) return false;
        // The player only counts as inside when nothing blocks the line from the field floor to their eyes.
        ClipContext eyeClip = new ClipContext(
                new Vec3(player.m_20185_(), floor.getAsDouble() + 0.2, player.m_20189_()), player.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss);
        return boss.m_9236_().m_45547_(eyeClip).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Requires a non-null player in the boss's level that passes each state check and the boss's
     * own check on the player.
     */
    private boolean valid(ServerPlayer player) {
        return player != null && player.m_9236_() == boss.m_9236_() && player.m_6084_()
                && !player.m_213877_() && !player.m_7500_() && !player.m_5833_() && boss.m_6779_(player);
    }

    public int activeCount() { return active.size(); }
    /**
     * These return unmodifiable snapshots of the centres; callers cannot change the field lists
     * through them.
     */
    public List<Vec3> plannedPositions() { return planned.stream().map(f -> f.center).toList(); }
    public List<Vec3> activePositions() { return active.stream().map(f -> f.center).toList(); }

    /**
     * Effects play only for fields that were active; with nothing active it just resets state and
     * releases this boss's leases.
     */
    public void clear() {
        if (!active.isEmpty() && boss.m_9236_() instanceof ServerLevel) {
            for (Field field : active) {
                particles(ParticleTypes.f_123762_, field.center.m_82520_(0, 0.2, 0), 6, 1.5, 0.015);
                sound(field.center, SoundEvents.f_11937_, 0.4f, 0.7f);
            }
        }
        planned.clear();
        active.clear();
        age = 0;
        releaseSlowsExcept(Set.of());
    }

    private void showActive(Field field) {
        // Lifetime shrinks near the end so visuals do not outlast the field: at age 97 it is 100 -
        // 97 + 1 = 4, and it stays within 1 to 7 ticks.
        int life = Math.max(1, Math.min(7, 100 - age + 1));
        Vec3 ring = field.center.m_82520_(0, 0.12, 0);
        JutsuVisuals.refresh(boss, JutsuVisuals.Shape.RING, ring, ring, 0xA71230,
                4.0, life, key(field, 0));
        terrainRing(field, CHAKRA, 16);
        // Six vines at 60-degree steps sit 4 × 0.65 = 2.6 blocks from the centre; keys 1 to 6 keep
        // them apart from the ring's key 0.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0;
            double x = field.center.f_82479_ + Math.cos(angle) * 4.0 * 0.65;
            double z = field.center.f_82481_ + Math.sin(angle) * 4.0 * 0.65;
            OptionalDouble floor = field.ground(x, z);
            if (floor.isEmpty()) continue;
            Vec3 root = new Vec3(x, floor.getAsDouble() + 0.8, z);
            JutsuVisuals.refresh(boss, JutsuVisuals.Shape.VINE, root, root, 0x570B1B,
                    0.8, life, key(field, i + 1));
        }
    }

    /**
     * Points are spaced evenly on the radius-4 circle, each lifted onto the terrain at that spot
     * and skipped where no ground is found.
     */
    private void terrainRing(Field field, DustParticleOptions particle, int points) {
        for (int i = 0; i < points; i++) {
            double angle = i * Math.PI * 2.0 / points;
            double x = field.center.f_82479_ + Math.cos(angle) * 4.0;
            double z = field.center.f_82481_ + Math.sin(angle) * 4.0;
            OptionalDouble floor = field.ground(x, z);
            if (floor.isPresent()) particles(particle, new Vec3(x, floor.getAsDouble() + 0.18, z), 1, 0.035, 0);
        }
    }

    private void stream(Field field) {
        // Chakra particles travel from the field up to the boss's mouth.
        Vec3 start = field.center.m_82520_(0, 0.6, 0);
        Vec3 end = boss.getMouthPosition();
        for (int i = 0; i < 6; i++) {
            // Each of the six particles is offset by a sixth, and the phase moves 0.16 per 4-tick
            // call; at age 44 the phase is 1.76, so the fractions are 0.76, 0.93, 0.09 and so on.
            double progress = (age * 0.04 + i / 6.0) % 1.0;
            particles(CHAKRA, start.m_165921_(end, progress), 1, 0.03, 0);
        }
    }

    /**
     * Scans down at most 10 blocks from floor(approx + 0.25), stopping at the level's minimum
     * height. It gives up on an unloaded position or a state failing its check, and returns the
     * top of the first non-empty shape whose top is at most approx + 0.75. For approx 64.0, a full
     * block at y 63 gives top 64.0, which is accepted.
     */
    private OptionalDouble findGround(double x, double approx, double z) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return OptionalDouble.empty();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(Mth.m_14107_(x),
                Mth.m_14107_(approx + 0.25), Mth.m_14107_(z));
        for (int depth = 0; depth < 10 && cursor.m_123342_() >= level.m_141937_(); depth++) {
            if (!level.m_46805_(cursor)) return OptionalDouble.empty();
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60819_().m_76178_()) return OptionalDouble.empty();
            VoxelShape shape = state.m_60812_(level, cursor);
            if (!shape.m_83281_()) {
                double top = cursor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                if (top <= approx + 0.75) return OptionalDouble.of(top);
            }
            cursor.m_122184_(0, -1, 0);
        }
        return OptionalDouble.empty();
    }

    private int key(Field field, int part) {
        // The high byte is fixed and the low 24 bits mix boss id, field index and part: id 10,
        // index 1 and part 2 give 310 + 8 + 2 = 320, so the key is 0x61000140.
        return 0x61000000 | ((boss.m_19879_() * 31 + field.index * 8 + part) & 0xFFFFFF);
    }
    private static double horizontalDistance(Vec3 a, Vec3 b) { return a.m_82546_(b).m_165924_(); }
    private void particles(ParticleOptions particle, Vec3 center, int count,
            double spread, double speed) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        // Recipients are filtered by their squared distance to the boss against this range
        // squared, and the range grows with the boss's width.
        double range = 67.19999694824219 + boss.m_20205_() * 2.0f;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(boss) <= range * range) {
                level.m_8624_(player, particle, true, center.f_82479_, center.f_82480_, center.f_82481_,
                        count, spread, spread * 0.3, spread, speed);
            }
        }
    }

    private void sound(Vec3 center, SoundEvent sound, float volume, float pitch) {
        boss.m_9236_().m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, sound,
                SoundSource.HOSTILE, volume, pitch);
    }

    private final class Field {
        final Vec3 center;
        final int index;
        /**
         * Ground height per block column, empty results included, kept for the field's lifetime,
         * so terrain changes after the first lookup are not seen.
         */
        final Map<Long, OptionalDouble> terrain = new HashMap<>();
        /**
         * Age up to which the chakra stream is drawn for this field.
         */
        int streamUntil;

        Field(Vec3 center, int index) { this.center = center; this.index = index; }

        OptionalDouble ground(double x, double z) {
            // The y value is fixed at 0, so the key identifies only the x/z column. Each lookup
            // starts at the centre height plus 1.5, accepting ground up to 2.25 above the centre.
            long cell = BlockPos.m_121882_(Mth.m_14107_(x), 0, Mth.m_14107_(z));
            return terrain.computeIfAbsent(cell, ignored ->
                    findGround(x, center.f_82480_ + 1.5, z));
        }
    }

    /**
     * Each lease expires two game ticks after it is taken and is renewed every tick the player
     * stays inside; the -15% total multiplier is added only when absent.
     */
    private void leaseSlow(ServerPlayer player) {
        SLOWS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>())
                .put(boss.m_20148_(), player.m_9236_().m_46467_() + 2);
        slowedPlayers.add(player.m_20148_());
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(SLOW_ID) == null) {
            speed.m_22118_(new AttributeModifier(SLOW_ID, "Ten-Tails chakra leech field", -0.15,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * For each slowed player not retained, drops this boss's lease and removes the modifier only
     * if no other boss holds one. The player is looked up in the boss's level, then in the
     * server's player list; if neither finds them, the lease is dropped but the modifier stays for
     * the login handler.
     */
    private void releaseSlowsExcept(Set<UUID> retained) {
        Iterator<UUID> iterator = slowedPlayers.iterator();
        while (iterator.hasNext()) {
            UUID playerId = iterator.next();
            if (retained.contains(playerId)) continue;
            Map<UUID, Long> entries = SLOWS.get(playerId);
            if (entries != null) {
                entries.remove(boss.m_20148_());
                if (entries.isEmpty()) SLOWS.remove(playerId);
            }
            ServerPlayer player = boss.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(playerId) instanceof ServerPlayer local ? local
                    : boss.m_20194_() == null ? null : boss.m_20194_().m_6846_().m_11259_(playerId);
            if (player != null && !SLOWS.containsKey(playerId)) removeSlow(player);
            iterator.remove();
        }
    }

    private static void removeSlow(Player player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SLOW_ID);
    }

    /**
     * Drops every boss's lease and the drain timestamp for this player, then strips the modifier.
     */
    private static void clearPlayer(Player player) {
        SLOWS.remove(player.m_20148_());
        LAST_DRAIN.remove(player.m_20148_());
        removeSlow(player);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, for server-side players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Map<UUID, Long> entries = SLOWS.get(player.m_20148_());
        if (entries != null) {
            long now = player.m_9236_().m_46467_();
            // Expired leases fall away here, so a boss that stops ticking without calling clear
            // releases its slow within two ticks.
            entries.values().removeIf(expires -> expires <= now);
            // A dead player or one failing the second state check loses every lease at once.
            if (entries.isEmpty() || !player.m_6084_() || player.m_5833_()) SLOWS.remove(player.m_20148_());
        }
        // The modifier is removed whenever no lease remains.
        if (!SLOWS.containsKey(player.m_20148_())) removeSlow(player);
        Long lastDrain = LAST_DRAIN.get(player.m_20148_());
        // Drain timestamps older than 100 ticks are discarded; they no longer affect the 20-tick
        // gap check.
        if (lastDrain != null && player.m_9236_().m_46467_() - lastDrain > 100) LAST_DRAIN.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { clearPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clearPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clearPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) { clearPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent ignored) {
        // Only the static maps are emptied here; player attributes are not touched.
        SLOWS.clear();
        LAST_DRAIN.clear();
    }
}
