/*
 * Changes only the kick values this RockLeeEntity subclass returns: damage 36, cooldown 100 and
 * knockback 1.4. It also exposes a public model scale constant of 1.2.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class MightGuyEntity extends RockLeeEntity {
    public static final float MODEL_SCALE = 1.2F;

    public MightGuyEntity(EntityType<? extends MightGuyEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected float kickDamage() {
        return 36.0F;
    }

    @Override
    protected int kickCooldown() {
        return 100;
    }

    @Override
    protected double kickKnockback() {
        return 1.4d;
    }
}
