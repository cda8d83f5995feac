/*
 * Fire block that sets Amaterasu on living entities inside it, on the server side.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Fire block that applies Amaterasu to living entities standing in it. */
public final class AmaterasuFireBlock extends DragonBlazeFireBlock {
    public AmaterasuFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos position, Entity entity) {
        // The parent is not called, so contact applies only Amaterasu.
        if (!level.f_46443_ && entity instanceof LivingEntity living) SharinganEvents.applyAmaterasu(living);
    }
}
