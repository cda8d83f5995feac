// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.SpawnEggItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<? extends Mob> type;
    private final int background, highlight;

    public SpawnEggItem(EntityType<? extends Mob> type, int background, int highlight, Item.Properties properties) {
        super(properties); this.type = type; this.background = background; this.highlight = highlight;
        if (type != null) BY_ID.put(type, this);
    }

    public static SpawnEggItem m_43213_(EntityType<?> type) { return BY_ID.get(type); } // byId
    public int m_43211_(int layer) { return layer == 0 ? background : highlight; } // getColor
    public EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag tag) { return type; } // getType
}
