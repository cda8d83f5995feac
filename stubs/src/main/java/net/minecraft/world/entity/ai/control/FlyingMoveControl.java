// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.FlyingMoveControl, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl extends net.minecraft.world.entity.ai.control.MoveControl {
}
