/*
 * Records the vertical component of the movement vector for the duration of each Entity.move call
 * and exposes it through WaterWalking.Movement. Outside a move the value is positive infinity,
 * which lets readers tell that no move is in progress.
 */
package com.galdetra.mixin;

import com.galdetra.WaterWalking;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class WaterWalkingMovementMixin implements WaterWalking.Movement {
    @Unique private double galdetra$waterMoveY = Double.POSITIVE_INFINITY;

    @Override
    public double galdetra$waterWalkingMoveY() {
        return galdetra$waterMoveY;
    }

    @Inject(method = "move", at = @At("HEAD"))
    private void galdetra$beginWaterMove(MoverType type, Vec3 movement, CallbackInfo callback) {
        // Set at HEAD so code run during the move can read the requested vertical motion.
        galdetra$waterMoveY = movement.f_82480_;
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void galdetra$endWaterMove(MoverType type, Vec3 movement, CallbackInfo callback) {
        // Restoring infinity on return marks the move as finished again.
        galdetra$waterMoveY = Double.POSITIVE_INFINITY;
    }
}
