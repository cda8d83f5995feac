/*
 * Checks server-side position changes against GreenPerfectCube.allowsTeleport. Raw position writes
 * are guarded only in levels with cubes, while cross-level teleportTo is checked unconditionally.
 * The class also gives Entity the EntryPoint method that CubeDimensionMixin uses to get a default
 * landing.
 */
package com.galdetra.mixin;

import com.galdetra.CheckedCubePortal;
import com.galdetra.GreenPerfectCube;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class CubeEntityPositionMixin implements CheckedCubePortal.EntryPoint {
    /**
     * Shadowing m_7937_ lets galdetra$portalEntry call the protected method from outside Entity.
     */
    @Shadow
    protected abstract PortalInfo m_7937_(ServerLevel level);

    @Override
    public PortalInfo galdetra$portalEntry(ServerLevel to) {
        return m_7937_(to);
    }

    @Inject(method = "setPosRaw", at = @At("HEAD"), cancellable = true)
    private void galdetra$guardReposition(double x, double y, double z, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Writes are left alone before the entity is in the world, when m_213877_ is true, on a
        // non-server level, or in a level without cubes. This keeps the check away from loading
        // and removal.
        if (entity.isAddedToWorld() && !entity.m_213877_() && entity.m_9236_() instanceof ServerLevel level
                && GreenPerfectCube.hasCubes(level)
                && !GreenPerfectCube.allowsTeleport(entity, level, new Vec3(x, y, z))) {
            // Cancelling drops the write silently, so the entity keeps its previous coordinates.
            ci.cancel();
        }
    }

    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z", at = @At("HEAD"), cancellable = true)
    private void galdetra$checkTeleport(ServerLevel to, double x, double y, double z, Set<RelativeMovement> relative, float yaw, float pitch, CallbackInfoReturnable<Boolean> ci) {
        // The coordinates are checked as given, and a false return tells the caller the teleport
        // failed.
        if (!GreenPerfectCube.allowsTeleport((Entity) (Object) this, to, new Vec3(x, y, z))) {
            ci.setReturnValue(false);
        }
    }
}
