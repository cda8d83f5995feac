/*
 * Thrown kunai that becomes a fixed marker once it hits something while its owner is a
 * LivingEntity. As a marker it sits at a block next to the hit, with gravity flag set and zero
 * velocity, and skips normal projectile ticking. teleportMarked later moves that owner to a free
 * spot near it. On the server it is discarded after 1200 ticks, when the owner is missing or dead,
 * or when the owner is in another level. Any positive, non-ignored damage also discards it. Living
 * entities are only hit when WaterReleaseJutsus.enemy calls them the owner's enemy.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FlyingRaijinKunaiEntity extends ThrowableItemProjectile {
    private static final double MINATO_MAX_RANGE_SQUARED = 18.0 * 18.0;
    private double originX, originY, originZ;
    private boolean originSet, marked;
    private int life;
    public boolean marked() { return marked; }

    public FlyingRaijinKunaiEntity(EntityType<? extends FlyingRaijinKunaiEntity> type, Level level) {
        super(type, level);
        m_37446_(new ItemStack(GaldeTra.KUNAI.get()));
    }

    @Override
    protected Item m_7881_() { return GaldeTra.KUNAI.get(); }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    /**
     * Returns true on both sides for any positive damage not ignored by m_6673_, but only the
     * server removes the entity.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_6673_(source) || amount <= 0) return false;

        if (!m_9236_().f_46443_) {
            m_146870_();
        }
        return true;
    }

    @Override
    public void m_8119_() {
        if (!originSet) {
            originX = m_20185_();
            originY = m_20186_();
            originZ = m_20189_();
            originSet = true;
        }

        // life advances only on the server, so the 1200-tick limit counts server ticks.
        if (!m_9236_().f_46443_ && (++life > 1200
                || m_19749_() == null
                || !m_19749_().m_6084_()
                || m_19749_().m_9236_() != m_9236_())) {
            m_146870_();
            return;
        }

        // A marked kunai is held still each tick and never reaches the inherited movement and
        // collision code.
        if (marked) {
            m_20256_(Vec3.f_82478_);
            return;
        }

        super.m_8119_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Non-living entities always take 4 damage; living ones only if the owner is a
        // LivingEntity and they are its enemy. The inherited handling runs in either case.
        if (!m_9236_().f_46443_
                && (!(hit.m_82443_() instanceof LivingEntity target)
                || m_19749_() instanceof LivingEntity owner
                   && com.galdetra.WaterReleaseJutsus.enemy(owner, target))) {
            hit.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()), 4.0F);
        }
        super.m_5790_(hit);
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!(m_9236_() instanceof ServerLevel)) return;

        // For a block hit, the position is the neighbour on the struck face, so a kunai hitting
        // the top of a block at y=64 sits at y=65. Otherwise it uses the block containing the hit
        // point.
        BlockPos preferred = hit instanceof BlockHitResult blockHit
                ? blockHit.m_82425_().m_121945_(blockHit.m_82434_())
                : BlockPos.m_274446_(hit.m_82450_());

        // Without a living owner nothing could ever teleport to the mark, so the kunai is
        // discarded instead.
        if (m_19749_() instanceof LivingEntity) {
            marked = true;
            m_20242_(true);
            m_20256_(Vec3.f_82478_);
            m_6034_(preferred.m_123341_() + 0.5,
                    preferred.m_123342_() + 0.1,
                    preferred.m_123343_() + 0.5);
        } else {
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Adds the same ally filter as m_5790_ to the inherited check, so allies of the owner are
        // passed through rather than hit.
        return super.m_5603_(entity)
                && (!(entity instanceof LivingEntity target)
                || m_19749_() instanceof LivingEntity owner
                   && com.galdetra.WaterReleaseJutsus.enemy(owner, target));
    }

    public boolean teleportMarked(LivingEntity player) {
        // Only the owning entity, in the kunai's level, can use a live mark.
        if (!marked || m_213877_() || m_19749_() != player
                || player.m_9236_() != m_9236_()) {
            return false;
        }
        // 16384 is 128 squared, so a mark more than 128 blocks away is refused.
        if (player.m_20280_(this) > 16384.0) {
            return false;
        }

        ServerLevel level = (ServerLevel) player.m_9236_();
        // Returns false without teleporting or showing effects when no nearby spot passes
        // CoreNinjutsu.safe.
        BlockPos safe = findSafePosition(level, player, m_20183_());
        if (safe == null) return false;

        // The particles are spawned at the departure point before the move.
        level.m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 25, 0.4, 0.6, 0.4, 0.05);
        player.m_6021_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
        player.m_183634_();
        level.m_5594_(null, safe, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.35F);
        return true;
    }

    /**
     * Searches outward from the kunai's block. Radius runs from 0 to 3, and for each radius the
     * height offset runs from 0 to 4 above, testing block-centred positions with
     * CoreNinjutsu.safe. Returns the first match, or null.
     */
    private BlockPos findSafePosition(ServerLevel level, LivingEntity owner, BlockPos preferred) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int dy = 0; dy <= 4; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Only the ring at the current radius is tested, since inner cells were
                        // covered by smaller radii: radius 1 tests 8 cells per height and radius 2
                        // tests 16.
                        if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                            continue;
                        }
                        BlockPos candidate = preferred.m_7918_(dx, dy, dz);
                        if (CoreNinjutsu.safe(owner, new Vec3(
                                candidate.m_123341_() + 0.5,
                                candidate.m_123342_(),
                                candidate.m_123343_() + 0.5))) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }
}
