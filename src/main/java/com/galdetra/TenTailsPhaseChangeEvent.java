/*
 * Carries a phase transition of a TenTailsFirstFormEntity as an EntityEvent on that boss, exposing
 * the old and new TenTailsCombatPhase as final fields.
 */
package com.galdetra;

import net.minecraftforge.event.entity.EntityEvent;

public final class TenTailsPhaseChangeEvent extends EntityEvent {
    public final TenTailsCombatPhase previousPhase;
    public final TenTailsCombatPhase phase;
    public TenTailsPhaseChangeEvent(TenTailsFirstFormEntity boss, TenTailsCombatPhase previous,
                                    TenTailsCombatPhase phase) {
        super(boss);
        previousPhase = previous;
        this.phase = phase;
    }
}
