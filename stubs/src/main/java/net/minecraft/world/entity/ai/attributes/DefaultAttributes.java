// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.DefaultAttributes, as the mod uses it. Not the real class.
// Holds the attribute suppliers per entity type; Forge's EntityAttributeCreationEvent fills FORGE_ATTRIBUTES.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();
    private static Map<EntityType<?>, AttributeSupplier> vanilla;
    private static synchronized Map<EntityType<?>, AttributeSupplier> vanilla() {
        if (vanilla == null) {
            // Only these five entity types get defaults here, so m_22297_ gives null and m_22301_
            // false for any other type without a Forge entry, unlike Minecraft, whose table covers
            // every vanilla living entity type.
            vanilla = new HashMap<>();
            vanilla.put(EntityType.f_20532_, net.minecraft.world.entity.player.Player.m_36340_().m_22265_());
            vanilla.put(EntityType.f_20496_, net.minecraft.world.entity.monster.Monster.m_33035_().m_22268_(Attributes.f_22276_, 300.0).m_22268_(Attributes.f_22279_, 0.6F).m_22268_(Attributes.f_22280_, 0.6F).m_22268_(Attributes.f_22277_, 40.0).m_22268_(Attributes.f_22284_, 4.0).m_22265_());
            vanilla.put(EntityType.f_20565_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0).m_22265_());
            vanilla.put(EntityType.f_217015_, net.minecraft.world.entity.monster.Monster.m_33035_().m_22268_(Attributes.f_22276_, 500.0).m_22268_(Attributes.f_22279_, 0.3F).m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22282_, 1.5).m_22268_(Attributes.f_22281_, 30.0).m_22265_());
            vanilla.put(EntityType.f_20553_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.3F).m_22268_(Attributes.f_22281_, 3.0).m_22265_());
        }
        return vanilla;
    }
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) { AttributeSupplier s = FORGE_ATTRIBUTES.get(type); return s != null ? s : vanilla().get(type); }
    public static boolean m_22301_(EntityType<?> type) { return FORGE_ATTRIBUTES.containsKey(type) || vanilla().containsKey(type); }
}
