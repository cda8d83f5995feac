/*
 * Gives the gate its own entity type while keeping SummonedBarrierEntity's behaviour unchanged.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class RashomonGateEntity extends SummonedBarrierEntity {
	public RashomonGateEntity(EntityType<? extends RashomonGateEntity> type, Level level) { super(type, level); }
}
