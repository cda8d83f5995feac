/*
 * Adds wall-walking data to each Player: a synced integer mode registered in entity data with
 * default 0, and a per-instance State object, both exposed through WallWalking.Access. Writing the
 * mode updates the synced value and re-sets the position so the bounding box is rebuilt. Vanilla
 * travel is cancelled for any tick where WallWalking.travel reports it handled the movement.
 */
package com.galdetra.mixin;

import com.galdetra.WallWalking;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class WallWalkingPlayerMixin implements WallWalking.Access {
    /**
     * A static accessor gives the mode one shared id in Player's synced data.
     */
    @Unique private static final EntityDataAccessor<Integer> galdetra$wallMode =
            SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135028_);
    @Unique private final WallWalking.State galdetra$wallState = new WallWalking.State();

    @Override
    public WallWalking.State galdetra$wallState() {
        return galdetra$wallState;
    }

    @Override
    public int galdetra$wallMode() {
        // Reads as 0 while the state field is still null, which happens during the Entity
        // constructor before Player's field initializers run.
        return galdetra$wallState == null ? 0 : ((Player) (Object) this).m_20088_().m_135370_(galdetra$wallMode);
    }

    @Override
    public void galdetra$wallMode(int mode) {
        Player player = (Player) (Object) this;
        player.m_20088_().m_135381_(galdetra$wallMode, mode);
        // Repositioning in place triggers the bounding-box rebuild for the new mode.
        player.m_146884_(player.m_20182_());
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void galdetra$defineWallState(CallbackInfo callback) {
        ((Player) (Object) this).m_20088_().m_135372_(galdetra$wallMode, 0);
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void galdetra$wallTravel(Vec3 movement, CallbackInfo callback) {
        // A true result means WallWalking moved the player, so vanilla travel is skipped.
        if (WallWalking.travel((Player) (Object) this)) callback.cancel();
    }
}
