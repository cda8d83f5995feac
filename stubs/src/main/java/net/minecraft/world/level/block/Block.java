// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Block, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>(); // BLOCK_STATE_REGISTRY: id -> state
    protected final StateDefinition<Block, BlockState> f_49792_; // stateDefinition
    private BlockState defaultState;
    /**
     * The game's Block has no such set; its tags are read through the block's registry holder.
     */
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.create(BlockState::new);
        // Here ids follow the order blocks are built, registered or not; the game numbers all
        // states once, from the block registry.
        synchronized (STATE_IDS) { STATE_IDS.addAll(f_49792_.m_61056_()); }
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {} // createBlockStateDefinition
    protected final void m_49959_(BlockState state) { defaultState = state; } // registerDefaultState
    public final BlockState m_49966_() { return defaultState; } // defaultBlockState
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; } // getStateDefinition
    // the tags this block belongs to (what a data pack's tag files would bind)
    public Set<TagKey<Block>> tags() { return tags; }
    @Override public Item m_5456_() { return Item.m_41439_(this); } // asItem
    public Item asItem() { return m_5456_(); }

    @Override public String toString() { return "Block{" + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getResourceKey(this).map(k -> k.m_135782_().toString()).orElse("unregistered") + "}"; }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.m_83048_(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16); } // box
    public static int m_49956_(BlockState state) { synchronized (STATE_IDS) { int i = STATE_IDS.indexOf(state); return Math.max(i, 0); } } // getId
    public static BlockState m_49803_(int id) { synchronized (STATE_IDS) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_(); } } // stateById
}
