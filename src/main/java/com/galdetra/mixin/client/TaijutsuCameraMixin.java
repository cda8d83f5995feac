/*
 * Right after Camera.setup places the camera, asks TaijutsuAnimations for an offset for the
 * followed player and moves the camera by that offset. A block ray from the placed position to the
 * wanted one keeps the camera out of walls. Each setup starts from the position setPosition has
 * just written, so offsets do not pile up across calls.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.TaijutsuAnimations;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the camera by the taijutsu animation's offset, stopping just short of any
 * block in the way.
 */
@Mixin(Camera.class)
public abstract class TaijutsuCameraMixin {

    @Shadow
    private Vec3 f_90552_;

    @Shadow
    protected abstract void m_90581_(Vec3 position);

    @Inject(method = "setup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;setPosition(DDD)V", shift = At.Shift.AFTER))
    private void galdetra$followTaijutsu(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
                                            float partialTick, CallbackInfo callback) {
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        Vec3 offset = TaijutsuAnimations.cameraOffset(player, partialTick);
        // Offsets whose squared length is below 1.0E-10 skip the ray cast and leave the camera
        // where setup placed it.
        if (offset.m_82556_() < 1.0E-10D) {
            return;
        }

        Vec3 wanted = f_90552_.m_82549_(offset);
        // Only visual block shapes stop the ray. Fluids are ignored, so the camera can move into
        // water.
        BlockHitResult hit = level.m_45547_(new ClipContext(f_90552_, wanted, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, entity));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // Pulls back 0.05 from the hit and clamps at zero. A hit 2.0 away gives 1.95. A hit
            // 0.03 away gives 0, which keeps the camera at its placed position.
            double distance = Math.max(0.0, hit.m_82450_().m_82554_(f_90552_) - 0.05);
            wanted = f_90552_.m_82549_(offset.m_82541_().m_82490_(distance));
        }
        m_90581_(wanted);
    }
}
