package com.galdetra;

import net.minecraft.world.item.Item;

/** A Mangekyo eye that wears down with use. */
public class NormalMangekyoItem extends EyeCurioItem {
    public NormalMangekyoItem() { super(new Item.Properties().m_41487_(1)); }
}
