/*
 * Tracks an owner's live karma-release projectiles by searching the area around the owner instead
 * of keeping a list of its own.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class KaguyaKarmaBlast {
    private KaguyaKarmaBlast() {}

    public static boolean available() {
        return true;
    }

    private static List<CanonJutsuProjectileEntity> shots(LivingEntity owner) {
        // Matches only projectiles of the karma-release kind that are owned by this entity and
        // still alive, within the owner's box grown by 64 blocks; shots farther away are neither
        // counted nor cleared.
        return owner.m_9236_().m_6443_(CanonJutsuProjectileEntity.class, owner.m_20191_().m_82400_(64),
                projectile -> projectile.getKind() == CanonJutsuProjectileEntity.KARMA_RELEASE
                        && projectile.m_19749_() == owner && projectile.m_6084_());
    }

    public static int activeFor(ServerPlayer owner) {
        return shots(owner).size();
    }

    public static void clear(LivingEntity owner) {
        shots(owner).forEach(Entity::m_146870_);
    }

    public static void launch(ServerPlayer owner, int charge, int stage) {}
}
