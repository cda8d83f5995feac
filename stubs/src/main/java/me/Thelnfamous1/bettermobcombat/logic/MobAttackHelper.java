// Stand-in for Better Mob Combat (Forge 1.20.1): me.Thelnfamous1.bettermobcombat.logic.MobAttackHelper, as the mod uses it. Not the real class.
package me.Thelnfamous1.bettermobcombat.logic;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobAttackHelper {
    private MobAttackHelper() {}

    /** Ticks between attacks, 20 / attack speed (the attribute's default when the mob lacks it), at least 1. */
    public static float getAttackCooldownTicksCapped(Mob mob) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22283_);
        double value = speed != null ? speed.m_22135_() : Attributes.f_22283_.m_22082_();
        return (float) Math.max(1.0, 20.0 / Math.max(value, 1.0E-4));
    }
}
