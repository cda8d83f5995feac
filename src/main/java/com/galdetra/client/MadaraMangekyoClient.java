/*
 * Client-side hooks for Madara's Mangekyo effects: a movement-input handler forces two input flags
 * while KORIN is active, and reflect re-aims a projectile already present in the client level,
 * found by entity id.
 */
package com.galdetra.client;

import com.galdetra.GaldeTra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side handling for Madara's Mangekyo effects. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "galdetra")
public final class MadaraMangekyoClient {
    private MadaraMangekyoClient() {}

    // While the Korin effect is active, two movement input flags are overridden every update.
    @SubscribeEvent public static void onInput(MovementInputUpdateEvent event) {
        if (!event.getEntity().m_21023_(GaldeTra.KORIN.get())) return;
        event.getInput().f_108573_ = true;
        event.getInput().f_108572_ = false;
    }

    // Applies a reflected projectile's new owner, velocity and, for fireballs, acceleration.
    public static void reflect(int entityId, int ownerId, Vec3 velocity, Vec3 acceleration) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Does nothing when no level is loaded or the id does not resolve to a Projectile.
        if (level == null || !(level.m_6815_(entityId) instanceof Projectile projectile)) return;
        // The owner comes from a second id lookup in the same level, then the new velocity is set.
        projectile.m_5602_(level.m_6815_(ownerId));
        projectile.m_20256_(velocity);
        // Only AbstractHurtingProjectile instances take the three acceleration components; other
        // projectiles ignore that argument.
        if (projectile instanceof AbstractHurtingProjectile fireball) {
            fireball.f_36813_ = acceleration.f_82479_;
            fireball.f_36814_ = acceleration.f_82480_;
            fireball.f_36815_ = acceleration.f_82481_;
        }
    }
}
