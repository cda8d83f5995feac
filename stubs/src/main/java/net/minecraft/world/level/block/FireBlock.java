// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.FireBlock, as the mod uses it. Not the real class:
// fire schedules its tick when placed and again at each tick (30 to 39 ticks on), ages at each and burns what stands in it. Nothing
// burns beside it here (the stand-in keeps no flammability table), so, as the game's fire with nothing flammable around, it does not
// spread and goes out at a tick that finds it older than 3, or unsupported.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FireBlock extends Block {
    public static final IntegerProperty f_53408_ = BlockStateProperties.f_61410_; // AGE
    public static final BooleanProperty f_53409_ = BooleanProperty.m_61465_("north"), f_53410_ = BooleanProperty.m_61465_("east"),
            f_53411_ = BooleanProperty.m_61465_("south"), f_53412_ = BooleanProperty.m_61465_("west"), f_53413_ = BooleanProperty.m_61465_("up");

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_53408_, 0).m_61124_(f_53409_, false).m_61124_(f_53410_, false).m_61124_(f_53411_, false).m_61124_(f_53412_, false).m_61124_(f_53413_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_53408_, f_53409_, f_53410_, f_53411_, f_53412_, f_53413_); }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83040_(); }
    public BlockState m_53470_(BlockGetter level, BlockPos pos) { return m_49966_(); } // getStateForPlacement
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP); } // canSurvive
    @Override public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
    }
    @Override public void m_7892_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) { // entityInside: sets what stands in it alight and burns it
        if (!entity.m_5825_()) { if (entity.m_6060_()) entity.m_7311_(entity.m_20094_() + 1); else entity.m_20254_(8); } // one not yet burning catches fire for 8 seconds
        entity.m_6469_(level.m_269111_().m_269233_(), 1.0F);
    }
    @Override public void m_6807_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState old, boolean moved) { level.m_186460_(pos, this, tickDelay(level.f_46441_)); } // onPlace
    private static int tickDelay(RandomSource random) { return 30 + random.m_188503_(10); }
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.m_186460_(pos, this, tickDelay(random));
        int age = state.m_61143_(f_53408_);
        if (!m_7898_(state, level, pos) || age > 3) { level.m_7471_(pos, false); return; }
        level.m_7731_(pos, state.m_61124_(f_53408_, age + 1 + random.m_188503_(3) / 2), 4);
    }
}
