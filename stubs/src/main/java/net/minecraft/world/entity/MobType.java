// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.MobType, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public class MobType {
    public static final MobType f_21640_ = new MobType(), f_21641_ = new MobType(), f_21642_ = new MobType(), f_21643_ = new MobType(), f_21644_ = new MobType();
    public static final MobType UNDEFINED = f_21640_, UNDEAD = f_21641_, ARTHROPOD = f_21642_, ILLAGER = f_21643_, WATER = f_21644_;
}
