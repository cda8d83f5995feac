/*
 * Gives the five elemental dragon-bullet shapes a client-side entity and draws it on demand.
 * supports reports which JutsuVisuals shapes are handled, create builds the matching entity for
 * one of them, and render feeds that entity time and direction before handing it to the game's
 * renderer. create throws for any shape supports rejects, so callers check supports first.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.EarthDragonChargeEntity;
import com.galdetra.FireDragonEntity;
import com.galdetra.JutsuVisuals;
import com.galdetra.LightningDragonEntity;
import com.galdetra.GaldeTra;
import com.galdetra.WaterDragonEntity;
import com.galdetra.WindDragonEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

final class DragonBulletEffectRenderer {
    static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case FIRE_DRAGON_BULLET, WATER_DRAGON_BULLET, LIGHTNING_DRAGON_BULLET,
                 EARTH_DRAGON, WIND_DRAGON_BULLET -> true;
            default -> false;
        };
    }

    static Entity create(ClientLevel world, JutsuVisuals.Shape shape) {
        return switch (shape) {
            case FIRE_DRAGON_BULLET -> (FireDragonEntity) ((EntityType) GaldeTra.FIRE_DRAGON.get()).m_20615_(world);
            case WATER_DRAGON_BULLET -> (WaterDragonEntity) ((EntityType) GaldeTra.WATER_DRAGON.get()).m_20615_(world);
            case LIGHTNING_DRAGON_BULLET -> (LightningDragonEntity) ((EntityType) GaldeTra.LIGHTNING_DRAGON.get()).m_20615_(world);
            case EARTH_DRAGON -> (EarthDragonChargeEntity) ((EntityType) GaldeTra.EARTH_DRAGON_CHARGE.get()).m_20615_(world);
            case WIND_DRAGON_BULLET -> (WindDragonEntity) ((EntityType) GaldeTra.WIND_DRAGON.get()).m_20615_(world);
            // Any shape that supports rejects lands here, so calling create without that check
            // throws.
            default -> throw new IllegalArgumentException("Not a dragon bullet: " + shape);
        };
    }

    static void render(PoseStack pose, MultiBufferSource buffers, Entity dragon,
                       Vec3 direction, float time, float size) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The integer part of time goes into f_19797_, which DragonBulletModel reads to bend the
        // segments, and the fraction is passed as the third render argument; for time 12.75 that
        // gives 12 and 0.75.
        dragon.f_19797_ = (int)time;
        dragon.m_20256_(direction);
        pose.m_85836_();
        // One size value scales all three axes equally, so the dragon keeps its proportions at any
        // size.
        pose.m_85841_(size, size, size);
        minecraft.m_91290_().m_114382_(dragon).m_7392_(dragon, 0.0F,
                time - (int)time, pose, buffers, 0xF000F0);
        pose.m_85849_();
    }
}
