/*
 * Gates dimension changes into levels that contain cubes. The teleporter is asked for the landing
 * point, which is checked with GreenPerfectCube.allowsTeleport. If allowed, changeDimension is
 * re-entered with the portal wrapped in CheckedCubePortal. If not, the change is cancelled with a
 * null result.
 */
package com.galdetra.mixin;

import com.galdetra.CheckedCubePortal;
import com.galdetra.GreenPerfectCube;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraftforge.common.util.ITeleporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({Entity.class, ServerPlayer.class})
public abstract class CubeDimensionMixin {
    @Inject(
            method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void galdetra$checkPortal(ServerLevel to, ITeleporter portal, CallbackInfoReturnable<Entity> ci) {
        Entity entity = (Entity) (Object) this;
        // The CheckedCubePortal test stops the recursive changeDimension call below from running
        // this check a second time.
        if (!GreenPerfectCube.hasCubes(to) || portal instanceof CheckedCubePortal) return;
        // The fallback supplier reaches the entity's own m_7937_ through the EntryPoint method
        // that CubeEntityPositionMixin adds to Entity.
        PortalInfo landing = portal.getPortalInfo(entity, to,
                ((CheckedCubePortal.EntryPoint) entity)::galdetra$portalEntry);
        // The landing position f_77676_ is what allowsTeleport checks. A null landing counts as
        // denied.
        if (landing != null && GreenPerfectCube.allowsTeleport(entity, to, landing.f_77676_)) {
            ci.setReturnValue(entity.changeDimension(to, new CheckedCubePortal(portal, landing)));
        } else {
            ci.setReturnValue(null);
        }
    }
}
