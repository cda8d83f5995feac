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
    /** useOn: on the server, spawns the egg's entity against the clicked face and uses up one egg. */
    @Override public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        if (!(context.m_43725_() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        ItemStack egg = context.m_43722_();
        if (m_43228_(egg.m_41783_()).m_262496_(level, context.m_8083_().m_121945_(context.m_43719_()), net.minecraft.world.entity.MobSpawnType.SPAWN_EGG) != null) egg.m_41774_(1);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
}
