/*
 * One GeckoLib model serves every dragon-bullet entity. All variants share one geometry and one
 * animation file and differ only by texture, picked from the entity's runtime type. Each frame,
 * setCustomAnimations bends up to nine segment bones using the entity's f_19797_ value through
 * DragonProjectileGeometry, then aims the root bone along the entity's motion vector.
 */
package com.galdetra.client;

import com.galdetra.DragonBlazeDragonEntity;
import com.galdetra.DragonBulletAnimatable;
import com.galdetra.DragonProjectileGeometry;
import com.galdetra.EarthDragonChargeEntity;
import com.galdetra.FireDragonEntity;
import com.galdetra.LightningDragonEntity;
import com.galdetra.WaterDragonEntity;
import com.galdetra.WindDragonEntity;
import com.galdetra.WoodDragonEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class DragonBulletModel<T extends Entity & DragonBulletAnimatable> extends GeoModel<T> {
    private static final ResourceLocation MODEL =
        new ResourceLocation("galdetra", "geo/wood_dragon.geo.json");
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/monochrome_dragon.png");
    private static final ResourceLocation FIRE_TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/fire_dragon.png");
    private static final ResourceLocation WATER_TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/water_dragon.png");
    private static final ResourceLocation LIGHTNING_TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/lightning_dragon.png");
    private static final ResourceLocation WIND_TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/wind_dragon.png");
    private static final ResourceLocation EARTH_TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/earth_dragon.png");
    private static final ResourceLocation WOOD_TEXTURE =
        new ResourceLocation("minecraft", "textures/block/oak_log.png");
    private static final ResourceLocation DRAGON_BLAZE_TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/dragon_blaze_dragon.png");
    private static final ResourceLocation ANIMATION =
        new ResourceLocation("galdetra", "animations/wood_dragon.animation.json");

    @Override
    public ResourceLocation getModelResource(T entity) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(T entity) {
        // The checks run top to bottom and the first match wins, so where these classes share
        // ancestry the earlier check decides. Any entity matching none of them gets the monochrome
        // texture.
        if (entity instanceof DragonBlazeDragonEntity) return DRAGON_BLAZE_TEXTURE;
        if (entity instanceof FireDragonEntity) return FIRE_TEXTURE;
        if (entity instanceof WaterDragonEntity) return WATER_TEXTURE;
        if (entity instanceof LightningDragonEntity) return LIGHTNING_TEXTURE;
        if (entity instanceof WindDragonEntity) return WIND_TEXTURE;
        if (entity instanceof EarthDragonChargeEntity) return EARTH_TEXTURE;
        if (entity instanceof WoodDragonEntity) return WOOD_TEXTURE;
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(T entity) { return ANIMATION; }

    @Override
    public void setCustomAnimations(T entity, long instanceId,
                                    AnimationState<T> animationState) {
        // Bones wood_segment_0 to wood_segment_8 are looked up by name, and a missing bone is
        // skipped, so a geometry with fewer segments still animates the ones it has.
        for (int i = 0; i < 9; i++) {
            int segment = i;
            var bone = getBone("wood_segment_" + i);
            if (bone.isPresent()) {
                bone.get().setRotY(DragonProjectileGeometry.yaw(entity.f_19797_, segment));
                bone.get().setRotX(DragonProjectileGeometry.pitch(entity.f_19797_, segment));
            }
        }

        Vec3 movement = entity.m_20184_();
        // A squared length at or below 1e-8 gives no usable heading, so the root rotation is not
        // set this frame instead of being taken from atan2 of near-zero values.
        if (movement.m_82556_() <= 1.0E-8) return;
        double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        // Yaw is the angle of the negated horizontal motion in radians: f_82479_ of 1 and f_82481_
        // of 0 give atan2(-1, -0) = -π/2.
        float yaw = (float)Math.atan2(-movement.f_82479_, -movement.f_82481_);
        // Pitch compares vertical speed with horizontal speed, so motion with f_82480_ of 1 and
        // horizontal length 1 gives atan2(1, 1) = π/4.
        float pitch = (float)Math.atan2(movement.f_82480_, horizontal);
        getBone("monochrome_dragon").ifPresent(root -> {
            root.setRotY(yaw);
            root.setRotX(pitch);
        });
    }
}
