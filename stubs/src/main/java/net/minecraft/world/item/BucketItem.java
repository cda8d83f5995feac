// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BucketItem, as the loader's player uses it. Not the real class:
// a bucket of a fluid used on a block pours a source of it there, where a block would be placed, and an empty bucket is left
// (not in creative). Fluids do not flow here.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) { super(properties); this.content = content; }

    @Override public InteractionResult m_6225_(UseOnContext ctx) { // useOn
        BlockPos pos = BlockItem.placeAt(ctx);
        if (pos == null || !ctx.m_43725_().m_7731_(pos, content.m_76145_().m_76188_(), 11)) return InteractionResult.FAIL;
        Player player = ctx.m_43723_();
        if (player != null && !player.m_7500_()) player.m_21008_(ctx.m_43724_(), new ItemStack(Items.f_42446_));
        return InteractionResult.m_19078_(ctx.m_43725_().f_46443_);
    }
}
