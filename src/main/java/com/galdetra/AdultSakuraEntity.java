/*
 * Adult form of the Sakura entity that adds nothing of its own and passes construction straight to
 * the inherited Sakura behaviour.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** Adult Sakura variant entity. Shares Sakura's logic. */
public class AdultSakuraEntity extends SakuraEntity {

    public AdultSakuraEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }
}
