// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BlockItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) { super(properties); this.block = block; f_41373_.put(block, this); }

    public Block m_40614_() { return block; } // getBlock
}
