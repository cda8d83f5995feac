package com.galdetra;

import net.minecraft.world.item.Item;

/**
 * A sided, non-eternal Mangekyo eye. Each paid activation adds one damage (MangekyoEyes.wear); at
 * NORMAL_DURABILITY damage the eye is blind and gives nothing.
 */
public class NormalMangekyoItem extends EyeCurioItem {
    public NormalMangekyoItem() { super(new Item.Properties().m_41503_(MangekyoEyes.NORMAL_DURABILITY).m_41486_()); }
}
