// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.PacketDistributor, as the mod uses it. Not the real class.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who receives a message: each distributor turns its argument into the list of players. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> () -> List.of(p.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(d -> () -> inDimension(d.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(t -> () -> near(t.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> PacketDistributor::all, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(v -> List::of, NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> () -> trackers(e.get(), false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> () -> trackers(e.get(), true), NetworkDirection.PLAY_TO_CLIENT);

    private final Function<Supplier<T>, Supplier<List<ServerPlayer>>> targets;
    private final NetworkDirection direction;

    public PacketDistributor(Function<Supplier<T>, Supplier<List<ServerPlayer>>> targets, NetworkDirection direction) {
        this.targets = targets;
        this.direction = direction;
    }
    public PacketTarget with(Supplier<T> input) { return new PacketTarget(targets.apply(input), direction); }
    public PacketTarget noArg() { return new PacketTarget(targets.apply(() -> null), direction); }

    private static List<ServerPlayer> all() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }
    private static List<ServerPlayer> inDimension(ResourceKey<Level> dim) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerLevel level = server == null ? null : server.m_129880_(dim);
        return level == null ? List.of() : List.copyOf(level.m_6907_());
    }
    private static List<ServerPlayer> near(TargetPoint t) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : inDimension(t.dim)) {
            if (p == t.excluded) continue;
            double dx = t.x - p.m_20185_(), dy = t.y - p.m_20186_(), dz = t.z - p.m_20189_();
            if (dx * dx + dy * dy + dz * dz < t.r2) out.add(p);
        }
        return out;
    }
    /** Players that see the entity: those in its level within its type's tracking range (chunks of 16 blocks). */
    private static List<ServerPlayer> trackers(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        // Forge sends tracking-entity messages to the players the server's chunk map tracks the
        // entity for, which also depends on view distance; this stub instead takes each player of
        // the entity's level whose x and z offsets both lie within the type's tracking range, with
        // no view-distance limit.
        double range = entity.m_6095_().m_20681_() * 16.0;
        for (net.minecraft.world.entity.player.Player player : entity.m_9236_().m_6907_()) {
            if (!(player instanceof ServerPlayer p)) continue;
            if (p == entity) { if (self) out.add(p); continue; }
            double dx = entity.m_20185_() - p.m_20185_(), dz = entity.m_20189_() - p.m_20189_();
            if (Math.abs(dx) <= range && Math.abs(dz) <= range) out.add(p);
        }
        return out;
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x, y, z, r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded; this.x = x; this.y = y; this.z = z; this.r2 = r2; this.dim = dim;
        }
        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) { this(null, x, y, z, r2, dim); }
        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(x, y, z, r2, dim);
            return () -> point;
        }
    }

    /**
     * Forge's PacketTarget holds a consumer that sends the packet rather than a list of players;
     * here SimpleChannel.send reads getPlayers and delivers to each player in turn.
     */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;
        private final NetworkDirection direction;

        public PacketTarget(Supplier<List<ServerPlayer>> players, NetworkDirection direction) { this.players = players; this.direction = direction; }
        public List<ServerPlayer> getPlayers() { return players.get(); }
        public NetworkDirection getDirection() { return direction; }
    }
}
