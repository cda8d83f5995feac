// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.FlyingMoveControl, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) { super(mob); this.maxTurn = maxTurn; this.hoversInPlace = hoversInPlace; }
    @Override protected boolean flying() { return true; }
    @Override public void m_8126_() { super.m_8126_(); if (f_24981_ == Operation.WAIT && !hoversInPlace) f_24974_.m_20242_(false); else f_24974_.m_20242_(true); }
}
