// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.Level, as the mod uses it. Not the real class.
// What every level shares: block states in a map (air elsewhere), block entities, entities (found by id, UUID, box and filter),
// game time and day time, weather, random, dimension key and side. ServerLevel and ClientLevel build on it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld")); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether")); // NETHER
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end")); // END

    public final boolean f_46443_, isClientSide; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<ChunkPos, net.minecraft.world.level.chunk.ChunkAccess.ChunkData> chunkData = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameRules gameRules = new GameRules();
    private DamageSources damageSources;
    private long gameTime, dayTime;
    private float rainLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this(dimension, isClientSide, null); }
    /** A level of the given dimension type; with none, the vanilla type of its key (the overworld's for other keys). */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, DimensionType type) {
        this.dimension = dimension; this.f_46443_ = this.isClientSide = isClientSide;
        this.dimensionType = type != null ? type : dimension == f_46429_ ? DimensionType.NETHER : dimension == f_46430_ ? DimensionType.END : DimensionType.OVERWORLD;
    }

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    @Override public DimensionType m_6042_() { return dimensionType; }
    @Override public int m_141928_() { return dimensionType.height(); }
    @Override public int m_141937_() { return dimensionType.minY(); }
    public MinecraftServer m_7654_() { return null; } // getServer: a server level answers its server
    @Override public RandomSource m_213780_() { return f_46441_; }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override public WorldBorder m_6857_() { return worldBorder; }
    public Scoreboard m_6188_() { return scoreboard; } // getScoreboard
    public GameRules m_46469_() { return gameRules; } // getGameRules
    public DamageSources m_269111_() { if (damageSources == null) damageSources = new DamageSources(m_9598_()); return damageSources; } // damageSources
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return m_46745_(pos).m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2); } // the chunk's biome cell
    public boolean m_7966_(Player player, BlockPos pos) { return true; } // mayInteract
    public static boolean m_46741_(BlockPos pos) { return pos.m_123342_() >= -20000000 && pos.m_123342_() < 20000000 && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000; } // isInSpawnableBounds

    // time and weather
    public long m_46467_() { return gameTime; } // getGameTime
    public long getGameTime() { return gameTime; }
    public long m_46468_() { return dayTime; } // getDayTime
    @Override public long m_8044_() { return dayTime; }
    public void m_8615_(long time) { dayTime = time; } // setDayTime
    public void m_46465_(long time) { gameTime = time; } // setGameTime
    // one tick of the clocks: game time always, day time while the daylight cycle runs
    protected void m_8886_() { gameTime++; if (gameRules.m_46207_(GameRules.f_46140_)) dayTime++; } // tickTime
    public float m_46942_(float partial) { return dimensionType.timeOfDay(dayTime); } // getTimeOfDay
    public float m_46490_(float partial) { return m_46942_(partial) * (float) (Math.PI * 2); } // getSunAngle
    public int m_46941_() { return (int) (dayTime / 24000L % 8L + 8L) % 8; } // getMoonPhase
    public boolean m_46462_() { return !dimensionType.hasFixedTime() && dayTime % 24000L >= 13000L && dayTime % 24000L < 23000L; } // isNight
    public boolean m_46461_() { return !dimensionType.hasFixedTime() && !m_46462_(); } // isDay
    public float m_46722_(float partial) { return rainLevel; } // getRainLevel
    public void m_46734_(float level) { rainLevel = Math.max(0, Math.min(1, level)); } // setRainLevel
    public float m_46661_(float partial) { return thunderLevel * rainLevel; } // getThunderLevel
    public void m_46707_(float level) { thunderLevel = Math.max(0, Math.min(1, level)); } // setThunderLevel
    public boolean m_46471_() { return m_46722_(1.0F) > 0.2F; } // isRaining
    public boolean m_46470_() { return m_46661_(1.0F) > 0.9F; } // isThundering
    public boolean m_46758_(BlockPos pos) { return m_46471_() && m_45527_(pos); } // isRainingAt

    // blocks
    // a block that was never set is the one the level's generator makes there (a chunk is filled as it is read)
    @Override public BlockState m_8055_(BlockPos pos) { if (m_151570_(pos)) return Blocks.f_50016_.m_49966_(); BlockState s = blocks.get(pos); return s == null ? generated(pos) : s; }
    protected BlockState generated(BlockPos pos) { return Blocks.f_50016_.m_49966_(); }
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        BlockState made = generated(key);
        if (state == made || state.m_60795_() && made.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        if (old.m_60734_() != state.m_60734_()) { // another block: the old one's block entity goes, and on the server the new one is placed (onPlace)
            blockEntities.remove(key);
            if (!f_46443_) state.m_60734_().m_6807_(state, this, key, old, (flags & 64) != 0);
        }
        return true;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate
    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    public void m_151523_(BlockEntity be) { blockEntities.put(be.m_58899_().m_7949_(), be); } // setBlockEntity
    public void m_46747_(BlockPos pos) {} // blockEntityChanged: nothing is saved separately here
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext ctx) { return m_45547_(ctx); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // getChunkAt
    @Override public LevelChunk m_6325_(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); } // getChunk
    public net.minecraft.world.level.chunk.ChunkAccess.ChunkData chunkData(ChunkPos pos) { return chunkData.computeIfAbsent(pos, p -> new net.minecraft.world.level.chunk.ChunkAccess.ChunkData()); }
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {} // sendBlockUpdated

    // entities
    // every entity in this level (a server level answers from its own table)
    public Iterable<Entity> m_8583_() { return new ArrayList<>(entities); } // getAllEntities
    @Override public boolean m_7967_(Entity entity) { // addFreshEntity
        if (entity.m_213877_() || entities.contains(entity)) return false;
        entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }
    public Entity m_6815_(int id) { for (Entity e : m_8583_()) if (e.m_19879_() == id) return e; return null; } // getEntity
    public Entity m_8791_(UUID id) { for (Entity e : m_8583_()) if (e.m_20148_().equals(id)) return e; return null; } // getEntity
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : m_8583_()) if (e != except && !e.m_213877_() && e.m_9236_() == this && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : m_8583_()) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }
    // ticks the entities this level keeps (those riding tick through their vehicle) and drops the removed ones
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_() || e.m_9236_() != this) { entities.remove(e); continue; }
            if (!e.m_20159_()) e.m_8119_();
        }
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
    }
    public boolean isLoaded(BlockPos pos) { return m_46749_(pos); }
    public <T extends Entity> void m_260826_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int max) { // getEntities: at most max
        for (T t : m_142425_(test, box, filter)) { if (out.size() >= max) return; out.add(t); }
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return m_6443_(type, box, filter); }
    public void m_7605_(Entity entity, byte event) {} // broadcastEntityEvent: no client to tell here

    // sound reaches no one here
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {} // playSound
    public void m_6269_(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {} // playSound

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]"; }
}
