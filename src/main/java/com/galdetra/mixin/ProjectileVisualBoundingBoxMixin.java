/*
 * Replaces the bounding box of projectiles with a box that covers their visual shape.
 * ProjectileVisualBounds is tried first. Failing that, a giant tailed beast bomb outside a
 * Ten-Tails barrage gets a box sized by 1.85 around its position. Dragon bullets and ice ground
 * spikes get the union of their geometry part boxes. When none applies, the normal box is built.
 */
package com.galdetra.mixin;

import com.galdetra.CanonJutsuProjectileEntity;
import com.galdetra.DragonBulletAnimatable;
import com.galdetra.DragonProjectileGeometry;
import com.galdetra.IceGroundSpikeEntity;
import com.galdetra.IceGroundSpikeGeometry;
import com.galdetra.ProjectileVisualBounds;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ProjectileVisualBoundingBoxMixin {
    @Inject(method = "makeBoundingBox",
        at = @At("HEAD"), cancellable = true)
    private void galdetra$meshEnvelope(
        CallbackInfoReturnable<AABB> callback) {
        Entity entity = (Entity)(Object)this;
        // Non-projectile entities return at once and keep the normal bounding box.
        if (!(entity instanceof Projectile)) return;
        AABB box = ProjectileVisualBounds.box(entity, entity.f_19797_);
        if (box == null && entity instanceof CanonJutsuProjectileEntity canon
            && canon.getKind() == CanonJutsuProjectileEntity.GIANT_TAILED_BEAST_BOMB
            && !canon.isTenTailsBarrage()) {
            box = new AABB(entity.m_20182_(), entity.m_20182_())
                .m_82400_(1.85F);
        }
        if (box == null && entity instanceof DragonBulletAnimatable) {
            // The union starts from the first part and folds in every part, so the result covers
            // all parts for this tick value.
            List<AABB> parts = DragonProjectileGeometry.boxes(
                entity, entity.f_19797_);
            box = parts.get(0);
            for (AABB part : parts) box = box.m_82367_(part);
        } else if (box == null
            && entity instanceof IceGroundSpikeEntity spike) {
            List<AABB> parts = IceGroundSpikeGeometry.boxes(
                spike, entity.f_19797_);
            box = parts.get(0);
            for (AABB part : parts) box = box.m_82367_(part);
        }
        if (box != null) callback.setReturnValue(box);
    }
}
