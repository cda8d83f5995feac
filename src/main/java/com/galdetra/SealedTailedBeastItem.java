package com.galdetra;

import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** A sealed tailed beast or mob boss worn in the Curios "soul" slot. */
public class SealedTailedBeastItem extends Item implements ICurioItem {
    public SealedTailedBeastItem(Item.Properties properties) { super(properties); }
}
