// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.Attributes, as the mod uses it. Not the real class.
// Plain static instances; their registration into the registries belongs to the core part.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).m_22084_(true);
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    /**
     * Minecraft's movement speed starts from (double) 0.7F, slightly below 0.7, and its flying
     * speed from (double) 0.4F; this stub uses the exact doubles 0.7 and 0.4.
     */
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22280_ = new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute f_22282_ = new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).m_22084_(true);
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).m_22084_(true);
    public static final Attribute f_22286_ = new RangedAttribute("attribute.name.generic.luck", 0.0, -1024.0, 1024.0).m_22084_(true);
    public static final Attribute f_22287_ = new RangedAttribute("attribute.name.zombie.spawn_reinforcements", 0.0, 0.0, 1.0);
    public static final Attribute f_22288_ = new RangedAttribute("attribute.name.horse.jump_strength", 0.7, 0.0, 2.0).m_22084_(true);
    public static final Attribute MAX_HEALTH = f_22276_, FOLLOW_RANGE = f_22277_, KNOCKBACK_RESISTANCE = f_22278_, MOVEMENT_SPEED = f_22279_,
            FLYING_SPEED = f_22280_, ATTACK_DAMAGE = f_22281_, ATTACK_KNOCKBACK = f_22282_, ATTACK_SPEED = f_22283_, ARMOR = f_22284_,
            ARMOR_TOUGHNESS = f_22285_, LUCK = f_22286_;
}
