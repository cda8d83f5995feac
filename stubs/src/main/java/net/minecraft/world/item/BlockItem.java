// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BlockItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) { super(properties); this.block = block; f_41373_.put(block, this); }

    public Block m_40614_() { return block; } // getBlock
    @Override public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) { // useOn: places the block against the clicked face
        net.minecraft.core.BlockPos pos = placeAt(ctx);
        if (pos == null || !ctx.m_43725_().m_7731_(pos, block.m_49966_(), 11)) return net.minecraft.world.InteractionResult.FAIL;
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_7500_()) ctx.m_43722_().m_41774_(1);
        return net.minecraft.world.InteractionResult.m_19078_(ctx.m_43725_().f_46443_);
    }
    /** Where what is used on a block goes: into the clicked block if it can be replaced, else against the clicked face if that can (null if neither). */
    static net.minecraft.core.BlockPos placeAt(net.minecraft.world.item.context.UseOnContext ctx) {
        net.minecraft.world.level.Level level = ctx.m_43725_();
        net.minecraft.core.BlockPos pos = level.m_8055_(ctx.m_8083_()).m_247087_() ? ctx.m_8083_() : ctx.m_8083_().m_121945_(ctx.m_43719_());
        return level.m_8055_(pos).m_247087_() ? pos : null;
    }
}
