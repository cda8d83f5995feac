/*
 * Runs a teleport jutsu that carries a server player to a sage creature of one of three kinds.
 * Each player tick turns the rising edge of an enabled ability into a cast, which checks cooldown
 * and chakra and queues a Journey over a sorted candidate list. The same tick handler then
 * advances that journey one step: it keeps the target chunk loaded with a ticket, waits for the
 * sage, searches for a landing spot, and skips to the next candidate on failure. When the list
 * runs out, a SageBiomeTravel search supplies more targets. Chakra is charged and the cooldown set
 * only after a verified arrival.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ReverseSummoning {
    static final int COST = 200, COOLDOWN = 600;
    static final String TIMER = "galdetra:reverse_summoning_cooldown";
    /**
     * Tickets are keyed by the player's UUID, so adding and removing with the same UUID and chunk
     * pairs up per player.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("galdetra_reverse_summoning", UUID::compareTo, 200);
    /**
     * Holds at most one in-flight journey per player UUID; cast refuses a second while one exists.
     */
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
    /**
     * Per player, the kinds whose ability was active on the last tick, used to detect the press
     * edge.
     */
    private static final Map<UUID, EnumSet<Kind>> PRESSED = new HashMap<>();

    enum Kind {
        TOAD("toad"), SNAKE("snake"), SLUG("slug");
        final String id;

        Kind(String id) {
            // Ids are prefixed, so TOAD's id is "reverse_summoning_toad", which is also the
            // ability key and the mastery key.
            this.id = "reverse_summoning_" + id;
        }

        static Kind fromId(String id) {
            for (Kind kind : values()) if (kind.id.equals(id)) return kind;
            return null;
        }

        static Kind of(Entity entity) {
            if (entity instanceof GamamaruEntity) return TOAD;
            if (entity instanceof WhiteSnakeSageEntity) return SNAKE;
            // A KatsuyuEntity counts as SLUG only when isSage() is true; other entities give null.
            if (entity instanceof KatsuyuEntity slug && slug.isSage()) return SLUG;
            return null;
        }
    }

    record Destination(ServerLevel level, BlockPos pos, UUID sage) {}

    private static final class Journey {
        final ServerPlayer player;
        final ServerLevel origin;
        final Kind kind;
        final List<Destination> candidates;
        /**
         * index points at the candidate being tried; waited counts ticks spent on it without
         * finding a sage.
         */
        int index, waited;
        ChunkPos ticket;
        SageBiomeTravel.Search discovery;

        Journey(ServerPlayer player, Kind kind, List<Destination> candidates) {
            this.player = player;
            this.origin = player.m_284548_();
            this.kind = kind;
            // The list is copied because discovery appends to it later.
            this.candidates = new ArrayList<>(candidates);
        }

        void release() {
            // Reads the candidate at the current index, so it must run before index moves on, or
            // the wrong level would lose the ticket.
            if (ticket != null) candidates.get(index).level().m_7726_().m_8438_(TICKET, ticket, 2, player.m_20148_());
            ticket = null;
        }
    }

    private ReverseSummoning() {
    }

    /**
     * Every entity in every level is first fed to SageLocations.track, so the recorded positions
     * are fresh before they are read.
     */
    static List<Destination> destinations(ServerPlayer player, Kind kind) {
        SageLocations data = SageLocations.get(player.m_284548_());
        for (ServerLevel level : player.f_8924_.m_129785_())
            for (Entity entity : level.m_8583_()) data.track(entity);
        ArrayList<Destination> result = new ArrayList<>();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            // Only one level passes this filter: the same one whose game time drives the cooldown
            // and in which discovery searches.
            if (level != player.f_8924_.m_129783_()) continue;
            HashSet<BlockPos> positions = new HashSet<>();
            for (SageLocations.Location location : data.in(level, kind)) {
                // Positions outside the world border are dropped.
                if (!level.m_6857_().m_61937_(location.pos())) continue;
                result.add(new Destination(level, location.pos(), location.uuid()));
                positions.add(location.pos());
            }
            // Throne structures add targets only for TOAD and SNAKE, and the boolean picks snake
            // thrones. A throne position already recorded for a sage is not added twice.
            if (kind != Kind.SLUG) for (BlockPos pos : SageThroneStructures.get(level).locations(kind == Kind.SNAKE)) {
                if (!level.m_6857_().m_61937_(pos)) continue;
                if (positions.add(pos)) result.add(new Destination(level, pos, null));
            }
        }
        // Order: the player's own level first, then the main level, then others; then by squared
        // distance to the player, so 100 sorts before 400; then dimension id and packed position,
        // which break ties the same way on every run.
        result.sort(Comparator
                .comparingInt((Destination d) -> d.level() == player.m_284548_() ? 0 : d.level() == player.f_8924_.m_129783_() ? 1 : 2)
                .thenComparingDouble(d -> d.pos().m_123331_(player.m_20183_()))
                .thenComparing(d -> d.level().m_46472_().m_135782_().toString())
                .thenComparingLong(d -> d.pos().m_121878_()));
        return result;
    }

    private static boolean ready(ServerPlayer player, Kind kind) {
        IPowerHolder holder = HundredJutsuEvents.holder(player);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(kind.id);
        // Ready needs two checks on the player state and an unlocked ability under the kind's id;
        // a missing power holder makes it false.
        return player.m_6084_() && !player.m_5833_() && ability != null && ability.isUnlocked();
    }

    private static int cost(ServerPlayer player, Kind kind) {
        return JutsuMastery.cost(player, "chakra", kind.id, COST);
    }

    static boolean cast(ServerPlayer player, Kind kind) {
        if (!ready(player, kind) || JOURNEYS.containsKey(player.m_20148_())) return false;
        // The stored value is the game time at which the cooldown ends, so a later game time means
        // the player is still cooling down.
        if (player.getPersistentData().m_128454_(TIMER) > player.f_8924_.m_129783_().m_46467_()) {
            message(player, "cooldown");
            return false;
        }
        EnergyBar chakra = NormalChakra.get(player);
        // Chakra is only checked here; it is deducted on arrival in advance, where it is checked
        // again.
        if (chakra == null || chakra.get() < cost(player, kind)) {
            message(player, "chakra", cost(player, kind));
            return false;
        }
        // Candidates are fixed at cast time; the journey starts on the next call to advance.
        List<Destination> candidates = destinations(player, kind);
        JOURNEYS.put(player.m_20148_(), new Journey(player, kind, candidates));
        message(player, "searching");
        return true;
    }

    // Searches rings of growing radius around the sage, above and below, for a safe standing spot.
    static BlockPos landing(ServerLevel level, ServerPlayer player, LivingEntity sage) {
        BlockPos center = sage.m_20183_();
        // Rings grow by Chebyshev radius from 1 to 16, so the sage's own column is never tried.
        // Within a ring, each height offset 0 to 8 is tried up before down. The first spot that
        // passes wins, so radius 1 at dy 0 beats radius 1 at dy 1.
        for (int radius = 1; radius <= 16; radius++)
        for (int dy = 0; dy <= 8; dy++)
        for (int sign : new int[]{1, -1}) {
            // Offset zero has no sign, so it is visited once.
            if (dy == 0 && sign == -1) continue;
            for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockPos feet = center.m_7918_(dx, dy * sign, dz);
                if (!SageBiomeTravel.habitat(level, Kind.of(sage), feet)) continue;
                Vec3 position = Vec3.m_82539_(feet);
                AABB bounds = player.m_6972_(Pose.STANDING).m_20393_(position);
                // The player's standing box must not overlap the sage, must fit inside the world
                // border, and the block below and the block two above the feet must both be inside
                // the level's height range.
                if (bounds.m_82381_(sage.m_20191_())
                        || !level.m_6857_().m_61935_(bounds)
                        || level.m_151570_(feet.m_7495_())
                        || level.m_151570_(feet.m_6630_(2))) continue;
                BlockState ground = level.m_8055_(feet.m_7495_());
                // Ground must pass the upward-face test, not be hazardous, and hold no fluid. The
                // box must contain no fluid or hazard, and the last check must pass for the
                // player's box.
                if (!ground.m_60783_(level, feet.m_7495_(), Direction.UP) || hazardous(ground) || !ground.m_60819_().m_76178_()
                        || level.m_45556_(bounds).anyMatch(state -> !state.m_60819_().m_76178_() || hazardous(state))
                        || !level.m_45756_(player, bounds)) continue;
                return feet;
            }
        }
        return null;
    }

    private static boolean hazardous(BlockState state) {
        // Matches a fixed set of nine block types, tested both for ground and for every block in
        // the player's box.
        return state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_) || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_152499_);
    }

    private static void advance(Journey journey) {
        ServerPlayer player = journey.player;
        // The journey ends if one player check fails, the player leaves the origin level, or the
        // ability is no longer ready.
        if (player.m_9232_() || player.m_284548_() != journey.origin || !ready(player, journey.kind)) {
            clear(player);
            return;
        }
        if (journey.index >= journey.candidates.size()) {
            if (journey.discovery == null) {
                ServerLevel level = player.f_8924_.m_129783_();
                // The player's x and z are multiplied by the scale between the two dimension
                // types, so x=100 with scale 8 becomes 800. y is kept.
                double scale = DimensionType.m_63908_(player.m_284548_().m_6042_(), level.m_6042_());
                BlockPos from = BlockPos.m_274561_(player.m_20185_() * scale, player.m_20186_(), player.m_20189_() * scale);
                journey.discovery = new SageBiomeTravel.Search(level, journey.kind, from);
            }
            Destination destination = journey.discovery.step();
            if (journey.discovery.failed) {
                clear(player);
                message(player, "missing");
                return;
            }
            // A null step means the search is still running; the method returns now and asks again
            // on the next tick.
            if (destination == null) return;
            // A found destination is appended and handled in this same call.
            journey.candidates.add(destination);
        }
        Destination target = journey.candidates.get(journey.index);
        ServerLevel level = target.level();
        if (journey.ticket == null) {
            journey.ticket = new ChunkPos(target.pos());
            // The ticket is added once per candidate and kept until release, so the target chunk
            // stays loaded while waiting for the sage.
            level.m_7726_().m_8387_(TICKET, journey.ticket, 2, player.m_20148_());
            level.m_46745_(target.pos());
        }
        if (!SageBiomeTravel.habitat(level, journey.kind, target.pos())) {
            next(journey);
            return;
        }
        LivingEntity sage = null;
        if (target.sage() != null) {
            // A known UUID is looked up directly. Otherwise the nearest live entity of the right
            // kind in its habitat is picked, up to a squared distance of 256 (16 blocks) from the
            // target.
            Entity entity = level.m_8791_(target.sage());
            if (entity instanceof LivingEntity living && living.m_6084_() && Kind.of(living) == journey.kind && SageBiomeTravel.habitat(level, journey.kind, living.m_20183_())) sage = living;
        } else for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living && living.m_6084_() && Kind.of(living) == journey.kind
                    && SageBiomeTravel.habitat(level, journey.kind, living.m_20183_())
                    && living.m_20183_().m_123331_(target.pos()) <= 256
                    && (sage == null || living.m_20183_().m_123331_(target.pos()) < sage.m_20183_().m_123331_(target.pos()))) sage = living;
        }
        // With no sage, the journey waits up to 100 ticks. On the 100th the landing stays null and
        // the candidate is skipped.
        if (sage == null && ++journey.waited < 100) return;
        BlockPos landing = sage == null ? null : landing(level, player, sage);
        if (landing == null) {
            next(journey);
            return;
        }
        EnergyBar chakra = NormalChakra.get(player);
        int cost = cost(player, journey.kind);
        if (chakra == null || chakra.get() < cost) {
            clear(player);
            message(player, "chakra", cost);
            return;
        }
        Vec3 destination = Vec3.m_82539_(landing);
        Vec3 origin = player.m_20182_();
        // The journey is cleared and its ticket released before teleporting, so no later tick sees
        // it.
        clear(player);
        smoke(player.m_284548_(), origin);
        player.m_8127_();
        player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
        // Arrival counts only if the player is in the target level within a squared distance of 1
        // of the landing spot. Only then is motion zeroed and sent to the client, chakra charged,
        // and the cooldown set to game time plus 600.
        if (player.m_284548_() == level && player.m_20182_().m_82557_(destination) <= 1) {
            player.m_20256_(Vec3.f_82478_);
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
            player.f_19789_ = 0;
            chakra.set(chakra.get() - cost);
            player.getPersistentData().m_128356_(TIMER, player.f_8924_.m_129783_().m_46467_() + COOLDOWN);
            smoke(level, destination);
            JutsuMastery.performed(player, NormalChakra.POWER, journey.kind.id);
            message(player, "success", sage.m_5446_());
        } else message(player, "unsafe");
    }

    private static void next(Journey journey) {
        journey.release();
        journey.waited = 0;
        journey.index++;
        // A discovery candidate is always the last in the list, so failing it ends the journey
        // with "unsafe" instead of starting another search.
        if (journey.discovery != null) {
            clear(journey.player);
            message(journey.player, "unsafe");
        }
    }

    private static void smoke(ServerLevel level, Vec3 pos) {
        // Puts 35 particles one block above the position, followed by a sound at the position
        // itself.
        level.m_8767_(ParticleTypes.f_123759_, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, 35, .7, .8, .7, .03);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 1, .8f);
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // Keys share the prefix "message.galdetra.reverse_summoning.", and the true flag sends the
        // text to the action bar.
        player.m_5661_(Component.m_237110_("message.galdetra.reverse_summoning." + key, args), true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }
        IPowerHolder holder = HundredJutsuEvents.holder(player);
        // PRESSED.add returns true only when the kind was not already recorded, so holding an
        // ability casts once. Removing it when inactive re-arms the next press.
        EnumSet<Kind> pressed = PRESSED.computeIfAbsent(player.m_20148_(), ignored -> EnumSet.noneOf(Kind.class));
        for (Kind kind : Kind.values()) {
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(kind.id);
            boolean active = ability != null && ability.isUnlocked() && ability.isEnabled();
            if (active && pressed.add(kind)) cast(player, kind);
            if (!active) pressed.remove(kind);
        }
        Journey journey = JOURNEYS.get(player.m_20148_());
        // A cast made above is advanced in this same tick.
        if (journey != null) advance(journey);
    }

    private static void clear(ServerPlayer player) {
        Journey journey = JOURNEYS.remove(player.m_20148_());
        // Removing before releasing means a journey's ticket is released at most once through this
        // path.
        if (journey != null) journey.release();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
            // The press state is dropped only on logout; dimension changes keep it.
            PRESSED.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Every outstanding ticket is released before the maps are emptied.
        JOURNEYS.values().forEach(Journey::release);
        JOURNEYS.clear();
        PRESSED.clear();
    }
}
