package com.galdetra;

import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** A dojutsu eye worn in the Curios "eyes" slot. */
public class EyeCurioItem extends Item implements ICurioItem {
    public EyeCurioItem(Item.Properties properties) { super(properties); }
}
