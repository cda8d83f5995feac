// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockBehaviour, as the mod uses it. Not the real class:
// a block's properties and the behaviour its states ask it for.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties f_60439_; // properties
    protected final boolean f_60443_; // hasCollision

    protected BlockBehaviour(Properties properties) { this.f_60439_ = properties; this.f_60443_ = properties.hasCollision; }

    public Properties properties() { return f_60439_; }

    // what a state asks its block; subclasses override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83144_(); } // getShape
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_60443_ ? state.m_60651_(level, pos, ctx) : Shapes.m_83040_(); } // getCollisionShape
    /**
     * Unlike Minecraft, where the default interaction shape is empty, this falls back to the
     * outline shape.
     */
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60808_(level, pos); } // getInteractionShape
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; } // getRenderShape
    public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) { return false; } // skipRendering
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60838_(level, pos) ? 0.2F : 1.0F; } // getShadeBrightness
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !state.m_60838_(level, pos) && state.m_60819_().m_76178_(); } // propagatesSkylightDown
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); } // getFluidState
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; } // updateShape
    public void m_7892_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, Entity entity) {} // entityInside
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {} // tick
    public void m_6807_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState old, boolean moved) {} // onPlace
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213898_(state, level, pos, random); } // randomTick
    public boolean m_6724_(BlockState state) { return f_60439_.randomTicks; } // isRandomlyTicking
    public PushReaction m_5537_(BlockState state) { return f_60439_.pushReaction; } // getPistonPushReaction

    public static abstract class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        private final StateDefinition<Block, BlockState> definition;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) { this.owner = owner; this.values = values; this.definition = definition; }

        private BlockState self() { return (BlockState) this; }
        public Block m_60734_() { return owner; } // getBlock
        public boolean m_60713_(Block block) { return owner == block; } // is
        public boolean m_204336_(TagKey<Block> tag) { return owner.tags().contains(tag); } // is(tag)
        public boolean m_60795_() { return owner.properties().isAir; } // isAir
        public boolean isAir() { return m_60795_(); }
        public boolean m_247087_() { return owner.properties().replaceable; } // canBeReplaced
        public boolean m_280296_() { return owner.properties().hasCollision && !owner.properties().isAir && m_60819_().m_76178_(); } // isSolid
        public boolean m_60815_() { return owner.properties().canOcclude; } // canOcclude
        public boolean m_155947_() { return false; } // hasBlockEntity: no stand-in block carries a block entity
        public int m_60791_() { return owner.properties().lightEmission.applyAsInt(self()); } // getLightEmission
        public float m_60800_(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; } // getDestroySpeed
        public FluidState m_60819_() { return owner.m_5888_(self()); } // getFluidState
        public RenderShape m_60799_() { return owner.m_7514_(self()); } // getRenderShape
        public PushReaction m_60811_() { return owner.m_5537_(self()); } // getPistonPushReaction
        public SoundType m_60827_() { return owner.properties().soundType; } // getSoundType
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return m_60827_(); }
        public boolean isBurning(BlockGetter level, BlockPos pos) { return owner instanceof FireBlock || m_60819_().m_76152_() == Fluids.f_76195_ || m_60819_().m_76152_() == Fluids.f_76194_; }
        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return !m_60795_() && m_60800_(level, pos) >= 0; }
        public boolean m_60643_(BlockGetter level, BlockPos pos, net.minecraft.world.entity.EntityType<?> type) { return m_60783_(level, pos, Direction.UP) && m_60791_() < 14; } // isValidSpawn
        public boolean m_60710_(LevelReader level, BlockPos pos) { return true; } // canSurvive

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60651_(level, pos, CollisionContext.m_82749_()); } // getShape
        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5940_(self(), level, pos, ctx); } // getShape
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); } // getCollisionShape
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5939_(self(), level, pos, ctx); } // getCollisionShape
        public VoxelShape m_60771_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return m_60742_(level, pos, ctx); } // getVisualShape
        /**
         * Unlike Minecraft, which compares the whole shape with a full cube, a full cube built
         * from several boxes gives false here.
         */
        public boolean m_60838_(BlockGetter level, BlockPos pos) { java.util.List<net.minecraft.world.phys.AABB> b = m_60812_(level, pos).m_83299_(); return b.size() == 1 && b.get(0).equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1)); } // isCollisionShapeFullBlock
        /**
         * Unlike Minecraft, which checks the face's own shape, only a full-cube collision shape is
         * sturdy, so a top slab's upper face is not.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return m_60838_(level, pos); } // isFaceSturdy

        public boolean m_61138_(Property<?> p) { return values.containsKey(p); } // hasProperty
        public <T extends Comparable<T>> T m_61143_(Property<T> p) { // getValue
            Comparable<?> v = values.get(p);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
            return p.m_61709_().cast(v);
        }
        public <T extends Comparable<T>> T getValue(Property<T> p) { return m_61143_(p); }
        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) { // setValue
            if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
            Map<Property<?>, Comparable<?>> m = new HashMap<>(values); m.put(p, value);
            BlockState s = definition.find(Map.copyOf(m));
            if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
            return s;
        }
        public <T extends Comparable<T>> BlockState m_61122_(Property<T> p) { // cycle
            java.util.List<T> all = new java.util.ArrayList<>(p.m_6908_());
            return m_61124_(p, all.get((all.indexOf(m_61143_(p)) + 1) % all.size()));
        }
        public Map<Property<?>, Comparable<?>> m_61148_() { return values; } // getValues
        @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
    }

    public static class Properties {
        boolean hasCollision = true, canOcclude = true, isAir, replaceable, randomTicks, dropsNothing, requiresTool;
        float destroyTime, explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties m_284310_() { return new Properties(); } // of
        public static Properties m_60926_(BlockBehaviour block) { // copy
            Properties o = block.f_60439_, p = new Properties();
            p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.replaceable = o.replaceable; p.randomTicks = o.randomTicks;
            p.dropsNothing = o.dropsNothing; p.requiresTool = o.requiresTool; p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance;
            p.soundType = o.soundType; p.lightEmission = o.lightEmission; p.pushReaction = o.pushReaction;
            return p;
        }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; } // noCollission
        public Properties m_60955_() { canOcclude = false; return this; } // noOcclusion
        public Properties m_60966_() { return m_60978_(0.0F); } // instabreak
        public Properties m_60913_(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; } // strength
        public Properties m_60978_(float both) { return m_60913_(both, both); } // strength
        public Properties m_60918_(SoundType s) { soundType = s; return this; } // sound
        public Properties m_60953_(ToIntFunction<BlockState> f) { lightEmission = f; return this; } // lightLevel
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties m_222994_() { dropsNothing = true; return this; } // noLootTable
        public Properties requiresCorrectToolForDrops() { requiresTool = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties m_278166_(PushReaction r) { pushReaction = r; return this; } // pushReaction
        /**
         * Unlike Minecraft, where air() only marks the block as air, this also removes collision
         * and occlusion and makes it replaceable.
         */
        public Properties air() { isAir = true; hasCollision = false; canOcclude = false; replaceable = true; return this; }
    }
}
